package com.leo.network;

import com.google.gson.annotations.SerializedName;

public class OkJson<T> {

    @SerializedName(a = "ok")
    public boolean ok;

    @SerializedName(a = "data")
    public T data;

    @SerializedName(a = "reason")
    public String reason;
}
