/*
 * Defines the schema of upload.db and brings older copies of it up to date. Each DAO here builds
 * its own helper on this same file name. SQLiteOpenHelper calls onCreate for a database that does
 * not exist yet and onUpgrade when the stored version is lower than 10. onCreate builds every
 * table in its current shape, while onUpgrade runs a chain of version checks that take each older
 * schema to that same shape. A new table or column therefore has to be added in both methods, and
 * the version number has to be raised.
 */
package com.leo.privacyshare.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.leo.privacyshare.AppSettings;

public final class DatabaseHelper extends SQLiteOpenHelper {
    private final static String DB_NAME = "upload.db";

    public DatabaseHelper(Context context) {
        // Version 10 is the schema that onCreate produces. Raising this number is what makes
        // onUpgrade run on existing installs.
        super(context, DB_NAME, null, 10);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // UNIQUE(_path,_modify_date) with ON CONFLICT REPLACE means that inserting the same path
        // and modification date again overwrites the earlier row instead of failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS video_duration_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, _path TEXT NOT NULL, _modify_date INTEGER, _duration_time INTEGER, _duration_string TEXT NOT NULL, UNIQUE(_path,_modify_date) ON CONFLICT REPLACE);");
        createClassifyTable(db);
        db.execSQL("CREATE TABLE IF NOT EXISTS share_base_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, _base_id TEXT NOT NULL, _file_count INTEGER, _base_authrole INTEGER , join_uid TEXT ,UNIQUE(_id) ON CONFLICT REPLACE);");
        db.execSQL("CREATE TABLE IF NOT EXISTS upload_cache_table(_id TEXT PRIMARY KEY, upload_asset_path TEXT NOT NULL, upload_base_id TEXT NOT NULL, upload_desc TEXT , upload_is_fail INTEGER, upload_is_from_local INTEGER, upload_asset_type INTEGER,upload_video_length INTEGER, UNIQUE(_id) ON CONFLICT REPLACE);");
        db.execSQL("CREATE TABLE IF NOT EXISTS message_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, message_type INTEGER NOT NULL, read_status INTEGER NOT NULL, is_owner INTEGER ,user_id TEXT NOT NULL, user_img TEXT NOT NULL, nick_name TEXT NOT NULL, thumbnail TEXT NOT NULL, message_asset_type INTEGER NOT NULL, time INTEGER NOT NULL, file_id TEXT NOT NULL, my_uid TEXT NOT NULL, base_id TEXT NOT NULL,base_name TEXT NOT NULL,report_content TEXT ,UNIQUE(_id) ON CONFLICT REPLACE);");
        db.execSQL("CREATE TABLE IF NOT EXISTS share_base(_id INTEGER PRIMARY KEY AUTOINCREMENT, base_id TEXT NOT NULL, uid TEXT NOT NULL, UNIQUE(_id) ON CONFLICT REPLACE);");
        db.execSQL("CREATE TABLE IF NOT EXISTS recommend_chat_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, my_uid TEXT NOT NULL, other_id TEXT NOT NULL, avatar TEXT , nickname TEXT , last_message TEXT NOT NULL , last_time INTEGER NOT NULL ,unread_msg_count INTEGER );");
        db.execSQL("CREATE TABLE IF NOT EXISTS recommend_message_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, my_uid TEXT NOT NULL, other_id TEXT NOT NULL, avatar TEXT , nickname TEXT , base_name TEXT NOT NULL, base_code TEXT NOT NULL, text TEXT NOT NULL, base_type INTEGER ,createtime INTEGER NOT NULL );");
        db.execSQL("CREATE TABLE IF NOT EXISTS ask_code_table(ask_code_id INTEGER PRIMARY KEY AUTOINCREMENT, ask_code_uid TEXT NOT NULL, ask_code TEXT NOT NULL );");
        // Reached only from onCreate, after every table exists. Upgrades never call it.
        AppSettings.getInstance().onDatabaseCreated();
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The checks are separate ifs, not else-ifs, so an install runs every step for its own
        // version and all later ones, in order. For example, oldVersion 4 runs the <=4, >3&&<=5,
        // <=8 and <=9 blocks.
        if (oldVersion == 1) {
            createClassifyTable(db);
        }

        if (oldVersion < 3) {
            db.execSQL("CREATE TABLE IF NOT EXISTS video_duration_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, _path TEXT NOT NULL, _modify_date INTEGER, _duration_time INTEGER, _duration_string TEXT NOT NULL, UNIQUE(_path,_modify_date) ON CONFLICT REPLACE);");
        }
        // Up to version 3, this step also removes upload_table and any category named Now Sharing.
        // The DROP has no IF EXISTS, so the upgrade relies on upload_table being present in those
        // versions.
        if (oldVersion <= 3) {
            db.execSQL("CREATE TABLE IF NOT EXISTS share_base_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, _base_id TEXT NOT NULL, _file_count INTEGER, _base_authrole INTEGER , join_uid TEXT ,UNIQUE(_id) ON CONFLICT REPLACE);");
            db.execSQL("CREATE TABLE IF NOT EXISTS upload_cache_table(_id TEXT PRIMARY KEY, upload_asset_path TEXT NOT NULL, upload_base_id TEXT NOT NULL, upload_desc TEXT , upload_is_fail INTEGER, upload_is_from_local INTEGER, upload_asset_type INTEGER,upload_video_length INTEGER, UNIQUE(_id) ON CONFLICT REPLACE);");
            db.execSQL("DROP TABLE upload_table;");
            db.execSQL("DELETE FROM classify_table WHERE _name = 'Now Sharing'");
        }
        if (oldVersion <= 4) {
            // For versions up to 4, the table is created here with is_owner and report_content
            // already in place. That is why the two ALTER steps for message_table only run for
            // versions above 4.
            db.execSQL("CREATE TABLE IF NOT EXISTS message_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, message_type INTEGER NOT NULL, read_status INTEGER NOT NULL, is_owner INTEGER ,user_id TEXT NOT NULL, user_img TEXT NOT NULL, nick_name TEXT NOT NULL, thumbnail TEXT NOT NULL, message_asset_type INTEGER NOT NULL, time INTEGER NOT NULL, file_id TEXT NOT NULL, my_uid TEXT NOT NULL, base_id TEXT NOT NULL,base_name TEXT NOT NULL,report_content TEXT ,UNIQUE(_id) ON CONFLICT REPLACE);");
        }
        // Versions up to 3 create upload_cache_table with upload_video_length already present, so
        // the column is only added to copies from versions 4 and 5.
        if (oldVersion > 3 && oldVersion <= 5) {
            db.execSQL("ALTER TABLE upload_cache_table ADD COLUMN upload_video_length INTEGER");
        }
        if (oldVersion > 4 && oldVersion <= 6) {
            db.execSQL("ALTER TABLE message_table ADD COLUMN is_owner INTEGER");
        }
        if (oldVersion > 4 && oldVersion <= 7) {
            db.execSQL("ALTER TABLE message_table ADD COLUMN report_content TEXT");
        }
        if (oldVersion <= 8) {
            db.execSQL("CREATE TABLE IF NOT EXISTS share_base(_id INTEGER PRIMARY KEY AUTOINCREMENT, base_id TEXT NOT NULL, uid TEXT NOT NULL, UNIQUE(_id) ON CONFLICT REPLACE);");
            db.execSQL("CREATE TABLE IF NOT EXISTS recommend_chat_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, my_uid TEXT NOT NULL, other_id TEXT NOT NULL, avatar TEXT , nickname TEXT , last_message TEXT NOT NULL , last_time INTEGER NOT NULL ,unread_msg_count INTEGER );");
            db.execSQL("CREATE TABLE IF NOT EXISTS recommend_message_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, my_uid TEXT NOT NULL, other_id TEXT NOT NULL, avatar TEXT , nickname TEXT , base_name TEXT NOT NULL, base_code TEXT NOT NULL, text TEXT NOT NULL, base_type INTEGER ,createtime INTEGER NOT NULL );");
        }
        // Only version 9 lacks base_type. Copies at version 8 or below get recommend_message_table
        // from the create step above, which already includes the column.
        if (oldVersion == 9) {
            db.execSQL("ALTER TABLE recommend_message_table ADD COLUMN base_type INTEGER");
        }
        if (oldVersion <= 9) {
            db.execSQL("CREATE TABLE IF NOT EXISTS ask_code_table(ask_code_id INTEGER PRIMARY KEY AUTOINCREMENT, ask_code_uid TEXT NOT NULL, ask_code TEXT NOT NULL );");
        }
    }

    /**
     * Called by onCreate and by the version-1 upgrade. Each call also inserts a Private Album row
     * stamped with the current time. Because of the UNIQUE(_name) REPLACE rule, a repeated call
     * swaps that row for a fresh one instead of adding a duplicate.
     */
    private static void createClassifyTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS classify_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, _name TEXT NOT NULL, _timestamp INTEGER, UNIQUE(_name) ON CONFLICT REPLACE);");
        db.execSQL("INSERT INTO classify_table (_name, _timestamp) VALUES ('Private Album', '" + System.currentTimeMillis() + "');");
    }
}
