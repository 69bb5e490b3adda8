/*
 * Reads, updates and deletes rows of share_base_table by base id, on a writable database that the
 * single enum instance opens once and all calls share. No rows are added here, so update and
 * delete only touch bases stored elsewhere.
 */
package com.leo.privacyshare.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.leo.privacyshare.App;
import com.leo.privacyshare.base.MyBaseBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The bases kept on the device (share_base_table): each base's id, file count and the user's role.
 */
public enum LocalBaseDao {

    Instance;

    private static final String TABLE = "share_base_table";
    private static final String KEY_BASE_ID = "_base_id";
    private static final String KEY_FILE_COUNT = "_file_count";
    private static final String KEY_AUTH_ROLE = "_base_authrole";

    private SQLiteDatabase database;

    LocalBaseDao() {
        database = new DatabaseHelper(App.getInstance()).getWritableDatabase();
    }

    public List<MyBaseBean> queryAll() {
        List<MyBaseBean> bases = new ArrayList<>();
        // The projection fixes the column order that the reads below rely on: base id at 0, file
        // count at 1, role at 2. Changing one side without the other mixes up the values.
        Cursor cursor = database.query(TABLE, new String[]{KEY_BASE_ID, KEY_FILE_COUNT, KEY_AUTH_ROLE},
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                MyBaseBean base = new MyBaseBean();
                base.setId(cursor.getString(0));
                base.setShareBaseFileCount(cursor.getInt(1));
                base.setAuthRole(cursor.getInt(2));
                bases.add(base);
            }
        } finally {
            cursor.close();
        }
        // Returns an empty list, not null, when the table has no rows.
        return bases;
    }

    /**
     * Returns the number of rows changed: 0 when the base isn't kept here.
     */
    public int update(int fileCount, String baseId, int authRole) {
        ContentValues values = new ContentValues();
        values.put(KEY_FILE_COUNT, fileCount);
        values.put(KEY_AUTH_ROLE, authRole);
        // Both columns are overwritten together, so a caller that only wants a new file count must
        // still pass the current role.
        return database.update(TABLE, values, KEY_BASE_ID + " = ?", new String[]{baseId});
    }

    public int delete(String baseId) {
        // Returns the number of rows removed, which is 0 when no row has that base id.
        return database.delete(TABLE, KEY_BASE_ID + " = ?", new String[]{baseId});
    }
}
