/*
 * Plays one camera at a time and routes its frames to the screen, to snapshots, to a recorder and
 * to metrics. startVideo resolves the device and posts a delayed start that opens a
 * VideoConnectionManager with this enum as listener. The connection's callbacks then feed decoded
 * frames to the OpenGL surface and encoded H.264 frames to the recorder. All state lives on the
 * single instance: device, parent activity, views, recorder, debug text and a per-device
 * audio/video mode. startVideo posts UI work on the activity bound by setVideoContainer, so that
 * binding comes first; stopVideo tears down audio, connection, recording and the keep-screen-on
 * flag.
 */
package com.elmevel.tendsecure.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renriza.im.MediaConnectionManager;
import com.renriza.im.MediaScanListener;
import com.renriza.im.MediaScanner;
import com.renriza.im.MediaWrapper;
import com.renriza.im.RecordingListener;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.DecodedVideoFrameData;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.SdkConfig;
import com.renriza.mobilesdk.RenrizaAccountManager;
import com.renriza.mobilesdk.VideoColorSpace;
import com.renriza.mobilesdk.VideoConnectionManager;
import com.renriza.mobilesdk.VideoFrameData;
import com.renriza.mobilesdk.VideoRecorder;
import com.renriza.util.AesUtility;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.CameraControlsActivity;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.application.ApplicationCallBackHandler;
import com.elmevel.tendsecure.events.AppInBackgroundEvent;
import com.elmevel.tendsecure.events.OnLogOutFinishedEvent;
import com.elmevel.tendsecure.events.cam_controls.CCAudioPlayerEvent;
import com.elmevel.tendsecure.listener.RecordStatusListener;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;
import com.elmevel.tendsecure.view.VideoPlayerGLSurface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

//this class is the video wrapper of all platform.
public enum TendVideoPlayerUtil implements MediaScanListener, RecordingListener, VideoConnectionManager.VideoConnectionListener {
    /**
     * The only instance, so every caller shares the same playback state and the same listener
     * object registered with the connection manager and EventBus.
     */
    SHARED_INSTANCE;

    public static final String TAG = TendVideoPlayerUtil.class.getSimpleName();
    /**
     * Guards mLastYuvFrame, which the decoder callback replaces while doSnapShot copies it out.
     */
    private static final Object mSnapshotLock = new Object();
    /**
     * switchViewsVisibility does nothing until mFrameCount passes this value, so the first few
     * frames leave the progress indicator showing.
     */
    private static final int SKIP_FRAMES_COUNT = 3;

    /**
     * Values stored per device id in devicesAVState; AV_BOTH makes the delayed start also start
     * audio, and AV_VIDEO_ONLY is the default for any id never recorded.
     */
    public static final int AV_VIDEO_ONLY = 0;
    public static final int AV_BOTH = 1;

    /**
     * Created anew by each delayed start and nulled by stopVideo; logVideoStarted reads the
     * connection code from it.
     */
    private VideoConnectionManager mVideoConnectionManager;
    /**
     * Alias of the device now playing, empty when idle, so startVideo can tell a repeat request
     * for the same camera from a new one.
     */
    private String mDeviceAlias;
    private Device mDevice;
    private VideoPlayerGLSurface mGLView;
    private Context mContext;
    private Activity mParentActivity;
    private View mProgressIndicator;
    private LinearLayout mOfflineIconLayout;
    private int mWindowHeight;
    private int mWindowWidth;
    /**
     * Becomes true at the first H.264 key frame after recording starts; encoded frames are written
     * only after that, so every recording begins on a key frame.
     */
    private boolean m_gotKeyFrameForRecording;
    /**
     * Decoded frames since the last stopVideo; zero marks the first frame of a stream, which is
     * saved as that device's preview.
     */
    private long mFrameCount;
    /**
     * When false, openGlUpdate returns before touching the renderer or posting UI work.
     */
    private boolean isSurfaceVisible;
    /**
     * Set in setVideoContainer from the device's OpenGL ES version; gates view binding, rendering,
     * frame capture and snapshots.
     */
    private boolean isES2Supported;
    /**
     * Created lazily by openVideoConnectionManager and kept, so a pending start can be cancelled
     * by removeCallbacks on the next startVideo.
     */
    private Handler videoManagerHandler;
    private Runnable videoManagerRunnable;
    /**
     * One shared runnable posted to the UI thread after every rendered frame.
     */
    Runnable openGlTasksOnUiThread = this::switchViewsVisibility;
    private TextView mDebugView;
    private Handler debugHandler;
    /**
     * Number of lines in debugContent, capped at nine by updateDebugView; debugContent holds the
     * newest line first.
     */
    private int debugLineCount;
    private String debugContent;
    private boolean isAdvancedMode;
    /**
     * Wall-clock time of the connection attempt, or zero when not timing. It drives the first-data
     * delay check, the analytics time and the streaming duration reported by stopVideo.
     */
    private long videoStartTime;
    /**
     * Media format of the latest decoded frame; doSnapShot saves an image only when it equals the
     * H.264 code.
     */
    private int mVideoType;

    private MediaScanner mMediaScanner;
    private VideoRecorder mVideoRecorder;
    private boolean mIsRecording;

    /**
     * Latest NV12 frame, stored by reference under mSnapshotLock and copied out only when a
     * snapshot is taken.
     */
    private byte mLastYuvFrame[] = null;
    /**
     * Debounce timestamps: snapshots are taken at most once per second, and recording toggles at
     * most once per two seconds.
     */
    private long lastSnapShotTime = 0;
    private long lastRecordStartTime = 0;

    /**
     * Stream size from onVideoSizeUpdated, used to turn the captured snapshot frame into a bitmap.
     */
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;

    /**
     * Seconds elapsed in the current recording, advanced by the record timer and reset on each
     * start.
     */
    private int mOneSecCount;
    private Timer mLiveRecordTimer;
    private RecordStatusListener mRecordStatusListener;
    private boolean fullscreen;
    /**
     * Audio mode per device id; stopVideo does not clear it, so a camera restarted later gets
     * audio again if it had it.
     */
    private Map<String, Integer> devicesAVState;

    /**
     * Runs once, on first use of the enum. The no-argument Handler binds debugHandler to the
     * looper of that thread, so the thread must have one.
     */
    TendVideoPlayerUtil() {
        mVideoConnectionManager = null;
        mDeviceAlias = "";
        m_gotKeyFrameForRecording = false;
        mFrameCount = 0;
        debugLineCount = 0;
        isAdvancedMode = false;
        videoStartTime = 0;
        mVideoType = Device.Codec.UNKNOWN.getValue();

        mMediaScanner = new MediaScanner();
        mVideoRecorder = null;
        mIsRecording = false;

        lastSnapShotTime = 0;
        lastRecordStartTime = 0;

        mVideoWidth = 0;
        mVideoHeight = 0;

        mOneSecCount = 0;
        mLiveRecordTimer = null;
        mRecordStatusListener = null;

        debugHandler = new Handler();

        fullscreen = false;
        devicesAVState = new HashMap<>();
    }

    /**
     * Registered with EventBus in startVideo; when the app goes to the background the stream is
     * stopped.
     */
    @Subscribe
    public void onEvent(AppInBackgroundEvent event) {
        LogUtils.println(TAG, "AppInBackgroundEvent stopping video, logging off");
        stopVideo();
    }

    /**
     * Records the current device's audio mode from the audio player event, so the next start of
     * this device restores it; this reads mDevice, so a device must be playing.
     */
    @Subscribe
    public void onEvent(CCAudioPlayerEvent event) {
        if (event.isReceivingAudio()){
            updateDeviceAVState(mDevice.getDeviceId(), AV_BOTH);
        }else{
            updateDeviceAVState(mDevice.getDeviceId(), AV_VIDEO_ONLY);
        }
    }

    /**
     * Overwrites any earlier mode for the same id.
     */
    public void updateDeviceAVState(String deviceId, int avStaus) {
        devicesAVState.put(deviceId, avStaus);
    }

    /**
     * Returns AV_VIDEO_ONLY for a null id or one never recorded, such as a camera opened for the
     * first time.
     */
    public int getDeviceAVState(String deviceId) {
        int retValue = AV_VIDEO_ONLY;

        if (devicesAVState != null && deviceId != null){
            Integer o = devicesAVState.get(deviceId);
            if (o != null) retValue = o.intValue();
        }

        return retValue;
    }

    /**
     * Binds playback to a screen. Window size and advanced mode are re-read only when the activity
     * changes; the views are swapped only when OpenGL ES 2.0 or higher is reported.
     */
    public void setVideoContainer(Activity activity, VideoPlayerGLSurface surface,
                                  View progressIndicator, LinearLayout offlineIconLayout) {
        if (activity == null) return;

        if (!activity.equals(mParentActivity)) {
            mParentActivity = activity;
            // mContext must be set before isAdvancedMode(), which reads preferences through it.
            mContext = mParentActivity.getBaseContext();
            isAdvancedMode = isAdvancedMode();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mParentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            mWindowHeight = displayMetrics.heightPixels;
            mWindowWidth = displayMetrics.widthPixels;
        }
        ActivityManager am =
                (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 is 2.0 and any
        // later version also passes.
        isES2Supported = (info.reqGlEsVersion >= 0x20000);
        if (true == isES2Supported) {
            mProgressIndicator = progressIndicator;
            mOfflineIconLayout = offlineIconLayout;
            // Pauses the old surface's renderer before the swap and resumes the new one, so only
            // the bound surface keeps rendering.
            if (mGLView != null && mGLView.getGLRenderer() != null) mGLView.onPause();

            mGLView = surface;

            if ( mGLView != null && mGLView.getGLRenderer() != null) {
                mGLView.onResume();
            }

        }
    }

    public boolean isFullScreenMode() {
        return fullscreen;
    }

    public void setFullScreenMode(boolean fullScreen) {
        this.fullscreen = fullScreen;
    }

    /**
     * Window flags must change on the UI thread, so both branches post there; a null activity
     * leaves the flags untouched.
     */
    private void initScreenWakeLogic(final Activity activity, boolean enable) {
        if (activity == null) return;
        if (enable) {
            //keep the screen on, won't back to screen lock automatically
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
    }

    /**
     * Returns true only when a new stream is scheduled. It returns false for a null, offline or
     * sleeping device, a background app or an unknown alias. If the same alias is already playing,
     * it only re-asserts keep-screen-on and returns false.
     */
    public boolean startVideo(Device device) {
        if (device == null || Utils.isDeviceOfflineOrSleeping(device)) return false;

        mMediaScanner.setMediaScanListener(this);

        ApplicationCallBackHandler callBackHandler = ApplicationCallBackHandler.get();

        if (!callBackHandler.isForeground()) return false; //app in background

        // The comparison is by alias, so another Device object for the same camera does not
        // restart the stream.
        final String alias = device.getDeviceAlias();
        //If the same device is already playing, do not restart
        if (mDeviceAlias.equals(alias)) {
            initScreenWakeLogic(mParentActivity, true);
            return false;
        }
        // Tears down any previous stream first; stopVideo clears mDevice and mDeviceAlias, which
        // are set again just below.
        stopVideo();

        // Looks the device up again by alias, so the stored object is the one the devices manager
        // holds rather than the caller's.
        mDevice = getDevice(alias);
        if (mDevice == null) return false;

        mDeviceAlias = mDevice.getDeviceAlias();

        if (!EventBus.getDefault().isRegistered(this)) {
            //doing this to avoid exception thrown if registed more than one
            EventBus.getDefault().register(this);
        }

        // Cancels a start still pending from an earlier call, so two connections are not opened
        // back to back.
        if (videoManagerHandler != null && videoManagerRunnable != null) {
            videoManagerHandler.removeCallbacks(videoManagerRunnable);
        }


        // The connection itself opens later on videoManagerHandler; the UI updates below run
        // meanwhile.
        openVideoConnectionManager();

        initScreenWakeLogic(mParentActivity, true);
        // Shows progress and hides the surface for a device that is not online. For an offline or
        // sleeping device it shows the offline layout instead of the progress indicator.
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressIndicator != null) {
                    mProgressIndicator.setVisibility(View.VISIBLE);
                    Log.d(TAG, "startVideo: Progress VISIBLE");
                }

                if (mGLView != null && !mDevice.getStatus().isOnline()) {
                    mGLView.setVisibility(View.INVISIBLE);
                }

                if (mOfflineIconLayout != null) {
                    if (!Utils.isDeviceOfflineOrSleeping(mDevice)) {
                        mOfflineIconLayout.setVisibility(View.INVISIBLE);
                    } else {
                        mOfflineIconLayout.setVisibility(View.VISIBLE);
                        //We will hide the progress indicator when the camera is offline
                        mProgressIndicator.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        return true;
    }

    /**
     * Returns null for a null or empty alias, or while the devices manager does not exist yet.
     */
    private Device getDevice(final String alias) {
        if (alias == null || alias.isEmpty()) return null;
        if (DevicesManager.getInstance() == null) {
            //in order to support restarting the app, the devices should be ready
            //return null in case the devices were not loaded
            return null;
        }
        return DevicesManager.getInstance().getDeviceByAlias(alias);
    }

    /**
     * Builds the start runnable and posts it 700 ms later. The runnable re-checks mDevice because
     * a stopVideo in the meantime clears it, and then nothing is opened.
     */
    private void openVideoConnectionManager() {
        videoManagerRunnable = () -> {
            try {
                if (mDevice != null && !Utils.isDeviceOfflineOrSleeping(mDevice)) {
                    Log.d(TAG, "starting video for device alias " + mDevice.getDeviceAlias());
                    mVideoConnectionManager = new VideoConnectionManager();
                    String deviceId = mDevice.getDeviceId();
                    //Get media connection type from preference
                    MediaConnectionManager.MediaConnType connectionType = MediaConnectionManager.MediaConnType.AUTO;
                    // Only advanced mode reads the stored connection type: 0 to 3 select AUTO,
                    // server relay, P2P TCP and RTP, and any other value keeps AUTO.
                    if (isAdvancedMode) {
                        SharedPreferences prefs =
                                PreferenceManager.getDefaultSharedPreferences(mContext);
                        switch (prefs.getInt("media_connection_type", 0)) {
                            case 0:
                                connectionType = MediaConnectionManager.MediaConnType.AUTO;
                                break;
                            case 1:
                                connectionType = MediaConnectionManager.MediaConnType.SERVER_RELAY;
                                break;
                            case 2:
                                connectionType = MediaConnectionManager.MediaConnType.P2P_TCP;
                                break;
                            case 3:
                                connectionType = MediaConnectionManager.MediaConnType.RTP;
                                break;
                        }
                    }
                    // Timing starts just before the connect call; onFirstVideoDataReceived and
                    // onVideoConnectFailed measure from here.
                    videoStartTime = System.currentTimeMillis();
                    mVideoConnectionManager.startVideo(mDevice, connectionType, TendVideoPlayerUtil.this);

                    // Audio starts alongside video only if this device was last left in AV_BOTH.
                    int AV_STATE = getDeviceAVState(deviceId);
                    if (AV_STATE == AV_BOTH) {
                        Context context = mContext;
                        // Falls back to the activity's base context when mContext is not set.
                        if (context == null)
                            context = mParentActivity.getBaseContext();
                        AppAudioPlayer.SHARED_INSTANCE.startAudio(mDevice.getDeviceAlias(), context, connectionType);
                    }
                }


            } catch (Exception e) {
                // Any failure while starting is logged and swallowed, so the handler thread keeps
                // running and the caller still sees startVideo's earlier true.
                e.printStackTrace();
                Log.e(TAG, "Error, an Exception occurred ==> startVideo: " + e.getMessage());
                e.printStackTrace();
            }
        };

        // The no-argument Handler needs a looper on the current thread, so a thread without one
        // uses the main looper instead.
        if (videoManagerHandler == null) {
            if (Looper.myLooper() == null) {
                videoManagerHandler = new Handler(Looper.getMainLooper());
            } else {
                videoManagerHandler = new Handler();
            }

        }
        videoManagerHandler.postDelayed(videoManagerRunnable, 700);

    }


    /**
     * Stops audio, screen wake, connection and recording, then resets the alias to empty so a
     * later startVideo for the same camera is treated as new.
     */
    public void stopVideo() {

        AppAudioPlayer.SHARED_INSTANCE.stopAudio();

        initScreenWakeLogic(mParentActivity, false);

        if (mVideoConnectionManager != null) {
            mVideoConnectionManager.stopVideo();
            mVideoConnectionManager = null;
        }

        mDeviceAlias = "";
        mDevice = null;
        // An active recording stops with the stream, so the recorder is not left waiting for
        // frames.
        if (mIsRecording) {
            stopLiveRecording();
        }

        // Resetting the count makes the next stream's first frame be saved as the preview again.
        mFrameCount = 0;
        // A positive start time means the stream was timed and not already counted as failed or
        // slow, so its elapsed time is reported as the last streaming duration.
        if (videoStartTime > 0) {
            AppRatingTracker.getInstance(mContext.getApplicationContext()).setLastStreamingDuration(
                    System.currentTimeMillis() - videoStartTime);
            videoStartTime = 0;
        }
    }

    /**
     * Mode of the playing device, or AV_VIDEO_ONLY when no device is set.
     */
    public int getAV_STATE() {
        if (mDevice == null) return AV_VIDEO_ONLY;
        return getDeviceAVState(mDevice.getDeviceId());
    }

    public int getAV_STATE(Device device) {
        if (device == null) return AV_VIDEO_ONLY;
        return getDeviceAVState(device.getDeviceId());
    }

    public Device getDevice() {
        return mDevice;
    }

    public int getHeight() {
        return mWindowHeight;
    }

    public int getWidth() {
        return mWindowWidth;
    }

    public Activity getParentActivity() {
        return mParentActivity;
    }

    public void setSurfaceVisibleState(boolean visible) {
        isSurfaceVisible = visible;
    }

    /**
     * Hands one frame to the renderer and requests a redraw, then posts the visibility check to
     * the UI thread. While the surface is flagged invisible, the frame is dropped.
     */
    private void openGlUpdate(byte[] data, int dataIndex, int byteToUpdate, int frameWidth, int frameHeight) {
        if (!isSurfaceVisible) {
            //if surface is not visible then returning from here
            //no need to perform remaining operation
            return;
        }
        if (mGLView != null) {
            if (mGLView.getGLRenderer() != null) {
                mGLView.getGLRenderer().setYuvData(data, dataIndex, byteToUpdate, frameWidth, frameHeight);
                mGLView.requestRender();
            }
        } else {
            LogUtils.println(TAG, " mGLView is null");
        }
        if (mParentActivity != null) mParentActivity.runOnUiThread(openGlTasksOnUiThread);
    }

    /**
     * Runs on the UI thread after frames arrive. Once enough frames have come, it hides progress
     * and picks the overlay: the firmware-update message with the surface hidden, nothing for an
     * awake device, or the offline icon.
     */
    public void switchViewsVisibility() {
        if (mFrameCount > SKIP_FRAMES_COUNT) {
            if (mProgressIndicator != null && mProgressIndicator.getVisibility() == View.VISIBLE) {
                mProgressIndicator.setVisibility(View.INVISIBLE);
                Log.d(TAG, "Paso INV!!!");
            }
            if (mOfflineIconLayout != null) {
                TextView offlineIconView = (TextView) mOfflineIconLayout.findViewById(R.id.offline_icon_view);
                LinearLayout offlineIconDescView = (LinearLayout) mOfflineIconLayout.findViewById(R.id.offline_icon_desc);
                if (FirmwareUpdateUtil.SHARED_INSTANCE.isUpgradingFW(mDevice)) {
                    mOfflineIconLayout.setVisibility(View.VISIBLE);
                    offlineIconView.setText(mContext.getString(R.string.icon_agitated_circle));
                    mGLView.setVisibility(View.INVISIBLE);
                    offlineIconDescView.setVisibility(View.VISIBLE);
                    TextView textTitle = (TextView) offlineIconDescView.findViewById(R.id.offline_icon_desc_title);
                    textTitle.setVisibility(View.VISIBLE);
                    textTitle.setText(R.string.updating_firmware_msg);
                    offlineIconDescView.findViewById(R.id.offline_icon_desc_body).setVisibility(View.GONE);
                    offlineIconDescView.findViewById(R.id.offline_icon_tooltip_button).setVisibility(View.GONE);

                } else if (!Utils.isDeviceOfflineOrSleeping(mDevice)) {
                    mOfflineIconLayout.setVisibility(View.INVISIBLE);
                    offlineIconDescView.setVisibility(View.GONE);

                } else {
                    mOfflineIconLayout.setVisibility(View.VISIBLE);
                    offlineIconView.setText(mContext.getString(R.string.icon_offline));
                    offlineIconDescView.setVisibility(View.GONE);
                }
            }
            // Re-shows a surface hidden by startVideo or by the firmware branch, once the device
            // is online and no firmware update runs.
            if (mGLView != null && !FirmwareUpdateUtil.SHARED_INSTANCE.isUpgradingFW(mDevice) && mGLView.getVisibility() == View.INVISIBLE && mDevice != null
                    && mDevice.getStatus() != null && mDevice.getStatus().isOnline()) {
                mGLView.setVisibility(View.VISIBLE);
                Log.d(TAG, "switchViewsVisibility: VideoGLSurface VISIBLE");
            }
        }
    }

    /**
     * Builds one analytics event for a start attempt; with no device or no connection manager it
     * returns inside the try and logs nothing.
     */
    private void logVideoStarted(boolean connected) {
        JSONObject eventProperties = new JSONObject();
        try {
            if (mDevice == null) return;
            if (mVideoConnectionManager == null) return;

            String cameraName = Keys.amplitudeDefaultText;
            String cameraModel = Keys.amplitudeDefaultText;
            String cameraOwner = Keys.amplitudeCameraOwnerSelf;
            String percent = Keys.amplitudeDefaultText;
            boolean cameraOnline = false;

            cameraName = mDevice.getDeviceAlias();
            if (mDevice.getHardware() != null) {
                cameraModel = mDevice.getHardware().getModel();
            }
            if (mDevice.getStatus() != null) {
                cameraOnline = mDevice.getStatus().isOnline();
            }
            // Signal strength comes from the ethernet entry; any missing piece leaves the default
            // text.
            if (mDevice.getNetwork() != null && mDevice.getNetwork().getEthernet() != null &&
                    mDevice.getNetwork().getEthernet().getStrength() != null)
                percent = "" + mDevice.getNetwork().getEthernet().getStrength();

            // For a camera that is not the user's own, the owner is the owner's username when
            // known, otherwise the friend marker.
            if (!mDevice.isMyDevice()) {
                cameraOwner = Keys.amplitudeCameraOwnerFriend;
                if (mDevice.getDeviceOwnership() != null) {
                    cameraOwner = mDevice.getDeviceOwnership().getOwnerUsername();
                }
            }

            String sessionType = null;
            String connType = null;
            // Connection codes 0, 2, 8 and 9 map to a session and transport; any other code leaves
            // both null, and putOpt then omits those keys.
            int connectionType = mVideoConnectionManager.getConnection();
            switch (connectionType) {
                case 0:
                    sessionType = Keys.amplitudeMediaSessionTypeServer;
                    connType = Keys.amplitudeMediaConnectionTypeTCP;
                    break;
                case 2:
                    sessionType = Keys.amplitudeMediaSessionTypeP2P;
                    connType = Keys.amplitudeMediaConnectionTypeTCP;
                    break;
                case 8:
                case 9:
                    sessionType = Keys.amplitudeMediaSessionTypeP2P;
                    connType = Keys.amplitudeMediaConnectionTypeRTP;
                    break;
            }
            String result = connected ? Keys.amplitudeResultSuccess : Keys.amplitudeResultFailed;
            String time = Keys.amplitudeDefaultText;

            // Elapsed time in seconds as text, e.g. 2350 ms since the start gives "2.35".
            if (videoStartTime > 0) {
                long timeStartedInMilli = (System.currentTimeMillis() - videoStartTime);
                float timeInSec = (float) timeStartedInMilli / 1000f;
                time = "" + timeInSec;
            }


            eventProperties.putOpt(Keys.amplitudeCameraNameKey, cameraName);
            eventProperties.putOpt(Keys.amplitudeMediaTypeKey, Keys.amplitudeMediaVideo);
            eventProperties.putOpt(Keys.amplitudeMediaConnectionSessionTypeKey, sessionType);
            eventProperties.putOpt(Keys.amplitudeMediaConnectionTypeKey, connType);
            eventProperties.putOpt(Keys.amplitudeMediaConnectionViewKey, Keys.amplitudeMediaConnectionFromStartVideo);
            eventProperties.putOpt(Keys.amplitudeMediaConnectionStausKey, result);
            eventProperties.putOpt(Keys.amplitudeMediaConnectionTime, time);
            eventProperties.putOpt(Keys.amplitudeCameraModelKey, cameraModel);
            eventProperties.putOpt(Keys.amplitudeCameraOnlineKey, cameraOnline);
            eventProperties.putOpt(Keys.amplitudeCameraWifiPercentKey, percent);
            eventProperties.putOpt(Keys.amplitudeCameraOwnerKey, cameraOwner);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        TendAmplitude.logEvent(Keys.amplitudeMediaConnection, eventProperties);
        LogUtils.println("----- logVideoStarted");
    }

    /**
     * Debounced to one per second, so a call 800 ms after the last one returns at once. The flash
     * effect runs for any codec, but an image is saved only for H.264 with a captured frame and ES
     * 2.0.
     */
    public void doSnapShot() {
        try {
            long currentTime = System.currentTimeMillis();
            if (lastSnapShotTime != 0 && (currentTime - lastSnapShotTime) <= 1000) {
                return;
            }
            lastSnapShotTime = System.currentTimeMillis();
            emulateScreenCaptureEffect(mGLView);
            if (mVideoType != Device.Codec.H264.getValue()) {
                return;
            }
            if (!isES2Supported) return;
            byte[] lastFrame = null;
            // Copies under the lock so the conversion works on a stable buffer while the decoder
            // keeps replacing mLastYuvFrame.
            synchronized (mSnapshotLock) {
                if (mLastYuvFrame != null) {
                    lastFrame = new byte[mLastYuvFrame.length];
                    System.arraycopy(mLastYuvFrame, 0, lastFrame, 0, mLastYuvFrame.length);
                }
            }
            if (lastFrame != null) {
                Bitmap myBitmap = MediaWrapper.convertNv12ToBitmap(mVideoWidth, mVideoHeight, lastFrame);
                takeSnapshot(myBitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles recording, ignoring calls within 2000 ms of the last accepted one. The start or stop
     * is posted through a new Handler, which needs a looper on the calling thread.
     */
    public void doLiveRecording() {
        Long currentTime = System.currentTimeMillis();
        if (lastRecordStartTime != 0 && (currentTime - lastRecordStartTime) <= 2000) {
            return;
        }
        lastRecordStartTime = currentTime;

        if (mIsRecording) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    stopLiveRecording();
                }
            });
        } else {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    startLiveRecording();
                }
            });
        }
    }

    /**
     * function takeSnapshot calls when we want to get a screen shot frame.
     *
     * @param myBitmap Image Bitmap
     */
    public void takeSnapshot(Bitmap myBitmap) {

        // With external storage mounted, it writes a timestamped JPEG into a folder under the
        // storage root and asks the media scanner to index it; each branch there returns.
        // Otherwise it inserts a MediaStore entry named after the device and writes the JPEG
        // through its URI.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File root = Environment.getExternalStorageDirectory();
            File dirRootTend = new File(root.getAbsolutePath() + "/Tend");
            if (!dirRootTend.exists()) {
                if (!dirRootTend.mkdirs()) return;
            }
            // Names have second resolution; doSnapShot's debounce keeps accepted calls more than a
            // second apart.
            String dpath = root.getAbsolutePath() + "/Tend/" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US)
                    .format(new Date()) + ".jpg";

            OutputStream fOut = null;
            try {
                fOut = new FileOutputStream(dpath);
            } catch (FileNotFoundException e) {
                LogUtils.println("Exception while writing image");
                e.printStackTrace();
                return;
            }
            // Quality 100 is the highest JPEG quality setting, favouring detail over file size.
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            try {
                if (fOut != null) {
                    fOut.close();
                }
                // Indexes the file with the snapshot-saved message id, which the scanner passes
                // back to scanCompleted.
                mMediaScanner.scanMediaByName(dpath, R.string.snapshot_save);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        final String displayName = DevicesManager.getInstance() .getDeviceByAlias(mDeviceAlias).getSettings().getDisplayName();
        ContentValues values = new ContentValues(7);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.TITLE, displayName);
        values.put(MediaStore.Images.Media.DESCRIPTION, "Tend" + displayName);
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Tend" + " snapshot");
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, 111);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try {
            if (uri == null) {
                return;
            }
            OutputStream outStream = mContext.getContentResolver().openOutputStream(uri);
            if (outStream != null) {
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.close();
            }
        } catch (FileNotFoundException e) {
            LogUtils.println("Exception while writing image");
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

    }

    /**
     * File layout: a 4-byte big-endian width, a 4-byte height, then the encrypted frame.
     * showPreviewImage reads it back in that order, and MODE_PRIVATE replaces any earlier preview
     * with the same name.
     */
    private void saveImageToInternalStorage(String filename, byte[] data, int width, int height) {
        try {
            byte[] encryptedData = AesUtility.encryptedData(data, imageAesKey());
            FileOutputStream fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
            byte[] bWidth = ByteBuffer.allocate(4).putInt(width).array();
            byte[] bHeight = ByteBuffer.allocate(4).putInt(height).array();
            fos.write(bWidth);
            fos.write(bHeight);
            fos.write(encryptedData);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks fileList first, so a device with no preview yields null without an exception.
     */
    private byte[] readImageFromInternalStorage(String filename) {
        if (filename == null) return null;
        try {
            String files[] = mContext.fileList();

            boolean fileExist = false;
            for (String file : files) {
                if (filename.equals(file)) {
                    fileExist = true;
                }
            }

            if (!fileExist) return null;

            FileInputStream myFile = mContext.openFileInput(filename);
            byte[] myByteArray = new byte[(int) myFile.getChannel().size()];
            myFile.read(myByteArray);
            myFile.close();
            return myByteArray;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Save and load both call this, so the encrypted preview only decrypts with the same key.
     */
    private static String imageAesKey() {
        return "IMAGE_AES_KEY_PLACEHOLDER";
    }

    /**
     * Draws the saved preview for a device through the normal render path. A file of eight bytes
     * or less holds only the header and is skipped.
     */
    public void showPreviewImage(String deviceId) {
        try {
            byte[] myByteArray = readImageFromInternalStorage("preview_" + deviceId);
            if (myByteArray != null && myByteArray.length > 8) {
                // Width and height are read back as big-endian ints from the first eight bytes,
                // matching saveImageToInternalStorage.
                ByteBuffer bb = ByteBuffer.wrap(myByteArray, 0, 4);
                int width = bb.getInt();
                bb = ByteBuffer.wrap(myByteArray, 4, 4);
                int height = bb.getInt();

                byte[] imageData = Arrays.copyOfRange(myByteArray, 8, myByteArray.length);
                byte[] decryptedData = AesUtility.decryptedData(imageData, imageAesKey());
                openGlUpdate(decryptedData, 0, decryptedData.length, width, height);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the surface for 50 ms to give a capture flash; the no-argument Handler needs the
     * calling thread to have a looper.
     */
    public void emulateScreenCaptureEffect(VideoPlayerGLSurface surface) {
        surface.setVisibility(View.INVISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                surface.setVisibility(View.VISIBLE);
            }
        }, 50);
    }

    /**
     * Sizes the recorder from the manager registered for mDevice. The key-frame flag is reset, so
     * H.264 writing waits for the next key frame, and the timer starts only if the recorder
     * starts.
     */
    private void startLiveRecording() {
        VideoConnectionManager videoConnectionManager = VideoConnectionManager
                .getVideoManagerByDevice(mDevice);
        if (videoConnectionManager != null) {
            mVideoRecorder = new VideoRecorder(TendVideoPlayerUtil.this, videoConnectionManager
                    .getCurrentVideoWidth(), videoConnectionManager.getCurrentVideoHeight());
            m_gotKeyFrameForRecording = false;
            if (mVideoRecorder.start("Tend")) {
                mIsRecording = true;
                if (mRecordStatusListener != null) mRecordStatusListener.onRecordStarted();
                startLiveRecordTimer();
                return;
            }
        }
        LogUtils.println(TAG, "startLiveRecording failed");
    }

    /**
     * Reached from the user toggle, from stopVideo and from the two-minute timeout on the timer
     * thread.
     */
    private void stopLiveRecording() {
        mIsRecording = false;
        mVideoRecorder.stop();
        stopLiveRecordTimer();
        if (mRecordStatusListener != null) mRecordStatusListener.onRecordStopped();
    }

    /**
     * Ticks each second after a one-second delay: tick 5 shows "0:05" and tick 75 shows "1:15". At
     * tick 120, two minutes, it reports a timeout and stops recording. Any earlier timer is
     * cancelled and the count reset before scheduling.
     */
    private void startLiveRecordTimer() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Ticks that arrive after stopping change nothing.
                if (!mIsRecording) return;
                mOneSecCount++;
                int min = (mOneSecCount / 60);
                int sec = (mOneSecCount % 60);
                String str = "" + min + ":";
                str += (sec < 10 ? ("0" + sec) : ("" + sec));
                if (mRecordStatusListener != null) {
                    mRecordStatusListener.onRecordTimerText(str);
                }

                if (mOneSecCount == 120) {
                    if (mRecordStatusListener != null) mRecordStatusListener.onRecordTimeout();
                    stopLiveRecording();
                }
            }
        };
        stopLiveRecordTimer();

        mOneSecCount = 0;
        mLiveRecordTimer = new Timer();
        mLiveRecordTimer.scheduleAtFixedRate(timerTask, 1000, 1000);
    }

    private void stopLiveRecordTimer() {
        if (mLiveRecordTimer != null) {
            mLiveRecordTimer.cancel();
            mLiveRecordTimer = null;
        }
    }

    public VideoRecorder getVideoRecorder() {
        return mVideoRecorder;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public void setRecordStatusListener(RecordStatusListener listener) {
        mRecordStatusListener = listener;
    }

    /**
     * Recorder callback for a finished file, indexed with the record-saved message.
     */
    @Override
    public void scanMedia(String path) {
        LogUtils.println(TAG, "Scan file => " + path);
        mMediaScanner.scanMediaByName(path, R.string.record_save);
    }

    @Override
    public void scanCompleted(String path, int messageId) {

    }

    /**
     * The view is kept only in advanced mode; otherwise it stays unset and updateDebugView returns
     * early.
     */
    public void setDebugView(TextView textView) {
        if (isAdvancedMode) mDebugView = textView;
    }

    private boolean isAdvancedMode() {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean("advanced_mode", false);
    }

    /**
     * Prepends a line with the time, the frame size and a K for key frames. Under nine lines it
     * just prepends. At nine it first cuts the last line: the search for a newline before the
     * final one finds where that line starts. So the view always shows the newest nine.
     */
    private void updateDebugView(int size, boolean keyFrame) {
        if (mParentActivity == null || mDebugView == null) return;
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        Date now = new Date();
        String content = sdf.format(now) + "; Size=" + size + (keyFrame ? " K\n" : "\n");
        int maxLines = 9;
        if (StringUtils.isEmpty(debugContent) || debugLineCount < maxLines) {
            if (StringUtils.isEmpty(debugContent)) debugLineCount = 0;
            debugContent = content + (debugContent == null ? "" : debugContent);
            debugLineCount++;
        } else {
            try {
                StringBuilder sb = new StringBuilder(debugContent);
                int last2nd = sb.lastIndexOf("\n", sb.length() - 2) + 1;
                sb.delete(last2nd, sb.length());
                sb.insert(0, content);
                debugContent = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mParentActivity.runOnUiThread(() -> {
            mDebugView.setText(debugContent);
        });
    }

    /**
     * Nothing is done on connect; analytics are logged on first data or on failure.
     */
    @Override
    public void onVideoConnected() {

    }

    /**
     * A failed connection is logged as failed. The start time is zeroed, so stopVideo reports no
     * duration, and the successful-stream count is reset.
     */
    @Override
    public void onVideoConnectFailed() {
        LogUtils.println(TAG, "----- onVideoConnectFailed");
        logVideoStarted(false);
        videoStartTime = 0;
        AppRatingTracker.getInstance(mContext.getApplicationContext()).setLastStreamingDuration(0);
        AppRatingTracker.getInstance(mContext.getApplicationContext()).resetSuccessfulStreamingCount();
    }

    /**
     * On the first frame it logs success and then updates the rating counters by start delay. Then
     * it shows the tutorial for the hosting screen.
     */
    @Override
    public void onFirstVideoDataReceived() {
        LogUtils.println(TAG, "----- onFirstVideoDataReceived");
        logVideoStarted(true);
        // e.g. a start taking 6200 ms stops timing and resets the count, while one taking 1200 ms
        // increments it.
        if (System.currentTimeMillis() - videoStartTime > 5000) {
            this.videoStartTime = 0;
            AppRatingTracker.getInstance(mContext.getApplicationContext()).resetSuccessfulStreamingCount();
        } else {
            AppRatingTracker.getInstance(mContext.getApplicationContext()).incrementSuccessfulStreamingCount();
        }

        if (Utils.isActivityAlive(mParentActivity) && mParentActivity instanceof MainActivity) {
            ((MainActivity) mParentActivity).showTutorialPage();
        } else if (Utils.isActivityAlive(mParentActivity) && mParentActivity instanceof CameraControlsActivity) {
            // Only this branch is posted to the UI thread; the main screen's call runs on the
            // callback's thread.
            mParentActivity.runOnUiThread(((CameraControlsActivity) mParentActivity)::showOverlayTutorialPage);
        }
    }

    /**
     * Feeds the recorder from encoded frames. H.264 data is written only while recording and after
     * the first key frame, since decoding needs a key frame to begin. In advanced mode each frame
     * also posts a debug line.
     */
    @Override
    public void onEncodedVideoDataReceived(VideoFrameData videoFrameData) {
        if (videoFrameData.getVideoFormat() == Device.Codec.H264.getValue()) {
            if (false == m_gotKeyFrameForRecording && videoFrameData.isKeyFrame()) {
                m_gotKeyFrameForRecording = true;
            }

            if (mIsRecording && m_gotKeyFrameForRecording) {
                //save raw h264 video stream to the recorder
                mVideoRecorder.writeH264Video(videoFrameData.getVideoFrameData(), 0,
                        videoFrameData.getDataSize());
            }
        }
        if (isAdvancedMode)
            debugHandler.post(() -> updateDebugView(videoFrameData.getDataSize(),
                    videoFrameData.isKeyFrame()));
    }

    @Override
    public void onDecodedVideoDataReceived(DecodedVideoFrameData decodedVideoFrameData) {

        // Returns only when no device is set and the frame is not YUV; YUV frames are still
        // handled without a device.
        if (mDevice == null && !decodedVideoFrameData.isYuv()) return;

        int width = decodedVideoFrameData.getWidth();
        int height = decodedVideoFrameData.getHeight();
        byte[] yuvData = decodedVideoFrameData.getYuvVideoFrameData();
        // MJPEG frames arrive as ARGB; the preview and the renderer take NV12.
        if (!decodedVideoFrameData.isYuv()) {
            // NV12 takes 1.5 bytes per pixel, full-size luma plus half-size interleaved chroma,
            // e.g. 640x480 needs 460800 bytes. If conversion fails the frame is dropped.
            yuvData = new byte[width * height * 3 / 2];
            if (!MediaWrapper.convertArgbToNv12(width, height, decodedVideoFrameData.getArgbVideoFrameData(), yuvData)) return;
        }
        // The first frame after a stop becomes this device's stored preview.
        if (mFrameCount == 0 && mDevice != null) {
            String deviceId = mDevice.getDeviceId();
            if (deviceId != null && !deviceId.isEmpty()) {
                saveImageToInternalStorage("preview_" + deviceId, yuvData, width, height);
            }
        }
        if (isES2Supported) {
            VideoColorSpace colorSpace = decodedVideoFrameData.getColorSpace();

            int videoRawType = decodedVideoFrameData.getMediaFormat();

            openGlUpdate(yuvData, 0, yuvData.length, width, height);

            if (mVideoType != videoRawType) {
                mVideoType = videoRawType;
            }
            // Only NV12 frames are kept, matching the NV12-to-bitmap conversion in doSnapShot.
            if (colorSpace == VideoColorSpace.NV12) {
                synchronized (mSnapshotLock) {
                    mLastYuvFrame = yuvData;
                }
            }
            // Non-H.264 frames are recorded from here in decoded form; H.264 is recorded from the
            // encoded callback instead.
            if (mIsRecording) {
                if (videoRawType != Device.Codec.H264.getValue()) {
                    mVideoRecorder.writeVideo(decodedVideoFrameData);
                }
            }
        }

        // Counted even without ES 2.0, so the first-frame preview and visibility threshold follow
        // frames received.
        mFrameCount++;
    }

    /**
     * Stored for doSnapShot's bitmap conversion.
     */
    @Override
    public void onVideoSizeUpdated(int width, int height) {
        Log.d(TAG, "videoSizeUpdated: " + width + "x" + height);
        mVideoWidth = width;
        mVideoHeight = height;
    }

    /**
     * A data timeout counts as a failed stream. In the foreground the same device is restarted: it
     * is saved first because stopVideo clears mDevice, and with the alias emptied startVideo does
     * not see it as already playing.
     */
    @Override
    public void onDataReceiveTimedOut(long timeout) {
        AppRatingTracker.getInstance(mContext.getApplicationContext()).resetSuccessfulStreamingCount();
        AppRatingTracker.getInstance(mContext.getApplicationContext()).setLastStreamingDuration(0);
        ApplicationCallBackHandler callBackHandler = ApplicationCallBackHandler.get();
        if (callBackHandler.isForeground()) {
            Device tmpDevice = mDevice;
            stopVideo();
            startVideo(tmpDevice);
        }
    }


    /**
     * Frame-rate and quality notifications from the connection are not used.
     */
    @Override
    public void   onAutoAdjustActualReceivedFpsCalculated(double v) {

    }

    @Override
    public void onAutoAdjustFpsChanged(double v) {

    }

    @Override
    public void onAutoAdjustQualityChanged(int i) {

    }

    @Override
    public void onDeviceFpsChanged(double v) {

    }



    /**
     * Listener for the end of a logout. On success it restores the saved API and website hosts,
     * re-saves the account for a normal logout and posts OnLogOutFinishedEvent. Both failure
     * callbacks do nothing.
     */
    public AuthenticationManager.OnLogoutFinishedListener getLogoutFinishedListener = new AuthenticationManager.OnLogoutFinishedListener() {
        @Override
        public void onLogoutSucceeded(final AuthenticationManager.LogoutReason reason) {
            LogUtils.println(TAG, "Logout succeeded");
            // Reset the SdkConfig since we logged out successfully
            SdkConfig.setApiHost(SharedPrefsHelper.getApiHost(mContext));
            SdkConfig.setWebsiteHost(SharedPrefsHelper.getWebsiteHost(mContext));

            String username = RenrizaAccountManager.getInstance().getUsername();
            // Only a normal logout re-saves the account for the current username; other reasons
            // leave the stored account as it is.
            if (reason == AuthenticationManager.LogoutReason.NORMAL) {
                RenrizaAccountManager.getInstance().saveAccount(username, "");
            }

            // Post an event to indicate that the logout was successful

            EventBus.getDefault().post(new OnLogOutFinishedEvent(reason));
        }

        @Override
        public void onLogoutFailed() {
        }

        @Override
        public void onLogoutFailed(final AuthenticationManager.LogoutFailureReason reason) {
        }
    };

}
