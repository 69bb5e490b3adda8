/*
 * Search reply read by Gson: codeBase is one base, relateBase a list of bases, and the JSON next
 * value lands in nextUrl. The getters expose them, and there are no setters.
 */
package com.leo.network.response;

import com.google.gson.annotations.SerializedName;
import com.leo.network.model.SearchBaseModel;

import java.util.List;

public class SearchResponse {
    @SerializedName(value = "next")
    private String nextUrl;
    @SerializedName(value = "codeBase")
    private SearchBaseModel codeBase;
    @SerializedName(value = "relateBase")
    private List<SearchBaseModel> relateBase;

    public String getNextUrl() {
        return nextUrl;
    }

    public SearchBaseModel getCodeBase() {
        return codeBase;
    }

    public List<SearchBaseModel> getRelateBase() {
        return relateBase;
    }
}
