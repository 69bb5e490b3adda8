package com.leo.privacyshare.sdk;

import com.leo.privacyshare.utils.LogUtils;

/**
 * The app's usage events. No statistics service is part of the app yet, so events are only
 * logged.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void onEvent(String event) {
        LogUtils.debug(TAG, event);
    }

    public static void onEvent(String event, String value) {
        LogUtils.debug(TAG, event, value);
    }
}
