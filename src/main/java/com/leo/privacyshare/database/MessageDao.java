/*
 * Saves chat messages in message_table and reads them back for one owning user at a time, filtered
 * by my_uid. One enum instance holds a writable database, opened the first time it is used. Every
 * public method is synchronized on that instance, so inserts, queries and read-status updates from
 * different threads run one at a time. Lists come back newest first, by descending _id.
 * readMessage is the single mapping from a row to a ChatMessage, and insertMessage and markAsRead
 * are reused inside the transactions of the batch methods.
 */
package com.leo.privacyshare.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.leo.privacyshare.App;
import com.leo.privacyshare.chat.model.ChatMessage;
import com.leo.privacyshare.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum MessageDao {

    INSTANCE;

    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * This is the projection used by the list queries. readMessage looks up columns by name, so it
     * also works with the SELECT * in getPreviousMessage.
     */
    private String[] columns = {
            "_id",
            "message_type",
            "read_status",
            "user_id",
            "user_img",
            "nick_name",
            "thumbnail",
            "message_asset_type",
            "time",
            "is_owner",
            "file_id",
            "my_uid",
            "base_id",
            "base_name",
            "report_content"};

    /**
     * Runs once, the first time INSTANCE is used, so the App instance must already exist by then.
     */
    private MessageDao() {
        dbHelper = new DatabaseHelper(App.getInstance().getApplicationContext());
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Returns the number of rows changed. Since _id is the primary key, that is 1 when the id
     * exists and 0 otherwise. my_uid is not checked, so the id alone selects the row.
     */
    private synchronized long markAsRead(long msgId) {
        ContentValues cv = new ContentValues();
        cv.put("read_status", 1);
        long updateRet = database.update("message_table", cv, "_id = '" + msgId + "'", null);
        LogUtils.log("message", "ret = " + updateRet);
        return updateRet;
    }

    /**
     * Each ChatMessage field maps to one column, and isOwner is stored as 1 or 0. The object's own
     * id is not written, so SQLite assigns a new _id, which is returned here, or -1 if the insert
     * fails.
     */
    public synchronized long insertMessage(ChatMessage message) {
        ContentValues cv = new ContentValues();
        cv.put("message_type", message.getMsgType());
        cv.put("read_status", message.getReadStatus());
        cv.put("user_id", message.getmUserId());
        cv.put("user_img", message.getmUserImg());
        cv.put("nick_name", message.getmNickName());
        cv.put("thumbnail", message.getmThumbnail());
        cv.put("message_asset_type", message.getmAssetType());
        cv.put("time", message.getTime());
        cv.put("file_id", message.getFileId());
        cv.put("my_uid", message.getMyUid());
        cv.put("base_id", message.getBaseId());
        cv.put("is_owner", message.isOwner() ? 1 : 0);
        cv.put("base_name", message.getBaseName());
        cv.put("report_content", message.getReportContent());
        return database.insert("message_table", null, cv);
    }

    public synchronized int deleteMessage(long id) {
        return database.delete("message_table", "_id = " + id, null);
    }

    public synchronized ChatMessage getPreviousMessage(long currentId, String uid) {
        // Finds the closest older message of this user: rows with _id below currentId, sorted in
        // descending order, where LIMIT 0,1 keeps only the first. Returns null when no such
        // message exists.
        Cursor cursor = database.rawQuery("SELECT * FROM message_table WHERE _id < ? and my_uid = ? order by _id desc limit 0,1", new String[]{String.valueOf(currentId), uid});
        cursor.moveToFirst();
        ChatMessage message = null;
        if (!cursor.isAfterLast()) {
            message = readMessage(cursor);
        }
        cursor.close();
        return message;
    }


    /**
     * Returns a fixed page of up to 20 of this user's messages with _id below id, newest first.
     * This matches getMessagesPage with a positive id and pageSize 20.
     */
    public synchronized List<ChatMessage> getMessagesBefore(long id, String uid) {
        List<ChatMessage> rs = new ArrayList<>();
        Cursor cursor = null;
        String sql = "";
        try {

            sql = "my_uid = ? and _id < ?";
            cursor = database.query("message_table", columns, sql, new String[]{uid, String.valueOf(id)}, null, null, "_id DESC", "20");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                rs.add(readMessage(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rs;
    }

    public synchronized List<ChatMessage> getMessagesPage(String uid, long id, int pageSize) {
        List<ChatMessage> rs = new ArrayList<>();
        Cursor cursor = null;
        String sql = "";
        try {
            // An id of 0 or less means there is no paging point yet, so the newest pageSize
            // messages are returned. A positive id pages backwards. For example, id 120 with
            // pageSize 10 returns the ten highest ids below 120 for this user, such as 119 down to
            // 110 when all of them exist.
            if (id > 0) {
                sql = "my_uid = ? and _id < ?";
                cursor = database.query("message_table", columns, sql, new String[]{uid, String.valueOf(id)}, null, null, "_id DESC", String.valueOf(pageSize));
            } else {
                sql = "my_uid = ? ";
                cursor = database.query("message_table", columns, sql, new String[]{uid}, null, null, "_id DESC", String.valueOf(pageSize));
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                rs.add(readMessage(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rs;
    }

    public synchronized List<ChatMessage> getUnreadMessages(String uid) {
        Cursor cursor = null;
        List<ChatMessage> msgs = new ArrayList<>();
        try {
            // A read_status of 0 means unread, and markAsRead writes 1. If the query throws, the
            // list keeps whatever rows were read before the error.
            cursor = database.query("message_table", columns, "my_uid = ? and read_status = ?", new String[]{uid, "0"}, null, null, "_id DESC");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                msgs.add(readMessage(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(cursor!=null){
                cursor.close();
            }
        }
        return msgs;
    }

    public synchronized void saveMessages(List<ChatMessage> chatMessages) {
        // Collections.reverse reorders the caller's own list in place. Messages are therefore
        // inserted from last to first, and the first element of the original list ends up with the
        // highest _id.
        Collections.reverse(chatMessages);
        // All inserts share one transaction. If any insert throws, setTransactionSuccessful is
        // skipped, so endTransaction rolls back the whole batch. The exception is not rethrown.
        database.beginTransaction();
        try {
            for (ChatMessage chatMessage : chatMessages) {
                insertMessage(chatMessage);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            database.endTransaction();
        }
    }

    public synchronized void markListAsRead(List<ChatMessage> chatMessages) {
        // Uses the same all-or-nothing transaction as saveMessages. Each message is matched only
        // by getId, so the objects need the row id, which readMessage sets.
        database.beginTransaction();
        try {
            for (ChatMessage chatMessage : chatMessages) {
                markAsRead(chatMessage.getId());
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            database.endTransaction();
        }
    }

    public synchronized int getUnreadCount(String uid) {
        Cursor cursor = null;
        // Counts unread rows by loading them with a null projection, which selects all columns,
        // and taking the cursor's row count.
        cursor = database.query("message_table", null, "my_uid = ? and read_status = ?", new String[]{uid, "0"}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }


    /**
     * Columns are looked up by name on every call, so their order in the cursor does not matter.
     * is_owner is true only when it is stored as 1; a NULL reads as 0 and gives false.
     */
    private static ChatMessage readMessage(Cursor cursor) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        chatMessage.setMsgType(cursor.getInt(cursor.getColumnIndex("message_type")));
        chatMessage.setReadStatus(cursor.getInt(cursor.getColumnIndex("read_status")));
        chatMessage.setmUserId(cursor.getString(cursor.getColumnIndex("user_id")));
        chatMessage.setmUserImg(cursor.getString(cursor.getColumnIndex("user_img")));
        chatMessage.setmNickName(cursor.getString(cursor.getColumnIndex("nick_name")));
        chatMessage.setmThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail")));
        chatMessage.setmAssetType(cursor.getInt(cursor.getColumnIndex("message_asset_type")));
        chatMessage.setTime(cursor.getLong(cursor.getColumnIndex("time")));
        chatMessage.setFileId(cursor.getString(cursor.getColumnIndex("file_id")));
        chatMessage.setMyUid(cursor.getString(cursor.getColumnIndex("my_uid")));
        chatMessage.setBaseId(cursor.getString(cursor.getColumnIndex("base_id")));
        chatMessage.setBaseName(cursor.getString(cursor.getColumnIndex("base_name")));
        chatMessage.setOwner(cursor.getInt(cursor.getColumnIndex("is_owner")) == 1);
        chatMessage.setReportContent(cursor.getString(cursor.getColumnIndex("report_content")));
        return chatMessage;
    }

}
