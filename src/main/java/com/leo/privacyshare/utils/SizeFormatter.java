package com.leo.privacyshare.utils;

import android.text.format.Formatter;

import com.leo.privacyshare.App;

public class SizeFormatter {

    /**
     * A size in bytes as "1.2 MB" and the like.
     */
    public static CharSequence format(long bytes) {
        return Formatter.formatFileSize(App.getInstance(), bytes);
    }
}
