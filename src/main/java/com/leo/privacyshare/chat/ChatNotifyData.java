package com.leo.privacyshare.chat;

/**
 * A plain holder with the same fields as the invite payload keys read by InviteNotification.
 * Nothing is validated, so any field may stay null or zero.
 */
public final class ChatNotifyData {

    private long timestamp;
    private int kind;

    private int authPublic;

    private String userName;

    private String userId;

    private String userAvatar;

    private String baseName;

    private String baseId;

    private String baseCode;

    private String desc;

    public final int getAuthPublic() {
        return this.authPublic;
    }

    public final void setAuthPublic(int result) {
        this.authPublic = result;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(long l) {
        this.timestamp = l;
    }

    public final void setKind(int i) {
        this.kind = i;
    }

    public final String getUserName() {
        return this.userName;
    }

    public final void setUserName(String str) {
        this.userName = str;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final void setUserId(String str) {
        this.userId = str;
    }

    public final String getUserAvatar() {
        return this.userAvatar;
    }

    public final void setUserAvatar(String str) {
        this.userAvatar = str;
    }

    public final String getBaseName() {
        return this.baseName;
    }

    public final void setBaseName(String str) {
        this.baseName = str;
    }

    public final String getBaseCode() {
        return this.baseCode;
    }

    public final void setBaseCode(String str) {
        this.baseCode = str;
    }

    public final String getDesc() {
        return this.desc;
    }

    public final void setDesc(String str) {
        this.desc = str;
    }

    public final String getBaseId() {
        return this.baseId;
    }

    public final void setBaseId(String str) {
        this.baseId = str;
    }
}
