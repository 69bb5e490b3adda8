/*
 * Creates, renames, deletes and lists the user's categories in classify_table as FileClassify
 * objects. Unlike the enum DAOs, this class only opens the database in openDatabase, so that
 * method must be called before any other one or database is still null. readClassify is the one
 * place that turns a cursor row into a FileClassify.
 */
package com.leo.privacyshare.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.leo.privacyshare.fileclassify.FileClassify;

import java.sql.SQLDataException;
import java.util.ArrayList;
import java.util.List;

public final class ClassifyDao {
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private String[] columns = {"_id", "_name", "_timestamp"};

    public ClassifyDao(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public void openDatabase() throws SQLDataException {
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Inserts and then reads the row back by its new id, so the returned object carries the id
     * SQLite assigned. Because _name is UNIQUE with ON CONFLICT REPLACE, inserting a name that
     * already exists replaces the old row with one that has a new id.
     */
    public FileClassify insertClassify(String className, long timestamp) {
        ContentValues cv = new ContentValues();
        cv.put("_name", className);
        cv.put("_timestamp", timestamp);
        long id = database.insert("classify_table", null, cv);
        Cursor cursor = database.query("classify_table", columns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        FileClassify fileClassify = readClassify(cursor);
        cursor.close();
        return fileClassify;
    }

    public void deleteClassify(long id) {
        database.delete("classify_table", "_id = " + id, null);
    }

    /**
     * Returns true when at least one row changed. If another row already has newName, the table's
     * UNIQUE(_name) REPLACE rule removes that other row so the rename can go through.
     */
    public boolean renameClassify(int id, String newName) {
        ContentValues cv = new ContentValues();
        cv.put("_name", newName);
        int affect = database.update("classify_table", cv, "_id = '" + id + "'", null);
        return affect > 0;
    }

    public List<FileClassify> getAllClassify() {
        List<FileClassify> fileClassifies = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Sorts by descending _id, so the newest category comes first. If an exception occurs,
            // the list keeps whatever rows were read before it.
            cursor = database.query("classify_table", columns, null, null, null, null, "_id desc");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                fileClassifies.add(readClassify(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return fileClassifies;
    }

    private static FileClassify readClassify(Cursor cursor) {
        // Only the name and the id are copied. The _timestamp column is part of the projection but
        // is not set on the object.
        FileClassify classify = new FileClassify(cursor.getString(cursor.getColumnIndex("_name")));
        classify.id = cursor.getInt(cursor.getColumnIndex("_id"));
        return classify;
    }
}
