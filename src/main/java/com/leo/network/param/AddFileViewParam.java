/*
 * Body for TestApiService.addFileViews: the file ids, sent under "fileIds".
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AddFileViewParam {
    @SerializedName(value = "fileIds")
    public List<String>fileIds;
}
