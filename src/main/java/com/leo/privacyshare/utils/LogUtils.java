package com.leo.privacyshare.utils;

import android.util.Log;

public class LogUtils {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void log(String tag, String... msg) {
        Log.d(tag, String.join(" ", msg));
    }
}
