package com.leo.privacyshare.utils;

import android.text.format.DateUtils;

public class TimeUtils {

    /**
     * A moment in milliseconds, told relative to now: "5 minutes ago", "yesterday", ...
     */
    public static CharSequence formatTime(long millis) {
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * A length in milliseconds as "MM:SS" or "H:MM:SS".
     */
    public static CharSequence formatDuration(long millis) {
        return DateUtils.formatElapsedTime(millis / 1000);
    }
}
