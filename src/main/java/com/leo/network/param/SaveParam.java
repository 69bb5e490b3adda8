/*
 * Body of TestApiService.saveFile, naming a file by its base id, file id and owner id.
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

public class SaveParam {

    @SerializedName(value = "bid")
    public String mBaseId;

    @SerializedName(value = "fid")
    public String mFid;
    @SerializedName(value = "ownerId")
    public String mUid;


}
