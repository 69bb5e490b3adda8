/*
 * Body of TestApiService.likeFile: base and file ids, the owner id under "ownerId", and an int
 * under "like".
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

public class LikeParam {

    @SerializedName(value = "bid")
    public String mBaseId;

    @SerializedName(value = "fid")
    public String mFid;

    @SerializedName(value = "ownerId")
    public String mUid;

    @SerializedName(value = "like")
    public int mLikeId;
}
