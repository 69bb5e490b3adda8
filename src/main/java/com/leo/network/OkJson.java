/*
 * Gson-mapped reply envelope holding a success flag, a typed payload and a failure reason.
 */
package com.leo.network;

import com.google.gson.annotations.SerializedName;

public class OkJson<T> {

    @SerializedName(value = "ok")
    public boolean ok;

    @SerializedName(value = "data")
    public T data;

    @SerializedName(value = "reason")
    public String reason;
}
