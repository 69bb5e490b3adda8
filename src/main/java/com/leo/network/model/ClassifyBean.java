/*
 * Maps a category entry from JSON: the "category", "categoryName" and "img" keys land in three
 * private fields. Getters and setters keep the m prefix in their names, such as getmClassifyUrl.
 */
package com.leo.network.model;

import com.google.gson.annotations.SerializedName;

public class ClassifyBean {

    @SerializedName(value = "category")
    private String mCategory;
    @SerializedName(value = "categoryName")
    private String mClassifyName;
    @SerializedName(value = "img")
    private String mClassifyUrl;

    /**
     * Gson uses this empty constructor, so keys missing from the JSON leave their fields null.
     */
    public ClassifyBean() {
    }

    public String getmCategory() {
        return mCategory;
    }

    public void setmCategory(String mCategory) {
        this.mCategory = mCategory;
    }

    public String getmClassifyName() {
        return mClassifyName;
    }

    public void setmClassifyName(String mClassifyName) {
        this.mClassifyName = mClassifyName;
    }

    public String getmClassifyUrl() {
        return mClassifyUrl;
    }

    public void setmClassifyUrl(String mClassifyUrl) {
        this.mClassifyUrl = mClassifyUrl;
    }
}
