/*
 * Describes one resource entry as Gson reads it from JSON: identity, file and thumbnail, size,
 * upload time, type, and view, like, save and share counters.
 */
package com.leo.privacyshare.base;

import com.google.gson.annotations.SerializedName;

public class BaseResourceModel {

    @SerializedName("id")
    public String mId;
    @SerializedName("liked")
    public boolean mLiked;
    @SerializedName("uid")
    public String mUid;
    @SerializedName("name")
    public String mName;
    @SerializedName("desc")
    public String mDesc;
    @SerializedName("file")
    public String mFile;
    @SerializedName("thumb")
    public String mThumb;
    @SerializedName("length")
    public long mLength;
    @SerializedName("tsUpload")
    public long mTsUpload;
    @SerializedName("type")
    public int mType;
    @SerializedName("nView")
    public int nView;
    /**
     * Several field names differ from their keys, e.g. nLiked fills mLikeCount and nSaved fills
     * mSaveCount, so lookups by JSON key must use the annotation value.
     */
    @SerializedName("nLiked")
    public int mLikeCount;
    @SerializedName("nSaved")
    public int mSaveCount;
    @SerializedName("nShare")
    public long mShareCount;
    @SerializedName("video_length")
    public long mVideoLength;

    @SerializedName("hash")
    public String mHash;
}
