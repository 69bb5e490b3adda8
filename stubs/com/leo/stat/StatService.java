// Stand-in for the maker's statistics service (com.leo.stat.StatService): records nothing.
package com.leo.stat;

import android.content.Context;

import java.util.Map;

public final class StatService {
    public static void onExtraEvent(Context context, String category, String event, String label,
                                    Map<String, String> params) {
    }
}
