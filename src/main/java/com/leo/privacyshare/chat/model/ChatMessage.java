/*
 * Holds one row of message_table in mutable fields, each with a plain getter and setter and no
 * logic. Until something sets them, fields keep Java's defaults: 0 for numbers, false for owner
 * and null for strings. The accessors for the m-prefixed fields keep the prefix in their names, as
 * in getmUserId.
 */
package com.leo.privacyshare.chat.model;

/**
 * A message of message_table.
 */
public class ChatMessage {
    /**
     * A long, so row ids beyond the int range still fit.
     */
    private long id;
    private int msgType;
    private int readStatus;
    private String mUserId;
    private String mUserImg;
    private String mNickName;
    private String mThumbnail;
    private int mAssetType;
    /**
     * A long like id, so millisecond timestamps fit without truncation.
     */
    private long time;
    private String fileId;
    private String myUid;
    private String baseId;
    /**
     * Plain boolean, so an unset value reads as false.
     */
    private boolean owner;
    private String baseName;
    private String reportContent;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public String getmUserId() {
        return mUserId;
    }

    public void setmUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public String getmUserImg() {
        return mUserImg;
    }

    public void setmUserImg(String mUserImg) {
        this.mUserImg = mUserImg;
    }

    public String getmNickName() {
        return mNickName;
    }

    public void setmNickName(String mNickName) {
        this.mNickName = mNickName;
    }

    public String getmThumbnail() {
        return mThumbnail;
    }

    public void setmThumbnail(String mThumbnail) {
        this.mThumbnail = mThumbnail;
    }

    public int getmAssetType() {
        return mAssetType;
    }

    public void setmAssetType(int mAssetType) {
        this.mAssetType = mAssetType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getMyUid() {
        return myUid;
    }

    public void setMyUid(String myUid) {
        this.myUid = myUid;
    }

    public String getBaseId() {
        return baseId;
    }

    public void setBaseId(String baseId) {
        this.baseId = baseId;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public String getBaseName() {
        return baseName;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public String getReportContent() {
        return reportContent;
    }

    public void setReportContent(String reportContent) {
        this.reportContent = reportContent;
    }
}
