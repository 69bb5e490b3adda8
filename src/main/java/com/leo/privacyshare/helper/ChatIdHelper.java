package com.leo.privacyshare.helper;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.chat.model.RecentChatModel;
import com.leo.privacyshare.chat.notification.ChatNotification;

/**
 * The id of a chat between two users, and the notification of a chat's unread messages.
 */
public class ChatIdHelper {

    /** The same id whichever of the two users asks: the smaller user id first. */
    public static String buildChatId(String userId, String otherUid) {
        return userId.compareTo(otherUid) < 0 ? userId + "_" + otherUid : otherUid + "_" + userId;
    }

    /** Tells of a recent chat's unread messages; a tap opens that chat. */
    public static void notifyRecentChat(RecentChatModel chat) {
        if (chat.getCounter() <= 0) {
            return;
        }
        App app = App.getInstance();
        Intent intent = new Intent(app, MessageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_from", 1);
        intent.putExtra("extra_chat", chat);
        int id = chat.getGroupId().hashCode();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, ChatNotification.CHANNEL_ID)
                .setContentTitle(chat.getSenderName())
                .setContentText(app.getResources().getQuantityString(R.plurals.chat_unread, chat.getCounter(), chat.getCounter()))
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(app, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        ChatNotification.post(id, builder.build());
    }
}
