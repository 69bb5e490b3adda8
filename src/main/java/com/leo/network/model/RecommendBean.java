/*
 * Reply of TestApiService.getRecommend; "lastesttime" keeps the same spelling that request uses as
 * its query name.
 */
package com.leo.network.model;

import com.google.gson.annotations.SerializedName;

public class RecommendBean {

    @SerializedName(value = "code")
    public String mBaseCode;

    @SerializedName(value = "name")
    public String mBaseName;

    @SerializedName(value = "text")
    public String mText;

    @SerializedName(value = "lastesttime")
    public long mLastTime;

}
