package com.elmevel.tendsecure.receiver.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.renriza.mobilesdk.NotificationManager;
import com.elmevel.tendsecure.util.SharedPrefsHelper;

/**
 * Runs on the IntentService worker thread, which keeps the blocking getToken call off the main
 * thread.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
        try {
            // Any exception here skips registration entirely, unlike the refresh path, which still
            // registers the saved token.
            String token = instanceID.getToken("YOUR_FCM_SENDER_ID","FCM");
            Log.d(TAG, "FCM Registration Token received: " + (token != null));
            sendRegistrationToServer(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendRegistrationToServer(String token) {
        // A null or empty token reuses the saved one. Only a non-empty token is saved.
        if (token == null || token.isEmpty()) {
            token = SharedPrefsHelper.getFCMToken(this);
        }
        else {
            SharedPrefsHelper.saveFCMToken(this, token);
        }
        // Register the FCM token with RenrizaSDK (this will be used for sending push notifications)
        NotificationManager.registerPushNotificationToken(token, this);
    }
}
