/*
 * Stores pushed invites in recommend_message_table and reads them back for one pair of users. The
 * enum's single instance opens the writable database once, when Instance is first used, and every
 * call then shares that connection. addPresetReply writes a row with the current time, which is
 * what loadPresetReplies sorts by.
 */
package com.leo.privacyshare.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.leo.privacyshare.App;
import com.leo.privacyshare.chat.ChatNotifyData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The invites pushed to the user (recommend_message_table), kept so that the chat with their
 * sender can show them as replies to act on where the live chat can't run.
 */
public enum ChatHistoryStore {
    Instance;

    private final SQLiteDatabase database;

    ChatHistoryStore() {
        // Opening happens inside enum initialisation, so a failure here surfaces wherever Instance
        // is first touched.
        database = new DatabaseHelper(App.getInstance()).getWritableDatabase();
    }

    /** Keeps an invite payload (the keys InviteNotification reads) pushed to myUid. */
    public long addPresetReply(String myUid, Map<String, String> payload) {
        // Each missing payload key turns into a null column value rather than an error.
        ContentValues values = new ContentValues();
        values.put("my_uid", myUid);
        values.put("other_id", payload.get("userId"));
        values.put("avatar", payload.get("userAvatar"));
        values.put("nickname", payload.get("userName"));
        values.put("base_name", payload.get("baseName"));
        values.put("base_code", payload.get("baseCode"));
        values.put("text", payload.get("desc"));
        int authPublic = 0;
        try {
            // Integer.parseInt throws NumberFormatException both for a missing key (null) and for
            // non-numeric text. Either way base_type stays 0.
            authPublic = Integer.parseInt(payload.get("authPublic"));
        } catch (NumberFormatException e) {
            // as InviteNotification: 0 unless given
        }
        values.put("base_type", authPublic);
        values.put("createtime", System.currentTimeMillis());
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
        return database.insert("recommend_message_table", null, values);
    }

    /** The invites uid sent to userId, oldest first. */
    public List<ChatNotifyData> loadPresetReplies(String userId, String uid) {
        List<ChatNotifyData> replies = new ArrayList<>();
        // The first argument matches my_uid and the second other_id, so swapping userId and uid
        // would look up the invites going the other way.
        Cursor cursor = database.query("recommend_message_table", null, "my_uid = ? and other_id = ?",
                new String[]{userId, uid}, null, null, "createtime");
        try {
            while (cursor.moveToNext()) {
                ChatNotifyData data = new ChatNotifyData();
                // Filled from the argument instead of the other_id column; the selection
                // guarantees the two are equal.
                data.setUserId(uid);
                data.setUserAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
                data.setUserName(cursor.getString(cursor.getColumnIndex("nickname")));
                data.setBaseName(cursor.getString(cursor.getColumnIndex("base_name")));
                data.setBaseCode(cursor.getString(cursor.getColumnIndex("base_code")));
                data.setDesc(cursor.getString(cursor.getColumnIndex("text")));
                data.setAuthPublic(cursor.getInt(cursor.getColumnIndex("base_type")));
                data.setTimestamp(cursor.getLong(cursor.getColumnIndex("createtime")));
                replies.add(data);
            }
        } finally {
            // The cursor is closed in finally, so it is released even when reading a column
            // throws.
            cursor.close();
        }
        return replies;
    }
}
