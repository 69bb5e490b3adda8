package com.leo.privacyshare.utils;

import android.app.Notification;
import android.graphics.BitmapFactory;

import com.leo.privacyshare.App;

public class NotificationUtils {

    /**
     * Gives a built notification its large icon, a bitmap resource.
     */
    public static void applyIcon(Notification notification, int largeIconRes) {
        notification.largeIcon = BitmapFactory.decodeResource(App.getInstance().getResources(), largeIconRes);
    }
}
