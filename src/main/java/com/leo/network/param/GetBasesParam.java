/*
 * Groups the names that /bases/show takes as queries (id, detail, page, visit, page_size) into one
 * object whose fields serialize under those keys.
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

public class GetBasesParam {

    @SerializedName(value = "id")
    public String mBaseId;

    @SerializedName(value = "detail")
    public String mDetail;

    @SerializedName(value = "page")
    public int mPage;

    @SerializedName(value = "visit")
    public String mVisit;

    @SerializedName(value = "page_size")
    public int mPageSize;



}
