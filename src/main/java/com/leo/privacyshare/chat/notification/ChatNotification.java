package com.leo.privacyshare.chat.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.leo.privacyshare.App;
import com.leo.privacyshare.R;

import java.util.Map;

public abstract class ChatNotification {

    /** The channel the chat's notifications are posted on. */
    public static final String CHANNEL_ID = "chat";

    protected Notification notification;

    private int notificationId;

    public final void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public abstract void bindPayload(int notifyId, Map<String, String> payload);

    public abstract void build();

    /**
     * build must set notification before it is posted. The id set by setNotificationId is the id
     * passed to notify, so a later notification under the same id replaces the earlier one.
     */
    public void show() {
        build();
        post(notificationId, notification);
    }

    /** Posts the notification on the chat's channel, made first where the system has channels. */
    public static void post(int id, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    App.getInstance().getString(R.string.chat_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(id, notification);
    }
}
