/*
 * Adds the owner's uid, nickName and avatar, each under a matching JSON key, to the fields
 * inherited from BaseDetailModel.
 */
package com.leo.network.model;

import com.google.gson.annotations.SerializedName;
import com.leo.privacyshare.base.BaseDetailModel;

public class SearchBaseModel extends BaseDetailModel {


    @SerializedName(value = "uid")
    public String uid;

    @SerializedName(value = "nickName")
    public String nickName;

    @SerializedName(value = "avatar")
    public String avatar;



}
