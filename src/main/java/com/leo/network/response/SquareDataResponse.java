/*
 * Square page reply whose public fields Gson fills from the JSON keys bases, country, categories
 * and accounts. A key absent from the reply leaves its field null.
 */
package com.leo.network.response;

import com.google.gson.annotations.SerializedName;
import com.leo.network.model.AccountModel;
import com.leo.network.model.ClassifyBean;
import com.leo.privacyshare.square.SquareItem;

import java.util.List;

public class SquareDataResponse {
    @SerializedName(value = "bases")
    public List<SquareItem> mBases;
    @SerializedName(value = "country")
    public String mCountry;
    @SerializedName(value = "categories")
    public List<ClassifyBean> mCategories;
    @SerializedName(value = "accounts")
    public List<AccountModel> mAccounts;
}
