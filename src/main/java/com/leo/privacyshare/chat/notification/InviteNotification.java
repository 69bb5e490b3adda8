/*
 * Builds an invite notification. bindPayload copies the sender, base and description strings from
 * a message payload and parses authPublic. show logs an analytics event, then has build make a
 * notification whose tap opens the home screen with either the chat screen (authPublic 0) or the
 * base detail screen (any other value) on top of it. bindPayload must run before show, because
 * build reads only the fields that bindPayload set.
 */
package com.leo.privacyshare.chat.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.leo.privacyshare.App;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.utils.MessageFormatter;

import java.util.Map;

import com.leo.privacyshare.R;

public final class InviteNotification extends ChatNotification {

    private String userName;
    private String userId;
    private String userAvatar;
    private String baseName;
    private String baseId;
    private String baseCode;
    private String desc;

    /**
     * A missing or empty key skips the parse and keeps the previous value; a non-numeric value
     * resets it to 0.
     */
    private int authPublic = 0;

    @Override
    public final void bindPayload(int notifyId, Map<String, String> payload) {
        setNotificationId(notifyId);
        userName = payload.get("userName");
        baseName = payload.get("baseName");
        baseCode = payload.get("baseCode");
        userId = payload.get("userId");
        userAvatar = payload.get("userAvatar");

        String authPublicResult = payload.get("authPublic");
        if (!TextUtils.isEmpty(authPublicResult))
            try {
                authPublic = Integer.parseInt(authPublicResult);
            } catch (Exception e) {
                authPublic = 0;
            }

        desc = payload.get("desc");
        baseId = payload.get("baseId");
    }

    @Override
    public final void build() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getInstance(), CHANNEL_ID);
        builder.setContentTitle(App.getInstance().getString(R.string.app_name));
        // desc is used as a format string with the user and base names as its arguments, as the
        // chat screen shows it; a missing desc gives no text, and one that does not fit is shown as
        // it is.
        builder.setContentText(MessageFormatter.format(desc, userName, baseName));
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_stat_notification);

        Intent homeIntent = new Intent(App.getInstance(), HomeActivity.class);
        // getActivities opens the last intent and puts HomeActivity beneath it, so pressing Back
        // from the opened screen returns to the home screen.
        Intent[] stackIntent = new Intent[2];
        stackIntent[0] = homeIntent;

        Intent intent;
        // Only 0 leads to the chat screen; any other parsed value, such as 1 or -1, opens the base
        // detail screen.
        if (authPublic == 0) {
            intent = new Intent(App.getInstance(), MessageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("extra_from", 6);
            intent.putExtra("extra_base_code", baseCode);
            intent.putExtra("extra_avatar", userAvatar);
            intent.putExtra("extra_nickname", userName);
            intent.putExtra("extra_uid", userId);
            intent.putExtra("extra_base_name", baseName);
            intent.putExtra("invite_desc", desc);
        } else {
            intent = new Intent(App.getInstance(), BaseDetailActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Only the id is set on the bean, which BaseDetailActivity receives serialized under
            // baseInfo, together with baseFrom 1.
            MyBaseBean baseInfo = new MyBaseBean();
            baseInfo.setId(baseId);
            Bundle bundle = new Bundle();
            bundle.putSerializable("baseInfo", baseInfo);
            intent.putExtras(bundle);
            intent.putExtra("baseFrom", 1);
        }
        stackIntent[1] = intent;

        // Request code 4 keeps this pending intent separate from the update notification's code 3.
        // FLAG_ONE_SHOT allows a single use; FLAG_UPDATE_CURRENT gives a later invite its own
        // details.
        builder.setContentIntent(PendingIntent.getActivities(App.getInstance(),
                4, stackIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // DEFAULT_ALL uses the system's default sound, vibration and lights for this notification.
        builder.setDefaults(Notification.DEFAULT_ALL);
        notification = builder.build();
    }

    @Override
    public final void show() {
        // The event is logged on every call, before posting.
        Analytics.onEvent("ap_show_reactive_msg");
        super.show();
    }
}
