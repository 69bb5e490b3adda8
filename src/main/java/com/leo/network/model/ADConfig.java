/*
 * Holds the reply that AdApiService.getADConfig decodes: five integer settings read from versioned
 * "_v1" keys, plus a code and a message. Each private field has a plain getter and setter. Gson
 * fills the fields by reflection using the @SerializedName keys, so the Java names can change
 * freely but the key strings must match the server's.
 */
package com.leo.network.model;

import com.google.gson.annotations.SerializedName;

public class ADConfig {

    /**
     * A key missing from the reply leaves its int at 0 and msg at null, so callers cannot tell a
     * missing setting from an explicit zero.
     */
    @SerializedName(value = "albumlist_v1")
    private int albumlist;
    @SerializedName(value = "baseflow_first_v1")
    private int baseflowFirst;
    @SerializedName(value = "baseflow_other_v1")
    private int baseflowOther;
    @SerializedName(value = "discovery_banner_v1")
    private int discoveryBanner;
    @SerializedName(value = "download_result_v1")
    private int downloadResult;
    @SerializedName(value = "msg")
    private String msg;
    @SerializedName(value = "code")
    private int code;

    /**
     * Gson calls this no-argument constructor when it is present, so field defaults apply before
     * decoding.
     */
    public ADConfig() {

    }

    public int getAlbumlist() {
        return albumlist;
    }

    public void setAlbumlist(int albumlist) {
        this.albumlist = albumlist;
    }

    public int getBaseflowFirst() {
        return baseflowFirst;
    }

    public void setBaseflowFirst(int baseflowFirst) {
        this.baseflowFirst = baseflowFirst;
    }

    public int getBaseflowOther() {
        return baseflowOther;
    }

    public void setBaseflowOther(int baseflowOther) {
        this.baseflowOther = baseflowOther;
    }

    public int getDiscoveryBanner() {
        return discoveryBanner;
    }

    public void setDiscoveryBanner(int discoveryBanner) {
        this.discoveryBanner = discoveryBanner;
    }

    public int getDownloadResult() {
        return downloadResult;
    }

    public void setDownloadResult(int downloadResult) {
        this.downloadResult = downloadResult;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

}
