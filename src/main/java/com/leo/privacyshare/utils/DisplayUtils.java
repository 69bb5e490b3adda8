package com.leo.privacyshare.utils;

import com.leo.privacyshare.App;

import java.util.Locale;

public class DisplayUtils {

    public static int getScreenWidth() {
        return App.getInstance().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * A count as shown on buttons and badges: 999 stays "999", 1234 gives "1.2K", 2500000 gives
     * "2.5M".
     */
    public static String formatCount(long count) {
        if (count < 1000) {
            return String.valueOf(count);
        } else if (count < 1000000) {
            return String.format(Locale.US, "%.1fK", count / 1000f);
        }
        return String.format(Locale.US, "%.1fM", count / 1000000f);
    }
}
