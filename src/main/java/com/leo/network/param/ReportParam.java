/*
 * Body of TestApiService.uploadReport: owner, base and file ids, plus the issue text under
 * "issue".
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

public class ReportParam {

    @SerializedName(value = "ownerId")
    public String mOwnerId;

    @SerializedName(value = "bid")
    public String mBaseId;

    @SerializedName(value = "fid")
    public String mFid;

    @SerializedName(value = "issue")
    public String mIssue;


}
