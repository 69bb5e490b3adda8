package com.leo.privacyshare.chat.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.leo.privacyshare.App;

import java.util.Map;

public abstract class ChatNotification {

    protected Notification notification;

    private int notificationId;

    public final void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public abstract void bindPayload(int i, Map<String, String> map);

    public abstract void build();

    /**
     * build must set notification before it is posted. The notification's hash code is the id
     * passed to notify.
     */
    public void show() {
        build();
        NotificationManager notificationManager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notification.hashCode(), notification);
    }
}
