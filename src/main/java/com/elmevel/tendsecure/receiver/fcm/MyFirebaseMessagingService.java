/*
 * Turns each incoming Firebase data message into either a system notification or an in-app toast,
 * depending on whether the app is in the foreground. In the background it builds a notification
 * that reopens the splash screen with the device alias and event id as extras. In the foreground
 * it hands the payload to a main-thread Handler, which plays the notification sound and shows a
 * custom toast. Two message types draw notification ids from a static counter; all others share
 * one id.
 */
package com.elmevel.tendsecure.receiver.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renriza.mobilesdk.LogUtils;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.SplashActivity;
import com.elmevel.tendsecure.application.ApplicationCallBackHandler;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * Created with the service, so it binds to the looper of the thread constructing the service,
     * which for an Android service is the main thread.
     */
    private final FCMToastHandler mToastHandler = new FCMToastHandler(this);
    private static final int NOTIFICATION_ID_DEFAULT = 0;
    private static final int NOTIFICATION_ID_UNIQUE = 100;
    /**
     * Static, so ids keep rising across messages and service instances; it starts at 100, clear of
     * the shared default id 0.
     */
    private static int nextNotificationIdUnique = NOTIFICATION_ID_UNIQUE;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Map<String, String> data = remoteMessage.getData();

        String payload = "";
        String deviceAlias = "";
        String eventId = "";
        String messageType = "";

        // When the map is null, no notification or toast is made and the log line shows the empty
        // defaults.
        if(data != null)
        {
            payload = data.get("payload");
            deviceAlias = data.get("key1");
            eventId = data.get("key2");
            messageType = data.get("messagetype");

            createNotification(messageType, payload, deviceAlias, eventId);
        }

        LogUtils.println(TAG, " FCM => "+payload +" DeviceAlias=>"+deviceAlias+", eventId=>" + eventId +", messageType=>"+messageType);
    }

    private void createNotification(String messageType, String payload, String deviceAlias, String eventId) {

        // A system notification is posted only when the app is not in the foreground; otherwise
        // the payload goes to the toast handler.
        if (!ApplicationCallBackHandler.get().isForeground()) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.putExtra("deviceAlias", deviceAlias);
            // The events flag and event id are added only for a non-empty event id, so for other
            // messages the splash screen receives just the device alias.
            if (eventId != null && !eventId.isEmpty()) {
                intent.putExtra("events", true);
                intent.putExtra("eventId", eventId);
            }
            // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK
            // drops any activities already in that task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            int notificationId = NOTIFICATION_ID_DEFAULT;

            // Face detection and camera shutdown notifications each get their own id so they don't replace each other
            if (messageType != null) {
                switch(messageType){
                    case "FACE_DETECTION":
                    case "CAM_SHUTDOWN":

                        // Example: a FACE_DETECTION message gets id 100 and a following
                        // CAM_SHUTDOWN gets 101, while any other type keeps id 0 and replaces the
                        // id-0 notification still showing.
                        notificationId = nextNotificationIdUnique;
                        nextNotificationIdUnique++;
                        break;
                    default:
                        break;
                }
            }

            // The notification id is the request code, so each separately shown notification keeps
            // its own PendingIntent and extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The builder's channel id matches the channel registered below; on Android O and
            // later a notification on an unregistered channel is not shown.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "MotionNotification")
                    .setSmallIcon(R.drawable.ic_tend_logo)
                    .setContentTitle("Tend")
                    .setContentText(payload)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(payload))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Registering the same channel id on every message does not reset an importance the
            // user has changed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("MotionNotification",
                        getString(R.string.default_notification_channel_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // Reusing an id replaces the visible notification with that id rather than adding
            // another.
            notificationManager.notify(notificationId, notificationBuilder.build());
        } else {
            Message message = new Message();
            message.obj = payload;
            mToastHandler.sendMessage(message);
        }
    }

    /**
     * Plays the default notification sound once through a MediaPlayer, and skips it when the
     * notification stream volume is 0, so a muted device stays silent.
     */
    public void playNotificationSound(Context context) {
        AudioManager audioManager = ((AudioManager) context.getSystemService(AUDIO_SERVICE));
        if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (soundUri != null) {
                // create returns null when the sound cannot be prepared, and playback is then
                // skipped.
                MediaPlayer soundPlayer = MediaPlayer.create(context, soundUri);
                if(soundPlayer != null) {
                    // Releasing on completion frees the player, since no other reference to it is
                    // kept after start.
                    soundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    soundPlayer.start();
                }
            }
        }
    }

    // We need separate handler for posting messages to the main thread, because we're not calling
    // from UI thread and can't call Toast from different Thread.
    private static class FCMToastHandler extends Handler
    {
        /**
         * Weak, so a pending message does not keep a destroyed service alive; handleMessage drops
         * the message once the service has been collected.
         */
        WeakReference<MyFirebaseMessagingService> mFCMReceiver;

        FCMToastHandler(MyFirebaseMessagingService fcmReceiver) { mFCMReceiver = new WeakReference<>(fcmReceiver); }

        @Override
        public void handleMessage(Message msg)
        {
            MyFirebaseMessagingService fcmReceiver = mFCMReceiver.get();
            if (fcmReceiver == null) {
                return;
            }

            // 0. PLAY NOTIFICATION SOUND
            fcmReceiver.playNotificationSound(fcmReceiver);

            // Prepare textual response
            LayoutInflater mInflater = (LayoutInflater) fcmReceiver.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mNotification = mInflater.inflate(R.layout.view_push_notification,null);
            TextView tv2 = mNotification.findViewById(R.id.Toast2TextView);

            // 1. PREPARE NOTIFICATION TOAST
            Toast toast = new Toast(fcmReceiver.getApplicationContext());

            // The cast holds because createNotification only puts the String payload, possibly
            // null, into msg.obj.
            tv2.setText((String)msg.obj);

            // 3. MODIFY DEFAULT STYLES
            toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.TOP, 0,0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(mNotification);

            // show toast to notify in case if app in foreground
            toast.show();
        }
    }
}
