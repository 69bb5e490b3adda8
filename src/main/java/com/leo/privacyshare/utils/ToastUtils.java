/*
 * Shows a short toast from a string resource through the application context.
 */
package com.leo.privacyshare.utils;

import android.widget.Toast;

import com.leo.privacyshare.App;

public class ToastUtils {

    public static void show(int resId) {
        Toast.makeText(App.getInstance(), resId, Toast.LENGTH_SHORT).show();
    }
}
