/*
 * A capture panel for the live video. One capture button either takes a snapshot or triggers
 * recording, depending on a camera/video toggle, next to a record timer and a no-audio notice. The
 * chosen mode is persisted as the snapshot-mode preference. It is restored in onActivityCreated
 * and updated by CCCameraVideoToggleEvent while the fragment is between onStart and onStop. The
 * fragment registers itself as the record status listener of the shared TendVideoPlayerUtil, whose
 * callbacks update the UI on the UI thread. The capture button stays disabled until the
 * write-storage permission is available.
 */
package com.elmevel.tendsecure.fragment.CameraControlsUI;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.events.cam_controls.CCCameraVideoToggleEvent;
import com.elmevel.tendsecure.listener.RecordStatusListener;
import com.elmevel.tendsecure.util.AppAudioPlayer;
import com.elmevel.tendsecure.util.PermissionManager;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.TendVideoPlayerUtil;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.view.CamVideoToggleView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MediaFragment extends Fragment implements View.OnClickListener, RecordStatusListener {
    public static final String TAG = "MediaFragment";
    private static final String[] PERMISSIONS_WRITE_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * This request code ties the request made in onCreateView to the result handled in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_STORAGE = 1;

    private ImageView mCaptureImg;
    private CamVideoToggleView mCamVideoToggleView;
    private TextView mRecordTimerText;
    private TextView mNoAudioTextView;
    /**
     * Shown the moment recording starts, before the first onRecordTimerText update arrives.
     */
    private static final String RECORD_TIME_ZERO = "0:00";


    @Subscribe
    public void onEvent(CCCameraVideoToggleEvent ccCameraVideoToggleEvent) {
        // The mode is compared case-insensitively, and any other string is ignored. Both branches
        // show the idle icon, hide the timer and save the mode, so handleInitialSettings can
        // restore it later.
        if (ccCameraVideoToggleEvent.getMode().equalsIgnoreCase("camera_mode")) {
            mCaptureImg.setImageResource(R.drawable.photo_off);
            mRecordTimerText.setVisibility(View.INVISIBLE);
            SharedPrefsHelper.setSnapShotMode(getActivity(), true);

        } else if (ccCameraVideoToggleEvent.getMode().equalsIgnoreCase("video_mode")) {
            mCaptureImg.setImageResource(R.drawable.video_off);
            mRecordTimerText.setVisibility(View.INVISIBLE);
            SharedPrefsHelper.setSnapShotMode(getActivity(), false);

        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media, container, false);
        initViews(view);

        // if storage permission granted, mCaptureImg will be enabled
        if (!PermissionManager.requestPermissions(PERMISSION_REQUEST_WRITE_STORAGE, this, PERMISSIONS_WRITE_STORAGE)) {
            if (mCaptureImg != null) {
                mCaptureImg.setEnabled(true);
            }
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The button is enabled only if the request code matches and every listed permission was
        // granted; a denial leaves it disabled.
        if (requestCode == PERMISSION_REQUEST_WRITE_STORAGE && PermissionManager.isFullyGranted(PERMISSIONS_WRITE_STORAGE, permissions, grantResults)) {
            if (mCaptureImg != null) {
                mCaptureImg.setEnabled(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber is registered twice, hence the check. Events
        // posted after onStop unregisters are missed, and the saved preference covers that gap.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handleInitialSettings();
    }

    private void handleInitialSettings() {
        // true means camera (snapshot) mode and false means video mode.
        boolean isCamera = SharedPrefsHelper.getSnapShotMode(getActivity());
        mCamVideoToggleView.setToggleMode(isCamera ? CamVideoToggleView.MODE.CAMERA_MODE : CamVideoToggleView.MODE.VIDEO_MODE);
        // This runs on each onActivityCreated, replacing the listener held by the shared player
        // with this instance.
        TendVideoPlayerUtil.SHARED_INSTANCE.setRecordStatusListener(this);
        if (isCamera) {
            mCaptureImg.setImageResource(R.drawable.photo_off);
            mRecordTimerText.setVisibility(View.INVISIBLE);

        } else {
            // If a recording is already running when the view is rebuilt, the recording UI is
            // restored to the same state onRecordStarted would set.
            if (TendVideoPlayerUtil.SHARED_INSTANCE.isRecording()) {
                mCamVideoToggleView.setToggleEnabled(false);
                if (AppAudioPlayer.isPlayingAudio()) {
                    mNoAudioTextView.setVisibility(View.INVISIBLE);
                } else {
                    mNoAudioTextView.setVisibility(View.VISIBLE);
                }
                mCaptureImg.setImageResource(R.drawable.video_on);
                mRecordTimerText.setVisibility(View.VISIBLE);

            } else {
                mCaptureImg.setImageResource(R.drawable.video_off);
                mRecordTimerText.setVisibility(View.INVISIBLE);
            }

        }

    }

    private void initViews(View view) {
        mNoAudioTextView = (TextView) view.findViewById(R.id.no_audio_text_view);
        mCamVideoToggleView = (CamVideoToggleView) view.findViewById(R.id.cam_video_toggle);
        mRecordTimerText = (TextView) view.findViewById(R.id.record_timer);
        mCaptureImg = (ImageView) view.findViewById(R.id.capture_image);
        mCaptureImg.setOnClickListener(this);
        // Starts disabled so no capture can happen before the permission check in onCreateView.
        mCaptureImg.setEnabled(false);
    }


    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.capture_image) {
            // The action follows the toggle view's current mode, not the saved preference.
            CamVideoToggleView.MODE captureMode = mCamVideoToggleView.getToggleMode();

            if (captureMode.equals(CamVideoToggleView.MODE.CAMERA_MODE)) {
                doSnapShot();
            } else if (captureMode.equals(CamVideoToggleView.MODE.VIDEO_MODE)) {
                doRecording();
            }

        }
    }


    private void doSnapShot() {
        playShootSound();
        // The shutter sound is started before the snapshot request, so it plays even if the
        // snapshot itself fails.
        TendVideoPlayerUtil.SHARED_INSTANCE.doSnapShot();
    }


    private void doRecording() {
        // No UI changes here; the icon, timer and toggle change only through the onRecordStarted
        // and onRecordStopped callbacks.
        TendVideoPlayerUtil.SHARED_INSTANCE.doLiveRecording();

    }


    private void playShootSound() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int audioStreamType = AudioManager.STREAM_NOTIFICATION;
        int streamVolume = audioManager.getStreamVolume(audioStreamType);
        // Nothing plays when the notification stream is at zero volume. MediaPlayer.create returns
        // null on failure, and each player releases itself when playback completes.
        if (streamVolume != 0) {
            MediaPlayer mediaPlayer = MediaPlayer.create(activity, R.raw.camera_click);
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(mp -> mp.release());
                mediaPlayer.start();
            }
        }
    }

    private void playRecordSound(boolean isStarted) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int audioStreamType = AudioManager.STREAM_NOTIFICATION;
        int streamVolume = audioManager.getStreamVolume(audioStreamType);
        if (streamVolume != 0) {
            MediaPlayer mediaPlayer;
            // true picks the start clip and false picks the stop clip.
            if (isStarted) {
                mediaPlayer = MediaPlayer.create(activity, R.raw.video_record_start);
            } else {
                mediaPlayer = MediaPlayer.create(activity, R.raw.video_record_stop);
            }

            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(mp -> mp.release());
                mediaPlayer.start();
            }
        }
    }


    @Override
    public void onRecordStarted() {
        // The callback may arrive after the fragment is detached or the activity is finishing. In
        // that case the sound and UI updates are skipped.
        if (!Utils.isActivityAlive(getActivity()) || !isAdded()) {
            return;
        }
        playRecordSound(true);
        // The view updates are posted with runOnUiThread so they also work when the callback comes
        // from a background thread.
        getActivity().runOnUiThread(() -> {
            mCamVideoToggleView.setToggleEnabled(false);
            // The no-audio notice is visible exactly when the speaker audio is not playing, the
            // same rule handleInitialSettings applies.
            if (AppAudioPlayer.isPlayingAudio()) {
                mNoAudioTextView.setVisibility(View.INVISIBLE);
            } else {
                mNoAudioTextView.setVisibility(View.VISIBLE);
            }
            mRecordTimerText.setText(RECORD_TIME_ZERO);
            mRecordTimerText.setVisibility(View.VISIBLE);
            mCaptureImg.setImageResource(R.drawable.video_on);
        });
    }

    @Override
    public void onRecordStopped() {
        if (!Utils.isActivityAlive(getActivity()) || !isAdded()) {
            return;
        }
        playRecordSound(false);
        getActivity().runOnUiThread(() -> {
            // Switching between camera and video is locked while recording and unlocked again
            // here.
            mCamVideoToggleView.setToggleEnabled(true);
            mNoAudioTextView.setVisibility(View.INVISIBLE);
            mRecordTimerText.setVisibility(View.INVISIBLE);
            mCaptureImg.setImageResource(R.drawable.video_off);
        });
    }

    @Override
    public void onRecordTimerText(String text) {
        if (!Utils.isActivityAlive(getActivity()) || !isAdded()) {
            return;
        }
        // The text is shown as given, replacing the "0:00" set at start.
        getActivity().runOnUiThread(() -> mRecordTimerText.setText(text));
    }

    @Override
    public void onRecordTimeout() {
        if (!Utils.isActivityAlive(getActivity()) || !isAdded()) {
            return;
        }
        // Only a toast is shown here. Resetting the recording UI is left to onRecordStopped.
        getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "Stop recording after limit", Toast.LENGTH_SHORT).show());

    }
}
