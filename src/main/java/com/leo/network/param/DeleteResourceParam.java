/*
 * Body of TestApiService.deleteFile: the file id as "fid", plus a string map sent as "data".
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class DeleteResourceParam {

    @SerializedName(value = "data")
    public Map<String,String> mMap;
    @SerializedName(value = "fid")
    public String mFileId;

}
