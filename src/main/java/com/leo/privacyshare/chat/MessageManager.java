package com.leo.privacyshare.chat;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.chat.model.ChatMessage2;
import com.leo.privacyshare.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The messages of one chat, kept in Firebase under messages/chatId, one child per message under
 * a push key, so the children come in the order the messages were created. Messages sent through
 * this manager stay queued until the caller removes them; the live listener of loadAfter leaves
 * them out, since their sender hears of them through send's callback.
 */
public class MessageManager {

    private final DatabaseReference messagesRef;
    private final Map<String, ChatMessage2> queued = new HashMap<>();
    private ChildEventListener newMessagesListener;

    public MessageManager(String chatId) {
        messagesRef = FirebaseDatabase.getInstance().getReference(RecentChatPaths.MESSAGES).child(chatId);
    }

    /** A message from the given sender, not yet sent. */
    public ChatMessage2 createMessage(String content, String nickname, String avatar, String uid) {
        ChatMessage2 message = new ChatMessage2();
        message.setId(messagesRef.push().getKey());
        message.setSenderId(uid);
        message.setSenderName(nickname);
        message.setSenderAvatar(avatar);
        message.setType(1);
        message.setContent(content);
        message.setCreateTime(System.currentTimeMillis());
        message.setSendStatus(0);
        return message;
    }

    /** A message from the signed-in user. */
    public ChatMessage2 createTextMessage(String text, int type) {
        AccountManager account = AccountManager.getInstance();
        ChatMessage2 message = createMessage(text, account.getNickName(), account.getAvatar(), account.getUserId());
        message.setType(type);
        return message;
    }

    public ChatMessage2 createGreetingMessage() {
        return createTextMessage(App.getInstance().getString(R.string.chat_greeting), 4);
    }

    public ChatMessage2 createReportMessage(String baseName, String baseId, String fileId) {
        Map<String, Object> content = new HashMap<>();
        content.put("report_content", App.getInstance().getString(R.string.chat_report_content, baseName));
        content.put("baseId", baseId);
        content.put("fileId", fileId);
        content.put("baseName", baseName);
        return createTextMessage(new JSONObject(content).toString(), 3);
    }

    public ChatMessage2 createAskCodeMessage(String baseId, String baseName) {
        Map<String, Object> content = new HashMap<>();
        content.put("invite_message", App.getInstance().getString(R.string.chat_ask_code));
        content.put("basename", baseName);
        content.put("baseId", baseId);
        return createTextMessage(new JSONObject(content).toString(), 8);
    }

    /** A card about a base, telling whether the sender manages it. */
    public static String buildCardJson(String baseName, String baseId, boolean isAdmin) {
        Map<String, Object> card = new HashMap<>();
        card.put("type", 1);
        card.put("content", App.getInstance().getString(isAdmin ? R.string.chat_card_admin : R.string.chat_card_base, baseName));
        card.put("baseId", baseId);
        card.put("baseName", baseName);
        return new JSONObject(card).toString();
    }

    /** A card about a file of a base. */
    public static String buildCardJson(String baseName, String baseId, String fileId) {
        Map<String, Object> card = new HashMap<>();
        card.put("type", 2);
        card.put("content", App.getInstance().getString(R.string.chat_card_file, baseName));
        card.put("baseId", baseId);
        card.put("fileId", fileId);
        card.put("baseName", baseName);
        return new JSONObject(card).toString();
    }

    /** Stores a card from the signed-in user; it reaches the chat through the live listener. */
    public void sendCard(String json) {
        ChatMessage2 card = createTextMessage(json, 2);
        messagesRef.child(card.getId()).setValue(card.toMap());
    }

    /**
     * Stores the message and calls back onMessageAdded once it is stored. Without a network the
     * message fails at once (send status 2), to be sent again by the user.
     */
    public void send(final ChatMessage2 message, final MessageLoadCallback callback) {
        queued.put(message.getId(), message);
        if (!NetworkUtils.isNetworkAvailable()) {
            message.setSendStatus(2);
            return;
        }
        message.setSendStatus(0);
        messagesRef.child(message.getId()).setValue(message.toMap(), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error != null) {
                    message.setSendStatus(2);
                } else {
                    callback.onMessageAdded(message);
                }
            }
        });
    }

    public void removeQueued(String id) {
        queued.remove(id);
    }

    /** The newest pageSize messages, oldest first; null when the chat has none. */
    public void loadLatest(int pageSize, MessageLoadCallback callback) {
        loadPage(null, pageSize, callback);
    }

    /** The pageSize messages before the one with the given id, oldest first. */
    public void loadBefore(String id, int pageSize, MessageLoadCallback callback) {
        loadPage(id, pageSize, callback);
    }

    private void loadPage(final String beforeId, final int pageSize, final MessageLoadCallback callback) {
        messagesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<ChatMessage2> older = new ArrayList<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    if (beforeId == null || child.getKey().compareTo(beforeId) < 0) {
                        older.add(child.getValue(ChatMessage2.class));
                    }
                }
                int from = Math.max(0, older.size() - pageSize);
                callback.onMessagesLoaded(beforeId == null && older.isEmpty()
                        ? null : new ArrayList<>(older.subList(from, older.size())));
                callback.onLoadFinished(from > 0);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onLoadFinished(false);
            }
        });
    }

    /** Calls back onMessageAdded for each message created after afterCreateTime, until release. */
    public void loadAfter(final MessageLoadCallback callback, final long afterCreateTime) {
        newMessagesListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                ChatMessage2 message = snapshot.getValue(ChatMessage2.class);
                if (message.getCreateTime() > afterCreateTime && !queued.containsKey(message.getId())) {
                    callback.onMessageAdded(message);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            }
        };
        messagesRef.addChildEventListener(newMessagesListener);
    }

    public void release() {
        if (newMessagesListener != null) {
            messagesRef.removeEventListener(newMessagesListener);
            newMessagesListener = null;
        }
    }

    /**
     * Every method does nothing by default, so callers override only what they need.
     */
    public static class MessageLoadCallback {
        public void onMessageAdded(ChatMessage2 message) {
        }

        /** Null means nothing is stored. */
        public void onMessagesLoaded(List<ChatMessage2> messages) {
        }

        public void onLoadFinished(boolean loadMore) {
        }
    }
}
