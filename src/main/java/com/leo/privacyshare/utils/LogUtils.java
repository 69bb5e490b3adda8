package com.leo.privacyshare.utils;

import android.util.Log;

public class LogUtils {

    public static void debug(String tag, String... msg) {
        Log.d(tag, String.join(" ", msg));
    }

    public static void info(String tag, String... msg) {
        Log.i(tag, String.join(" ", msg));
    }

    public static void error(String tag, String... msg) {
        Log.e(tag, String.join(" ", msg));
    }

    /** Same as {@link #error}, under the short name some callers use. */
    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    /** Same as {@link #debug}, under the name some callers use. */
    public static void log(String tag, String... msg) {
        debug(tag, msg);
    }
}
