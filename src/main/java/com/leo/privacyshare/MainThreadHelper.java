package com.leo.privacyshare;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main thread through one shared handler.
 */
public class MainThreadHelper {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /** Drops every runnable still waiting in the shared handler. */
    public static void removeCallbacks() {
        handler.removeCallbacksAndMessages(null);
    }
}
