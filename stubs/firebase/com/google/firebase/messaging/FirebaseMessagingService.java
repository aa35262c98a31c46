// Stand-in for Firebase Cloud Messaging's service base class, which can't be had here: the host
// part (tests, the start command) calls onNewToken and onMessageReceived as FCM would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }

    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}
}
