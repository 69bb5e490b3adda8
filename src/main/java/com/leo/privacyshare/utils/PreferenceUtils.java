package com.leo.privacyshare.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.leo.privacyshare.App;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's plain key-value preferences.
 */
public class PreferenceUtils {

    private static SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static int getInt(String key) {
        return prefs().getInt(key, 0);
    }

    public static long getLong(String key) {
        return prefs().getLong(key, 0L);
    }

    /**
     * Null when nothing is stored. The set is a copy, so the caller may change it and put it back.
     */
    public static Set<String> getStringSet(String key) {
        Set<String> set = prefs().getStringSet(key, null);
        return set == null ? null : new HashSet<>(set);
    }

    public static void put(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void put(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void put(String key, Set<String> value) {
        prefs().edit().putStringSet(key, value).apply();
    }
}
