/*
 * Body for TestApiService.deleteMessage, naming one message id under "mid".
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

public class DeleteMessageParam {

    @SerializedName(value = "mid")
    public String mId;


}
