/*
 * Forms the content object nested inside SendMessageParam, mapping lower-case JSON keys such as
 * "fileid", "assettype" and "reportReason" onto m-prefixed public fields; isOwner uses its own
 * name as its key.
 */
package com.leo.network.model;

import com.google.gson.annotations.SerializedName;

public class MessageContent {


    @SerializedName(value = "isOwner")
    public boolean isOwner;
    @SerializedName(value = "fileid")
    public String mFileId;

    @SerializedName(value = "name")
    public String mName;

    @SerializedName(value = "thumb")
    public String mThumb;

    @SerializedName(value = "uid")
    public String mUid;

    @SerializedName(value = "assettype")
    public int mAssetType;

    @SerializedName(value = "avatar")
    public String mAvatar;

    @SerializedName(value = "baseid")
    public String mBaseId;

    @SerializedName(value = "reportReason")
    public String mReportReason;

    @SerializedName(value = "basename")
    public String mBaseName;
}
