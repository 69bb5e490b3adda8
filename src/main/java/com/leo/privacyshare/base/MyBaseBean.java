/*
 * Serializable model of one base, built either empty or from a JSONMyBaseBean network model, and
 * passed between activities as an Intent extra. String fields start as empty strings and authRole
 * starts as AUTHROLE_NOLOGIN until they are filled. setBaseInfo copies fetched details onto an
 * existing instance while keeping its id. A few getters derive display values: the description
 * falls back to a resource string, and the code can be spaced out one character at a time.
 */
package com.leo.privacyshare.base;

import android.text.TextUtils;

import com.leo.network.model.JSONMyBaseBean;
import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.utils.LogUtils;

import java.io.Serializable;

public class MyBaseBean implements Serializable{

    /**
     * Possible values of mBaseType; nothing here limits the stored value to them.
     */
    public static final int BASE_TYPE_NORMAL = 0;
    public static final int BASE_TYPE_GRAY = 1;
    public static final int BASE_TYPE_BLACK = 2;

    //user's role in a base
    public static final int AUTHROLE_NOLOGIN = -1;
    /**
     * authRole starts at AUTHROLE_NOLOGIN and is replaced by the server value or by setBaseInfo.
     */
    public static final int AUTHROLE_NOJOIN = 0;//not joined
    public static final int AUTHROLE_JOINED = 1;//already joined
    public static final int AUTHROLE_ADMIN = 2;//admin of the base

    private String mId = "";                    //魔镜的id
    private String mShareBaseName = "";         //魔镜的名字
    private String mDescription = "";           //魔镜的描述
    private int mShareBaseFileCount = 0;        //文件的个数
    private int mShareBaseUserCount = 0;        //用户的个数
    private String mOwner = "";                 //镜主昵称
    private int mVisitors = 0;
    private String mThumb = "";                 //封面URL
    private String mOwnerId = "";

    private String mNextUrl = "";               //跳转url

    private String nickName;
    private String avatar;
    private boolean star;

    private int authRole = AUTHROLE_NOLOGIN;

    private boolean authUpload;
    private boolean authPublic;
    private int mode;
    private String mCode = "";

    /**
     * Stored as an int; isNeedShare treats only 1 as true, so 0, 2 or any other value reads as
     * false.
     */
    private int mNeedShare = 0;

    private int mBaseType = BASE_TYPE_NORMAL;

    public MyBaseBean() {
    }

    /**
     * Copies the server fields one by one, so null strings from the network bean replace the empty
     * defaults. star arrives as an int and becomes true only when it equals 1; for example, 0 or 2
     * give false.
     */
    public MyBaseBean(JSONMyBaseBean bean) {
        mId = bean.id;
        mShareBaseName = bean.name;
        mDescription = bean.desc;
        mShareBaseFileCount = bean.nFiles;
        mShareBaseUserCount = bean.nUsers;
        mOwner = bean.owner;
        mVisitors = bean.nVisitors;
        mThumb = bean.thumb;
        mOwnerId = bean.ownerId;
        authRole = bean.authRole;
        authUpload = bean.authUpload;
        authPublic = bean.authPublic;
        mode = bean.mode;
        mCode = bean.code;
        mBaseType = bean.baseType;
        mNeedShare = bean.needShare;
        nickName = bean.nickName;
        avatar = bean.avatar;
        star = bean.star == 1;
        LogUtils.e("Privacy Share", "star = "+star);
    }

    public String getNickName() {
        return nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isStar() {
        return star;
    }

    public boolean isNeedShare() {
        return mNeedShare == 1;
    }

    public void setNeedShare(int needShare) {
        mNeedShare = needShare;
    }

    /**
     * Overwrites this base's details with those of baseInfo but leaves mId and authPublic
     * unchanged. mNeedShare is normalised to 0 or 1, so a source value of 2 becomes 0. Because it
     * reads through getDescription, an empty source description is stored as the default
     * description string.
     */
    public void setBaseInfo(MyBaseBean baseInfo) {
        mOwnerId = baseInfo.getOwnerId();
        mOwner = baseInfo.getOwner();
        mThumb = baseInfo.getThumb();
        mDescription = baseInfo.getDescription();
        mVisitors = baseInfo.getVisitors();
        mShareBaseFileCount = baseInfo.getShareBaseFileCount();
        mShareBaseUserCount = baseInfo.getShareBaseUserCount();
        mCode = baseInfo.getCode();
        mNextUrl = baseInfo.getNextUrl();
        authRole = baseInfo.getAuthRole();
        avatar = baseInfo.getAvatar();
        nickName = baseInfo.getNickName();
        authUpload = baseInfo.isAuthUpload();
        mode = baseInfo.getMode();
        mBaseType = baseInfo.getBaseType();
        mShareBaseName = baseInfo.getShareBaseName();
        mNeedShare = baseInfo.isNeedShare()?1:0;
        star = baseInfo.star;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(String ownerId) {
        mOwnerId = ownerId;
    }

    public boolean isAuthPublic() {
        return authPublic;
    }

    public void setAuthPublic(boolean authPublic) {
        this.authPublic = authPublic;
    }

    public boolean isAuthUpload() {
        return authUpload;
    }

    public void setAuthUpload(boolean authUpload) {
        this.authUpload = authUpload;
    }

    public int getVisitors() {
        return mVisitors;
    }

    public void setVisitors(int visitors) {
        mVisitors = visitors;
    }

    public String getOwner() {
        return mOwner;
    }

    public void setOwner(String owner) {
        mOwner = owner;
    }

    public int getAuthRole() {
        return authRole;
    }

    public void setAuthRole(int authRole) {
        this.authRole = authRole;
    }

    public String getThumb() {
        return mThumb;
    }

    public void setThumb(String thumb) {
        mThumb = thumb;
    }

    public int getShareBaseFileCount() {
        return mShareBaseFileCount;
    }

    public void setShareBaseFileCount(int shareBaseFileCount) {
        mShareBaseFileCount = shareBaseFileCount;
    }

    public int getShareBaseUserCount() {
        return mShareBaseUserCount;
    }

    public void setShareBaseUserCount(int shareBaseUserCount) {
        mShareBaseUserCount = shareBaseUserCount;
    }

    public String getShareBaseName() {
        return mShareBaseName;
    }

    public void setShareBaseName(String shareBaseName) {
        mShareBaseName = shareBaseName;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * Falls back to the default_description resource when the value is null or empty. It goes
     * through the application context, so it needs no Activity.
     */
    public String getDescription() {
        return TextUtils.isEmpty(mDescription) ? App.getInstance().getApplicationContext().getResources().getString(R.string.default_description) : mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public String getNextUrl() {
        return mNextUrl;
    }

    public void setNextUrl(String nextUrl) {
        mNextUrl = nextUrl;
    }

    public String getCode() {
        return mCode;
    }

    /**
     * Appends a space after every character, so "1234" becomes "1 2 3 4 " with a trailing space. A
     * null or empty code is returned unchanged.
     */
    public String getSpaceCode() {
        String code;
        if (mCode == null || mCode.length() <= 0) {
            code = mCode;
        } else {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < mCode.length(); i++) {
                builder.append(mCode.charAt(i));
                builder.append(' ');
            }
            code = builder.toString();
        }
        return code;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getBaseType() {
        return mBaseType;
    }

    public void setBaseType(int baseType) {
        mBaseType = baseType;
    }
}
