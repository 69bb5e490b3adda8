/*
 * Stores pairs of a user id and an ask code in ask_code_table and checks whether a given pair was
 * stored. The enum constant holds a single writable database, opened when the constant is first
 * used, and both methods work on it directly.
 */
package com.leo.privacyshare.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.leo.privacyshare.App;

public enum AskCodeDao {

    Instance;

    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private String[] columns = {"ask_code_id", "ask_code_uid", "ask_code"};

    private static final String KEY_USER_ID = "ask_code_uid";
    private static final String KEY_ASK_CODE = "ask_code";

    /**
     * Runs once, the first time Instance is used, so App.getInstance() must already return a
     * usable context at that point.
     */
    AskCodeDao() {
        dbHelper = new DatabaseHelper(App.getInstance());
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
    }

    public long addAskCode(String uid,String code) {
        ContentValues values = new ContentValues();
        values.put(KEY_USER_ID, uid);
        values.put(KEY_ASK_CODE, code);
        // Returns the new row id, or -1 when the insert fails, as SQLiteDatabase.insert does. The
        // table has no UNIQUE constraint, so adding the same uid and code twice stores two rows.
        return database.insert("ask_code_table", null, values);
    }

    public boolean hasAskCode(String uid,String code) {
        Cursor cursor;
        boolean has = false;
        // Both values are bound as arguments, so the code may hold any characters. One matching
        // row or several duplicates give the same true result.
        cursor = database.query("ask_code_table", columns, KEY_ASK_CODE + " = ? and " + KEY_USER_ID + " = ? ", new String[]{code, uid}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            has = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return has;
    }
}
