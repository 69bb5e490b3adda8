/*
 * Holds one square entry as decoded by Gson, with @SerializedName mapping JSON keys such as
 * nFiles, nUsers and nVisitors onto these public fields.
 */
package com.leo.privacyshare.square;

import com.google.gson.annotations.SerializedName;

public final class SquareItem {
    @SerializedName("id")
    public String baseId;

    @SerializedName("baseType")
    public int baseType;

    @SerializedName("img")
    public String img;

    @SerializedName("name")
    public String name;

    @SerializedName("nFiles")
    public int fileCount;

    @SerializedName("nUsers")
    public int userCount;

    @SerializedName("nVisitors")
    public int visitorCount;
}
