package com.leo.privacyshare.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class StorageUtils {
    /** Preferences of the private gallery: one set of file paths per album (classify) name. */
    public static final String PRIVATE_ALBUMS = "private_albums";

    /**
     * The root of the shared storage, without a trailing "/".
     */
    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Puts a file saved in the private gallery into the album of that name; onImported, when
     * given, runs afterwards.
     */
    public static void importFile(String path, String classifyName, Context context, Runnable onImported) {
        SharedPreferences albums = context.getSharedPreferences(PRIVATE_ALBUMS, Context.MODE_PRIVATE);
        Set<String> paths = new HashSet<>(albums.getStringSet(classifyName, new HashSet<String>()));
        paths.add(path);
        albums.edit().putStringSet(classifyName, paths).apply();
        if (onImported != null) {
            onImported.run();
        }
    }
}
