/*
 * Body of TestApiService.updateFile: a string map under "data", sent with the file id under "fid".
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class UpdateFileParam {


    @SerializedName(value = "data")
    public Map<String, String> mMap;

    @SerializedName(value = "fid")
    public String mFid;


}
