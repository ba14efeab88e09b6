/*
 * Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging; the served
 * releases need the AndroidX tree and a configured Firebase project). A push arrives as an Intent
 * with the MESSAGING_EVENT action whose extras are the message's data; it is handed to
 * onMessageReceived as the real service does.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
