/*
 * Single-instance manager for recent-chat entries stored in a Firebase Realtime Database node,
 * where each entry carries a groupId and the userId of the user who owns it. loadRecentChats
 * builds a query on the current user's id, reads it once and records the ids it delivers in
 * loadedIds. observeRecentChats attaches a child listener to that same query and skips those ids,
 * so it must run after loadRecentChats; stopObserving detaches the listener and clears the set.
 * The write methods each read a group's entries once and rewrite the matching ones, and results
 * reach callers through RecentChatListener callbacks.
 */
package com.leo.privacyshare.chat;

import android.text.TextUtils;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.leo.privacyshare.App;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.helper.ChatIdHelper;
import com.leo.privacyshare.chat.model.ChatMessage2;
import com.leo.privacyshare.chat.model.RecentChatModel;
import com.leo.privacyshare.sdk.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum RecentChatManager {
    /**
     * The only instance; its constructor runs once, on first use of the enum, and captures the
     * user id at that moment.
     */
    Instance;

    /**
     * Set at construction and by refreshUserId, and read only by loadRecentChats; clearUnread,
     * setDraft and updateOnMessage ask AccountManager for the id afresh on each call.
     */
    private String currentUserId;

    // ids of the chats already delivered by the initial load
    private Set<String> loadedIds = new HashSet<>();

    /**
     * Built by loadRecentChats and reused by observeRecentChats and stopObserving; it stays null
     * until the first load.
     */
    private Query userQuery;

    /**
     * Root of all recent-chat entries; every query and write in this class goes through this
     * reference.
     */
    private DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference(RecentChatPaths.RECENT_CHATS);

    private ChildEventListener childListener;

    @SuppressWarnings("ConstantConditions")
    RecentChatManager() {
        // keepSynced keeps a local copy of this node current, so the single-value reads below can
        // be answered from that copy.
        dbRef.keepSynced(true);
        // This id is read once, so after the signed-in user changes, refreshUserId must run before
        // loadRecentChats or the old id is queried.
        currentUserId = AccountManager.getInstance().getUserId();
    }

    public final void refreshUserId() {
        this.currentUserId = AccountManager.getInstance().getUserId();
    }

    /**
     * Reads the group's entries once and reports the first one owned by userId through
     * onChatAdded, or calls onLoadEmpty when the group has no entries or none of them matches; a
     * cancelled read reports nothing.
     */
    public final void findChatForUser(final String userId, final String groupId, final RecentChatListener listener) {
        dbRef.orderByChild("groupId").equalTo(groupId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public final void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Iterable<DataSnapshot> children = dataSnapshot.getChildren();
                    boolean found = false;
                    for (DataSnapshot snap : children) {
                        try {
                            RecentChatModel recentChatModel = snap.getValue(RecentChatModel.class);
                            // An entry without a userId throws here; the catch logs it and moves
                            // on to the next child.
                            if (recentChatModel == null || !recentChatModel.getUserId().equals(userId)) {
                                continue;
                            }
                            found = true;
                            listener.onChatAdded(recentChatModel);
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                        // Reached only after a match, so the loop stops at the first one, while a
                        // caught exception continues to the next child instead.
                        break;
                    }
                    if (!found) {
                        listener.onLoadEmpty();
                    }
                } else {
                    listener.onLoadEmpty();
                }
            }

            @Override
            public final void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Builds a new entry under a freshly pushed key, owned by targetId, with a zero counter, an
     * empty last message and not archived. The write is not awaited, so the returned model is only
     * the local copy.
     */
    public final RecentChatModel createRecentChat(String groupId, String targetId, String avatar, String name, String senderId) {
        RecentChatModel recentChatModel = new RecentChatModel();
        // push().getKey() makes a unique key on the device, without a round trip to the server.
        String key = dbRef.push().getKey();
        recentChatModel.setId(key);
        recentChatModel.setGroupId(groupId);
        recentChatModel.setCounter(0);
        recentChatModel.setSenderAvatar(avatar);
        recentChatModel.setSenderName(name);
        recentChatModel.setLastMessage("");
        recentChatModel.setSenderId(senderId);
        recentChatModel.setArchived(false);
        recentChatModel.setUserId(targetId);

        Map<String, Object> updateMap = new HashMap<>();
        // With the key as the path, updateChildren stores the model's map at dbRef/key.
        updateMap.put(key, recentChatModel.toMap());
        dbRef.updateChildren(updateMap);

        return recentChatModel;
    }

    /**
     * The query is kept in userQuery before the read, because observeRecentChats attaches to this
     * same query.
     */
    public final void loadRecentChats(final RecentChatListener listener) {
        userQuery = dbRef
                .orderByChild("userId")
                .equalTo(currentUserId);
        userQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public final void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Iterable<DataSnapshot> chatChildren = dataSnapshot.getChildren();

                    List<RecentChatModel> chatList = new ArrayList<>();
                    for (DataSnapshot snapshot : chatChildren) {
                        RecentChatModel chat = snapshot.getValue(RecentChatModel.class);
                        if (chat != null) {
                            // Recording the ids lets observeRecentChats skip these entries, which
                            // Firebase replays as added children when a child listener is
                            // attached.
                            loadedIds.add(chat.getId());
                            chatList.add(chat);
                        }
                    }

                    // Children that decode to null are left out, so this list can be empty while
                    // onChatsLoaded is still called.
                    listener.onChatsLoaded(chatList);
                } else {
                    listener.onLoadEmpty();
                }
            }

            @Override
            public final void onCancelled(DatabaseError databaseError) {
                // A failed read is reported to the listener as an empty result, and an analytics
                // event is logged.
                listener.onLoadEmpty();
                Analytics.onEvent("msg_chat_fail");
            }
        });
    }

    /**
     * Replaces any earlier childListener without detaching it, so stopObserving can remove only
     * the most recent one.
     */
    public final void observeRecentChats(final RecentChatListener listener) {
        childListener = new ChildEventListener() {
            @Override
            public final void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                try {
                    if (dataSnapshot.exists()) {
                        RecentChatModel recentChatModel = dataSnapshot.getValue(RecentChatModel.class);
                        // A null decode throws at getId and is logged by the catch. New ids are
                        // not added to loadedIds, so each entry is checked against the initial
                        // load only.
                        if (!loadedIds.contains(recentChatModel.getId())) {
                            listener.onChatAdded(recentChatModel);

                            // A system notification is raised only while the app is in the
                            // background; in the foreground, the listener callback alone reports
                            // the entry.
                            if (!App.getInstance().isForeground()) {
                                ChatIdHelper.notifyRecentChat(recentChatModel);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                if (dataSnapshot.exists()) {
                    RecentChatModel recentChatModel = dataSnapshot.getValue(RecentChatModel.class);
                    listener.onChatChanged(recentChatModel);

                    if (!App.getInstance().isForeground()) {
                        ChatIdHelper.notifyRecentChat(recentChatModel);
                    }
                }
            }
        };
        userQuery.addChildEventListener(childListener);
    }

    public final void stopObserving() {
        // Both checks are needed, because stopObserving may run before any load or observe has set
        // these fields.
        if (childListener != null && userQuery != null) {
            userQuery.removeEventListener(childListener);
        }
        // Clearing the set lets the next load-and-observe cycle start without ids left over from
        // the previous one.
        loadedIds.clear();
    }

    /**
     * The removal is asynchronous, and a failure only logs an analytics event. The id leaves
     * loadedIds at once, before the removal completes.
     */
    public final void deleteRecentChat(final String recentChatId) {
        dbRef
                .child(recentChatId)
                .removeValue(new DatabaseReference.CompletionListener() {
                    @Override
                    public final void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError != null) {
                            Analytics.onEvent("msg_chat_tap_fail");
                        }
                    }
                });
        loadedIds.remove(recentChatId);
    }

    /**
     * Sets the counter to 0 and un-archives the signed-in user's entries in the group, leaving
     * other users' entries untouched.
     */
    public final void clearUnread(String groupId) {
        dbRef.orderByChild("groupId").equalTo(groupId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public final void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Iterable<DataSnapshot> chatChildren = dataSnapshot.getChildren();
                    for (DataSnapshot snapshot : chatChildren) {
                        RecentChatModel recentChatModel = null;
                        try {
                            recentChatModel = snapshot.getValue(RecentChatModel.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (recentChatModel != null) {
                            if (recentChatModel.getUserId().equals(AccountManager.getInstance().getUserId())) {
                                recentChatModel.setCounter(0);
                                recentChatModel.setArchived(false);
                                Map<String, Object> map = recentChatModel.toMap();
                                // updateTime is dropped because updateChildren touches only the
                                // keys in the map, so the stored updateTime stays as it was.
                                map.remove("updateTime");
                                dbRef.child(recentChatModel.getId()).updateChildren(map);
                            }
                        }
                    }
                }
            }

            @Override
            public final void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * An empty or null content deletes the draft child; any other content replaces it.
     */
    public final void setDraft(final String groupID, final String content) {
        dbRef.orderByChild("groupId").equalTo(groupID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public final void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Iterable<DataSnapshot> children = dataSnapshot.getChildren();
                    for (DataSnapshot snap : children) {
                        RecentChatModel recentChatModel = null;
                        try {
                            recentChatModel = snap.getValue(RecentChatModel.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (recentChatModel != null) {
                            if (recentChatModel.getUserId().equals(AccountManager.getInstance().getUserId())) {
                                if (TextUtils.isEmpty(content)) {
                                    dbRef.child(recentChatModel.getId()).child("draft").removeValue();
                                } else {
                                    dbRef.child(recentChatModel.getId()).child("draft").setValue(content);
                                }
                                // clearUnread runs once for each matching entry, and each call
                                // does its own read of the group.
                                clearUnread(groupID);
                            }
                        }
                    }
                }
            }

            @Override
            public final void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * The signed-in user's entry and every other entry in the group get opposite counter updates,
     * and each of them is un-archived and takes the message's content and type.
     */
    public final void updateOnMessage(final ChatMessage2 message, String groupId, final boolean isRead) {
        dbRef.orderByChild("groupId").equalTo(groupId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public final void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Iterable<DataSnapshot> children = dataSnapshot.getChildren();
                    for (DataSnapshot snap : children) {
                        RecentChatModel recentChatModel = null;
                        try {
                            recentChatModel = snap.getValue(RecentChatModel.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (recentChatModel != null) {
                            if (recentChatModel.getUserId().equals(AccountManager.getInstance().getUserId())) {
                                // For example, with isRead true the user's own counter goes to 0
                                // and another entry's counter of 2 becomes 3; with isRead false,
                                // an own counter of 2 becomes 3 and the other entries drop to 0.
                                if (isRead) {
                                    recentChatModel.setCounter(0);
                                } else {
                                    recentChatModel.setCounter(recentChatModel.getCounter() + 1);
                                }
                                recentChatModel.setArchived(false);
                                recentChatModel.setLastMessage(message.getContent());
                                recentChatModel.setLastMessageType(message.getType());
                                Map<String, Object> map = recentChatModel.toMap();
                                dbRef.child(recentChatModel.getId()).updateChildren(map);
                            } else {
                                // a message of type 4 leaves another participant's entry untouched
                                if (message.getType() == 4) {
                                    continue;
                                }
                                if (!isRead) {
                                    recentChatModel.setCounter(0);
                                } else {
                                    recentChatModel.setCounter(recentChatModel.getCounter() + 1);
                                }
                                recentChatModel.setArchived(false);
                                recentChatModel.setLastMessage(message.getContent());
                                recentChatModel.setLastMessageType(message.getType());
                                Map<String, Object> map = recentChatModel.toMap();
                                dbRef.child(recentChatModel.getId()).updateChildren(map);
                            }
                        }
                    }
                }
            }

            @Override
            public final void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * A concrete class with empty callbacks, so callers override only the callbacks they need.
     */
    public static class RecentChatListener {
        public void onChatAdded(RecentChatModel recentChatModel) {

        }

        public void onChatChanged(RecentChatModel recentChatModel) {

        }

        public void onChatsLoaded(List<RecentChatModel> recentChats) {

        }

        public void onLoadEmpty() {

        }
    }

}
