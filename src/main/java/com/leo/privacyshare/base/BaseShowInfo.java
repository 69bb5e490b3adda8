/*
 * Groups one response page: the base's detail under info, its resources under list, paging data
 * and a next value, each bound by Gson from those keys.
 */
package com.leo.privacyshare.base;

import com.google.gson.annotations.SerializedName;
import com.leo.privacyshare.http.beans.PageInfo;

import java.util.List;

public class BaseShowInfo {
    @SerializedName("info")
    public BaseDetailModel mInfo;
    @SerializedName("list")
    public List<BaseResourceModel> mList;
    @SerializedName("pageInfo")
    public PageInfo mPageInfo;
    @SerializedName("next")
    public String mNext;
}
