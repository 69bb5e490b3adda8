/*
 * Holds one recommended account read from JSON by Gson through the keys uid, nickname, avatar and
 * num. It has no setters, so its values come from the reply and are read through getters.
 */
package com.leo.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * A recommended account of the square.
 */
public class AccountModel {
    @SerializedName(value = "uid")
    private String uid;
    @SerializedName(value = "nickname")
    private String nickname;
    @SerializedName(value = "avatar")
    private String avatar;
    @SerializedName(value = "num")
    private int num;

    public String getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getNum() {
        return num;
    }
}
