/*
 * Plays a camera's live audio through a single enum instance that also serves as the SDK's audio
 * connection listener. startAudio picks a connection type, registers for EventBus events and opens
 * the connection. Each received chunk goes to an AudioPlayer, and also to the video recorder while
 * recording. Chunks are kept off the speaker during talkback and for 500 ms after it. The first
 * data logs an analytics event, and going to the background stops everything. A receive timeout
 * resets rating counters and, in the foreground, restarts the stream. The shared fields are reset
 * together by stopAudio.
 */
package com.elmevel.tendsecure.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.renriza.im.MediaConnectionManager;
import com.renriza.mobilesdk.AudioConnectionManager;
import com.renriza.mobilesdk.AudioPlayer;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.VideoRecorder;
import com.elmevel.tendsecure.application.ApplicationCallBackHandler;
import com.elmevel.tendsecure.events.AppInBackgroundEvent;
import com.elmevel.tendsecure.events.cam_controls.CCTalkBackEvent;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public enum  AppAudioPlayer implements AudioConnectionManager.AudioConnectionListener {

    SHARED_INSTANCE;

    private static final String TAG = AppAudioPlayer.class.getSimpleName();

    /**
     * Static while the other state is per instance; with one enum constant, both hold a single
     * value. It turns true only after a start that did not throw, and false again in stopAudio.
     */
    private static boolean isAudioOn = false;

    public static boolean isPlayingAudio() {
        return isAudioOn;
    }

    /**
     * Set on each start and nulled by stopAudio, which runs its cleanup only while this is
     * non-null.
     */
    private AudioConnectionManager mAudioConnectionManager = null;
    private Device mDevice;
    private Context mContext;
    /**
     * Created on the first chunk and rebuilt whenever a chunk's 8 kHz flag differs from the
     * current player's.
     */
    private AudioPlayer mAudioPlayer;

    @Subscribe
    public void onEvent(final AppInBackgroundEvent appInBackgroundEvent) {
        // Going to the background ends the stream, and startAudio must be called again to resume.
        stopAudio();
    }

    /** Clears the talkback flag after a short delay once talkback ends, so received audio
     * stays muted for that delay.
     */
    private Handler handlerUpdateTalkbackFlag = null;
    /**
     * While true, received chunks are still recorded but not played.
     */
    private boolean isTalkBackRecord;

    @Subscribe
    public void onEvent(final CCTalkBackEvent ccTalkBackEvent) {
        if (ccTalkBackEvent.isTalkback()) {
            // Muting starts at once; only the unmute is delayed.
            isTalkBackRecord = true;
        } else {
            // The handler is created once, on the first end-of-talkback event, and stays bound to
            // the looper chosen then for all later posts.
            if(handlerUpdateTalkbackFlag == null){
                // the calling thread may have no looper; the handler then uses the main looper
                if(Looper.myLooper() == null) {
                    handlerUpdateTalkbackFlag = new Handler(Looper.getMainLooper());
                } else {
                    handlerUpdateTalkbackFlag = new Handler();
                }
            }
            // A talkback that ends at time t unmutes playback at about t + 500 ms, on the
            // handler's looper.
            handlerUpdateTalkbackFlag.postDelayed(new Runnable() {
                public void run() {
                    isTalkBackRecord = false;
                }
            }, 500);
        }
    }

    public void startAudio(String IMEI, Context context) {
        if (context == null) {
            return;
        }
        // Any exception from reading preferences or starting is swallowed, so a failed start
        // leaves the player silent and the caller unaware.
        try {
            MediaConnectionManager.MediaConnType mediaConnectionType = MediaConnectionManager.MediaConnType.AUTO;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The stored type is used only in advanced mode: 1 gives SERVER_RELAY, 2 gives P2P_TCP
            // and 3 gives RTP. A value of 0 or any other value keeps AUTO, as does having advanced
            // mode off.
            boolean isAdvanceMode = sharedPreferences.getBoolean("advanced_mode", false);
            if (isAdvanceMode) {
                int connectType = sharedPreferences.getInt("media_connection_type", 0);
                switch (connectType) {
                    case 1:
                        mediaConnectionType = MediaConnectionManager.MediaConnType.SERVER_RELAY;
                        break;
                    case 2:
                        mediaConnectionType = MediaConnectionManager.MediaConnType.P2P_TCP;
                        break;
                    case 3:
                        mediaConnectionType = MediaConnectionManager.MediaConnType.RTP;
                        break;
                }
            }

            startAudio(IMEI, context, mediaConnectionType);
        } catch (Exception ignored) {

        }
    }

    public void startAudio(String IMEI, Context context, MediaConnectionManager.MediaConnType mediaConnectionType) {
        // EventBus throws if the same subscriber registers twice, so registration happens only on
        // the first start and is kept afterwards.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        mContext = context;
        // mContext and mDevice are set even if starting the connection below fails.
        mDevice = DevicesManager.getInstance().getDeviceByAlias(IMEI);
        try {
            mAudioConnectionManager = new AudioConnectionManager();
            mAudioConnectionManager.startAudio(mDevice, mediaConnectionType, this);
            // Reached only when startAudio did not throw; onAudioDataReceived plays nothing until
            // this flag is true.
            isAudioOn = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopAudio() {
        // All cleanup depends on a connection manager existing, so a second call does nothing.
        if (mAudioConnectionManager != null) {
            mAudioConnectionManager.stopAudio();
            mAudioConnectionManager = null;
            mDevice = null;
            mContext = null;
            isAudioOn = false;
            // Clearing the flag lets the next session play sound at once, though a delayed clear
            // from the handler may still be pending.
            isTalkBackRecord = false;
            if (mAudioPlayer != null) {
                mAudioPlayer.stop();
            }
            mAudioPlayer = null;
        }
    }

    private void logAudioStarted() {
        // The event is logged even when mDevice or the manager is null, with an empty JSON object
        // in that case.
        JSONObject jsonObject = new JSONObject();

        try {
            if (mDevice != null && mAudioConnectionManager != null) {
                String cameraModel = Keys.amplitudeDefaultText;
                String cameraName = mDevice.getDeviceAlias();
                String cameraWifi = Keys.amplitudeDefaultText;
                String cameraOwner = Keys.amplitudeCameraOwnerSelf;
                String mediaSessionType = null;
                String mediaConnectionType = null;
                boolean cameraOnline = false;

                if (mDevice.getHardware() != null) {
                    cameraModel = mDevice.getHardware().getModel();
                }
                if (mDevice.getStatus() != null) {
                    cameraOnline = mDevice.getStatus().isOnline();
                }
                // The Wi-Fi percent takes the ethernet strength as text and keeps the default text
                // if any link in that chain is null.
                if (mDevice.getNetwork() != null && mDevice.getNetwork().getEthernet() != null &&
                        mDevice.getNetwork().getEthernet().getStrength() != null) {
                    cameraWifi = mDevice.getNetwork().getEthernet().getStrength() + "";
                }
                // The default owner text means the user's own camera; for another user's camera it
                // becomes the friend text, replaced by the owner's username when ownership data
                // exists.
                if (!mDevice.isMyDevice()) {
                    cameraOwner = Keys.amplitudeCameraOwnerFriend;
                    if (mDevice.getDeviceOwnership() != null) {
                        cameraOwner = mDevice.getDeviceOwnership().getOwnerUsername();
                    }
                }

                int connectionType = mAudioConnectionManager.getConnection();
                // 0: server relay, 2: P2P over TCP, 8 and 9: RTP
                switch (connectionType) {
                    case 0:
                        mediaSessionType = Keys.amplitudeMediaSessionTypeServer;
                        mediaConnectionType = Keys.amplitudeMediaConnectionTypeTCP;
                        break;
                    case 2:
                        mediaSessionType = Keys.amplitudeMediaSessionTypeP2P;
                        mediaConnectionType = Keys.amplitudeMediaConnectionTypeTCP;
                        break;
                    case 8:
                    case 9:
                        mediaSessionType = Keys.amplitudeMediaSessionTypeP2P;
                        mediaConnectionType = Keys.amplitudeMediaConnectionTypeRTP;
                        break;
                }

                // putOpt skips null values, so for a connection type outside the switch, the
                // session type and connection type keys are left out.
                jsonObject.putOpt(Keys.amplitudeCameraNameKey, cameraName);
                jsonObject.putOpt(Keys.amplitudeMediaTypeKey, Keys.amplitudeMediaAudio);
                jsonObject.putOpt(Keys.amplitudeMediaConnectionSessionTypeKey, mediaSessionType);
                jsonObject.putOpt(Keys.amplitudeMediaConnectionTypeKey, mediaConnectionType);
                jsonObject.putOpt(Keys.amplitudeMediaConnectionStausKey, Keys.amplitudeResultSuccess);

                jsonObject.putOpt(Keys.amplitudeCameraModelKey, cameraModel);
                jsonObject.putOpt(Keys.amplitudeCameraOnlineKey, cameraOnline);
                jsonObject.putOpt(Keys.amplitudeCameraWifiPercentKey, cameraWifi);
                jsonObject.putOpt(Keys.amplitudeCameraOwnerKey, cameraOwner);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException stops adding fields, but the event is still logged with whatever fields
        // were added before it.
        TendAmplitude.logEvent(Keys.amplitudeMediaConnection, jsonObject);
        LogUtils.println("----- logVideoStarted");
    }

    @Override
    public void onFirstAudioDataReceived() {
        // Analytics are sent when data first arrives; the connect and connect-failed callbacks do
        // nothing.
        logAudioStarted();
    }

    @Override
    public void onAudioConnected() {

    }

    @Override
    public void onAudioDataReceived(short[] pcm, byte[] chunk, int chunkSize, boolean is8k) {
        // Chunks arriving after stopAudio, or before a start has succeeded, are dropped.
        if (!isAudioOn) {
            return;
        }

        try {
            if (mAudioPlayer == null) {
                mAudioPlayer = new AudioPlayer(is8k);
            } else if (mAudioPlayer.is8K() != is8k) {
                mAudioPlayer.stop();
                mAudioPlayer = new AudioPlayer(is8k);
            }

            // The raw chunk goes to the recorder even during talkback, so recordings keep the
            // camera's audio while the speaker is muted.
            if (TendVideoPlayerUtil.SHARED_INSTANCE.isRecording()) {
                VideoRecorder videoRecorder = TendVideoPlayerUtil.SHARED_INSTANCE.getVideoRecorder();
                if (videoRecorder != null) {
                    videoRecorder.writeAudio(chunk, 0, chunkSize);
                }
            }

            if (!isTalkBackRecord) {
                mAudioPlayer.write(pcm, chunk, chunkSize);
            }

        } catch (Exception e) {
            // A failing chunk is printed and skipped; the next chunk is tried again normally.
            e.printStackTrace();
        }
    }

    @Override
    public void onAudioConnectFailed() {

    }

    @Override
    public void onDataReceiveTimedOut(long l) {
        // mContext is null after stopAudio, so a timeout for a stopped session changes nothing.
        Context cxt = null;
        if (mContext != null) {
            cxt = mContext.getApplicationContext();
        }
        if (cxt == null) {
            return;
        }
        // The timeout counts against streaming: the successful-stream count and the last duration
        // are reset to zero.
        AppRatingTracker.getInstance(cxt).resetSuccessfulStreamingCount();
        AppRatingTracker.getInstance(cxt).setLastStreamingDuration(0);
        if (ApplicationCallBackHandler.get().isForeground()) {
            // The device is saved first because stopAudio nulls mDevice. The restart goes through
            // the preference-reading overload, so the connection type is chosen again. In the
            // background, the session is left as it is.
            Device device = mDevice;
            stopAudio();
            startAudio(device.getDeviceAlias(), cxt);
        }
    }

}
