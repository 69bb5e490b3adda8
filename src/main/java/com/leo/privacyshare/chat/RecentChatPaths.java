package com.leo.privacyshare.chat;

/**
 * Where the chat lives in Firebase: the recent-chat entries, and each chat's messages under its
 * chat id.
 */
public class RecentChatPaths {
    public static final String RECENT_CHATS = "recent_chats";
    public static final String MESSAGES = "messages";
}
