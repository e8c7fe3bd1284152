// Stand-in for Firebase Cloud Messaging's service (see FirebaseMessaging.java). The push server
// can't reach this machine: a data message is delivered by starting the service and calling
// onMessageReceived, as the service would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
