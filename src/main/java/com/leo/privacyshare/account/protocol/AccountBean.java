/*
 * Holds the user the account server returns, filled by Gson from the JSON key named on each field.
 * Nothing sets the fields after parsing because it has getters only. AccountManager keeps it as
 * JSON in preferences and rebuilds it from there.
 */
package com.leo.privacyshare.account.protocol;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user as the account server sends it.
 */
public class AccountBean {
    @SerializedName(value = "uid")
    private String userId;
    @SerializedName(value = "session")
    private String session;
    @SerializedName(value = "nickname")
    private String nickName;
    @SerializedName(value = "avatar")
    private String avatar;
    /** "yyyy-MM-dd". */
    @SerializedName(value = "birthday")
    private String birthday;
    /** 0 male, 1 female, -1 when none is sent. */
    @SerializedName(value = "gender")
    private int gender = -1;

    /**
     * Null when the JSON has no uid, and also in the empty bean that AccountManager hands out
     * while signed out.
     */
    public String getUserId() {
        return userId;
    }

    public String getSession() {
        return session;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getBirthday() {
        return birthday;
    }

    public int getGender() {
        return gender;
    }
}
