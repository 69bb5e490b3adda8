package com.leo.privacyshare.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatter {

    /**
     * A date the server sends as "yyyy-MM-dd" (a birthday), in the user's locale; any other text
     * is shown as it is.
     */
    public static CharSequence format(String date) {
        if (date == null) {
            return null;
        }
        try {
            return DateFormat.getDateInstance(DateFormat.MEDIUM)
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
