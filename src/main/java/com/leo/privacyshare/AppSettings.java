package com.leo.privacyshare;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its shared preferences.
 */
public class AppSettings {
    private static AppSettings instance;
    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings(App.getInstance());
        }
        return instance;
    }

    public void onDatabaseCreated() {
        prefs.edit().putBoolean("database_created", true).apply();
    }

    /** The country of the square, as the user or the server last set it; null before. */
    public String getCountry() {
        return prefs.getString("country", null);
    }

    public void setCountry(String country) {
        prefs.edit().putString("country", country).apply();
    }

    /** The version code the like/invite counters were counted under; 0 before the first. */
    public int getVersionCode() {
        return prefs.getInt("version_code", 0);
    }

    public void setVersionCode(int versionCode) {
        prefs.edit().putInt("version_code", versionCode).apply();
    }

    public int getLikeCount() {
        return prefs.getInt("like_count", 0);
    }

    public void setLikeCount(int count) {
        prefs.edit().putInt("like_count", count).apply();
    }

    public int getInviteCount() {
        return prefs.getInt("invite_count", 0);
    }

    public void setInviteCount(int count) {
        prefs.edit().putInt("invite_count", count).apply();
    }

    /** True once the user answered the rating prompt, which then never shows again. */
    public boolean isRated() {
        return prefs.getBoolean("rated", false);
    }

    public void setRated(boolean rated) {
        prefs.edit().putBoolean("rated", rated).apply();
    }

    public int getReadCount() {
        return prefs.getInt("read_count", 0);
    }

    public void setSharedBaseFileCount(int count) {
        prefs.edit().putInt("shared_base_file_count", count).apply();
    }

    public void setMyBaseFileCount(int count) {
        prefs.edit().putInt("my_base_file_count", count).apply();
    }
}
