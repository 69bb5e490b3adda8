/*
 * Body of TestApiService.shareFile; here the owner id goes out under "uid", not "ownerId" as in
 * SaveParam.
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

public class ShareFileParam {

    @SerializedName(value = "uid")
    public String mOwnerId;

    @SerializedName(value = "bid")
    public String mBaseId;

    @SerializedName(value = "fid")
    public String mFid;


}
