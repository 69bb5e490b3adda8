/*
 * Body of TestApiService.registerToken, carrying one token under "reg".
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

public class RegisterTokenParam {

    @SerializedName(value = "reg")
    public String mToken;


}
