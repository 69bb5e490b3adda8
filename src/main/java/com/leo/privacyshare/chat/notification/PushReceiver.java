package com.leo.privacyshare.chat.notification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.chat.message.MessageManager;
import com.leo.privacyshare.database.ChatHistoryStore;

import java.util.Map;

/**
 * Receives the app's pushes: a count of the user's messages ("count", "desc") becomes an
 * UpdateNotification, anything else an invite (kept for the chat screen too). A new push token is
 * registered with the server.
 */
public class PushReceiver extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> payload = message.getData();
        ChatNotification notification;
        // One notification per kind, under its tap intent's request code: a later push replaces
        // the earlier one, whose tap intent it takes over.
        int notifyId;
        if (payload.containsKey("count")) {
            notification = new UpdateNotification();
            notifyId = 3;
        } else {
            notification = new InviteNotification();
            notifyId = 4;
            ChatHistoryStore.Instance.addPresetReply(AccountManager.getInstance().getUserId(), payload);
        }
        notification.bindPayload(notifyId, payload);
        notification.show();
    }

    @Override
    public void onNewToken(String token) {
        MessageManager.Instance.registerToken(token);
    }
}
