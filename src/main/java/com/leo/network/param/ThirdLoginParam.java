/*
 * Body for the useLogin overload that posts uid, nickname, src, sid and avatar to the same sign_in
 * endpoint that LoginParam uses.
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

public class ThirdLoginParam {

    @SerializedName(value = "uid")
    public String uid;
    @SerializedName(value = "nickname")
    public String nickname;
    @SerializedName(value = "src")
    public String src;
    @SerializedName(value = "sid")
    public String sid;
    @SerializedName(value = "avatar")
    public String avatar;


}
