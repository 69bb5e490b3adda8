/*
 * Holds one base's detail record as Gson reads it from JSON, each field filled from the key in its
 * annotation. Being Serializable, it can be put into an Intent or Bundle as a serializable extra.
 */
package com.leo.privacyshare.base;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseDetailModel implements Serializable {
    /**
     * Gson binds by the annotated key, not the field name, so renaming a field leaves parsing
     * unchanged, while editing a key string detaches the field from its JSON value.
     */
    @SerializedName("id")
    public String mId;
    @SerializedName("owner")
    public String mOwner;
    @SerializedName("ownerId")
    public String mOwnerId;
    @SerializedName("authPublic")
    public boolean mAuthPublic;
    @SerializedName("authUpload")
    public boolean mAuthUpload;
    @SerializedName("name")
    public String mName;
    @SerializedName("desc")
    public String mDesc;
    @SerializedName("code")
    public String mCode;
    @SerializedName("thumb")
    public String mThumb;
    @SerializedName("authRole")
    public int mAuthRole;
    @SerializedName("mode")
    public int mMode;
    @SerializedName("needShare")
    public int mNeedShare;

    @SerializedName("info")
    public String mInfo;
    @SerializedName("baseType")
    public int mBaseType;
    @SerializedName("star")
    public int star;
    @SerializedName("nVisitors")
    public int nVisitors;
    @SerializedName("nUsers")
    public int nUsers;
    @SerializedName("nFiles")
    public int nFiles;
}
