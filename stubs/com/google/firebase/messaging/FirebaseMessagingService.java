// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase.messaging): the service a push
// client hands pushed messages and new tokens to. There is no push server here, so only a test or a tool calls it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
