/*
 * Plain mutable holder for one chat notification's values: its timestamp and kind, the sender's
 * name, id and avatar, the base's name, id and code, a description and an authPublic flag. Fields
 * start at 0 or null and change only through the setters, which store values as given without any
 * checks.
 */
package com.leo.privacyshare.chat;

public final class ChatNotifyData {

    private long timestamp;
    /**
     * kind can be set, but no method here reads it back.
     */
    private int kind;

    /**
     * Any int is accepted; nothing here limits its range or gives meaning to particular values.
     */
    private int authPublic;

    private String userName;

    private String userId;

    private String userAvatar;

    /**
     * The base fields are independent of each other, so setting one leaves the others as they
     * were.
     */
    private String baseName;

    private String baseId;

    private String baseCode;

    private String desc;

    public final int getAuthPublic() {
        return this.authPublic;
    }

    public final void setAuthPublic(int authPublic) {
        this.authPublic = authPublic;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }

    public final String getUserName() {
        return this.userName;
    }

    public final void setUserName(String userName) {
        this.userName = userName;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final String getUserAvatar() {
        return this.userAvatar;
    }

    public final void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public final String getBaseName() {
        return this.baseName;
    }

    public final void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public final String getBaseCode() {
        return this.baseCode;
    }

    public final void setBaseCode(String baseCode) {
        this.baseCode = baseCode;
    }

    public final String getDesc() {
        return this.desc;
    }

    public final void setDesc(String desc) {
        this.desc = desc;
    }

    public final String getBaseId() {
        return this.baseId;
    }

    public final void setBaseId(String baseId) {
        this.baseId = baseId;
    }
}
