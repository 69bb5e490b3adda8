package com.leo.privacyshare.manager.share;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.leo.privacyshare.App;
import com.leo.privacyshare.database.DatabaseHelper;

/**
 * Which users have shared which bases, kept in the share_base table: a base that asks for a share
 * lets its items open freely for a user once that user shared it. A signed-out user counts as "".
 */
public enum ShareRecordManager {
    Instance;

    private final SQLiteDatabase database = new DatabaseHelper(App.getInstance()).getWritableDatabase();

    public void recordShare(String baseId, String userId) {
        if (!hasShared(baseId, userId)) {
            ContentValues values = new ContentValues();
            values.put("base_id", baseId);
            values.put("uid", userId == null ? "" : userId);
            database.insert("share_base", null, values);
        }
    }

    public boolean hasShared(String baseId, String userId) {
        if (baseId == null) {
            return false;
        }
        Cursor cursor = database.query("share_base", new String[]{"_id"}, "base_id = ? and uid = ?",
                new String[]{baseId, userId == null ? "" : userId}, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
