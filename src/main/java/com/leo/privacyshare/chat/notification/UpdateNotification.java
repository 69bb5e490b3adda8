/*
 * Builds an update notification. bindPayload reads a total count from the payload, works out how
 * many messages are already known from the stored read count plus the user's unread messages in
 * the local database, and formats desc with the difference. show posts the notification only when
 * the total exceeds the known count, and a tap opens the home screen on tab 1.
 */
package com.leo.privacyshare.chat.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.leo.privacyshare.App;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.database.MessageDao;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.HomeActivity;

import java.util.Map;

import com.leo.privacyshare.R;

public final class UpdateNotification extends ChatNotification {

    private int count;

    /**
     * The sum of the stored read count and the local unread count, where the unread part is 0 when
     * no user is signed in.
     */
    private int knownCount;

    private String desc;

    /**
     * count stays 0 when the key is missing, empty or not a number. desc is a format string taking
     * one integer; a missing desc or one that does not fit is kept as it is. That integer is count
     * minus read plus unread, e.g. count 12, read 5 and unread 4 give 3.
     */
    @Override
    public final void bindPayload(int notifyId, Map<String, String> payload) {
        setNotificationId(notifyId);

        String strCount = payload.get("count");
        if (!TextUtils.isEmpty(strCount))
            try {
                count = Integer.parseInt(strCount);
            } catch (Exception e) {
                e.printStackTrace();
            }

        String userId = AccountManager.getInstance().getUserId();
        knownCount = AppSettings.getInstance().getReadCount()
                + (userId == null ? 0 : MessageDao.INSTANCE.getUnreadCount(userId));
        desc = payload.get("desc");
        try {
            desc = String.format(desc, count - knownCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void build() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getInstance(), CHANNEL_ID);
        builder.setContentTitle(App.getInstance().getString(R.string.app_name));
        builder.setContentText(desc);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_stat_notification);

        Intent homeIntent = new Intent(App.getInstance(), HomeActivity.class);
        homeIntent.putExtra("choose_tab", 1);
        homeIntent.putExtra("extra_from", 1);
        // With CLEAR_TOP, an existing HomeActivity in the task is brought forward and the
        // activities above it are closed, instead of a new HomeActivity being stacked on top.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extras are the same on every build, so no update flag is needed; FLAG_ONE_SHOT lets
        // the intent be used once.
        builder.setContentIntent(PendingIntent.getActivity(App.getInstance(), 3, homeIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));

        builder.setDefaults(Notification.DEFAULT_ALL);
        notification = builder.build();
    }

    @Override
    public final void show() {
        // Equal counts, for example count 9 and knownCount 9, post nothing and log no event.
        if (knownCount < count) {
            Analytics.onEvent("ap_show_update_msg");
            super.show();
        }
    }
}
