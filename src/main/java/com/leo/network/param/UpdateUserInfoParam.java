/*
 * Body of XBaseAccountApiService.userUpdataInfo; every field here is a String, gender included,
 * while BaseMemberBean keeps gender as an int.
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

public class UpdateUserInfoParam {

    @SerializedName(value = "uid")
    public String uid;
    @SerializedName(value = "aid")
    public String aid;
    @SerializedName(value = "nickname")
    public String nickname;
    @SerializedName(value = "birthday")
    public String birthday;
    @SerializedName(value = "gender")
    public String gender;

}
