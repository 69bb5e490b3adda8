package com.leo.privacyshare.chat.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A message of a chat, stored in Firebase under its chat. Types: 1 text, 2 card, 3 share or
 * report, 4 greeting (shown, never sent), 5 JSON text, 6 join notice, 8 ask for a code, 9 code
 * reply, 10 invite. The send status (0 sending, 1 sent, 2 failed) is the sender's own and is not
 * stored, so a message read from the database counts as sent.
 */
public class ChatMessage2 {
    private String id;
    private String senderId;
    private String senderName;
    private String senderAvatar;
    private int type;
    private String content;
    private long createTime;
    private int sendStatus = 1;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public void setSenderAvatar(String senderAvatar) {
        this.senderAvatar = senderAvatar;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    /** The stored fields. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("senderId", senderId);
        map.put("senderName", senderName);
        map.put("senderAvatar", senderAvatar);
        map.put("type", type);
        map.put("content", content);
        map.put("createTime", createTime);
        return map;
    }
}
