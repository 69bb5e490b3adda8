/*
 * Carries one recent-chat entry in three forms: bean fields, a map for storage from toMap, and a
 * Parcel for passing between screens. The three do not cover the same fields. toMap skips the
 * draft and writes the current time in place of updateTime. The Parcel carries the draft but not
 * updateTime. A model rebuilt from a Parcel therefore has updateTime 0, and one rebuilt from
 * storage lacks a draft unless that child is read as well.
 */
package com.leo.privacyshare.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One user's entry for a chat in the recent-chat list: userId owns the entry, the sender fields
 * name the other side, groupId is the chat's id and counter its unread messages. The draft is
 * written on its own (child "draft"), so toMap leaves it out.
 */
public class RecentChatModel implements Parcelable {
    private String id;
    private String groupId;
    private String userId;
    private String senderId;
    private String senderName;
    private String senderAvatar;
    private String lastMessage;
    private int lastMessageType;
    /**
     * Compared with 0 by the adapter, so negative values behave like 0 and hide the badge.
     */
    private int counter;
    private boolean archived;
    /**
     * Null or empty means no draft; the adapter hides the draft line in both cases.
     */
    private String draft;
    private long updateTime;

    /**
     * The CREATOR builds instances through this constructor and then fills the fields directly.
     */
    public RecentChatModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public void setSenderAvatar(String senderAvatar) {
        this.senderAvatar = senderAvatar;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getLastMessageType() {
        return lastMessageType;
    }

    public void setLastMessageType(int lastMessageType) {
        this.lastMessageType = lastMessageType;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    /** When the entry was last written with toMap, so lists can show the newest change first. */
    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /** The stored fields, with updateTime set to now. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("groupId", groupId);
        map.put("userId", userId);
        map.put("senderId", senderId);
        map.put("senderName", senderName);
        map.put("senderAvatar", senderAvatar);
        map.put("lastMessage", lastMessage);
        map.put("lastMessageType", lastMessageType);
        map.put("counter", counter);
        map.put("archived", archived);
        // The stored time is taken at the call, not from the field, so two toMap calls on the same
        // model give different updateTime values, and setUpdateTime has no effect on what is
        // written.
        map.put("updateTime", System.currentTimeMillis());
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(groupId);
        dest.writeString(userId);
        dest.writeString(senderId);
        dest.writeString(senderName);
        dest.writeString(senderAvatar);
        dest.writeString(lastMessage);
        dest.writeInt(lastMessageType);
        dest.writeInt(counter);
        // Written as 1 or 0 and read back by comparing with 1, so any other int would come back as
        // false.
        dest.writeInt(archived ? 1 : 0);
        // Last in the Parcel, so the draft survives a trip between screens even though toMap
        // leaves it out.
        dest.writeString(draft);
    }

    public static final Creator<RecentChatModel> CREATOR = new Creator<RecentChatModel>() {
        @Override
        public RecentChatModel createFromParcel(Parcel in) {
            // Reads must follow the order of writeToParcel exactly: seven strings, two ints, the
            // archived int, then the draft. Adding a field means adding it to both methods at the
            // same position.
            RecentChatModel model = new RecentChatModel();
            model.id = in.readString();
            model.groupId = in.readString();
            model.userId = in.readString();
            model.senderId = in.readString();
            model.senderName = in.readString();
            model.senderAvatar = in.readString();
            model.lastMessage = in.readString();
            model.lastMessageType = in.readInt();
            model.counter = in.readInt();
            model.archived = in.readInt() == 1;
            model.draft = in.readString();
            return model;
        }

        @Override
        public RecentChatModel[] newArray(int size) {
            return new RecentChatModel[size];
        }
    };
}
