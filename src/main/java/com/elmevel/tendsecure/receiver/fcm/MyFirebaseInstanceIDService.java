/*
 * Reacts to a refreshed Firebase instance token by saving it and registering it with the
 * push-notification SDK, falling back to the last saved token when the fetch gives nothing.
 */
package com.elmevel.tendsecure.receiver.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.renriza.mobilesdk.NotificationManager;
import com.elmevel.tendsecure.util.SharedPrefsHelper;

import java.io.IOException;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = null;
        try {
            // An IOException leaves refreshedToken null, which sendRegistrationToServer treats
            // like an empty token.
            refreshedToken = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID","");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Logs only whether a token arrived, so the token value never reaches the log.
        Log.d(TAG, "Refreshed token received: " + (refreshedToken != null));

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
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
