/*
 * Reuses the camera-control layout to play a random "minion" audio track on a device and to set
 * its speaker volume. The device comes from the "deviceAlias" argument in onCreate. onCreateView
 * sets the texts, attaches the touch listener and sizes the seek bar from the speaker capability
 * and settings, and onActivityCreated hides the timer views. Pressing the toggle checks the
 * firmware version, then asks DevicesManager to play TRACK_ID with this fragment as the status
 * listener. The toggle stays disabled and highlighted until the track reports STARTED or the
 * request fails, and each of these changes posts an OnRandomizedMinionTapEvent.
 */
package com.elmevel.tendsecure.fragment.CameraControlsUI;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.renriza.mobilesdk.AudioTrackStatus;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.SpeakerCapabilities;
import com.renriza.mobilesdk.SpeakerSettings;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.events.main.OnRandomizedMinionTapEvent;
import com.elmevel.tendsecure.util.DeviceUpdateUtil;
import com.elmevel.tendsecure.util.Utils;

import org.greenrobot.eventbus.EventBus;

public class RandomizedMinionSpeakFragment extends CameraControlsBaseFragment implements DevicesManager.AudioTrackStatusListener {

    private static final String TAG = RandomizedMinionSpeakFragment.class.getSimpleName();

    private static final String TRACK_ID = "random:minion";
    /**
     * Compared with the digits of the firmware version string; a lower number shows an upgrade
     * dialog instead of playing the track.
     */
    private static final int FW_THRESHOLD = 10008;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPassedArgument();
    }

    public void getPassedArgument() {
        // A missing or empty alias leaves mDevice unchanged; any exception is printed and
        // swallowed, so creation goes on.
        try {
            Bundle bundle = getArguments();
            if (bundle != null) {
                String devAlias = bundle.getString("deviceAlias");
                if (devAlias != null && !devAlias.isEmpty()) {
                    mDevice = DevicesManager.getInstance().getDeviceByAlias(devAlias);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initViews();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hideTimer();
    }

    private void initViews() {
        mControlTitle.setText(getString(R.string.minion_speak));
        mControlToggle.setText(getString(R.string.icon_talk_back_minion));

        mControlToggle.setOnTouchListener(_randomMinionTouchListener);
        initSeekBar(mControlSeekBar);
    }

    private void initSeekBar(SeekBar seekBar) {
        // Without a device the seek bar keeps its layout defaults.
        if (mDevice == null)
            return;

        int volumeProgres = 0;
        int volumeMax = 0;

        SpeakerCapabilities speakerCapabilities = mDevice.getCapabilities().getSpeakerCapabilities();
        // With no speaker capability, max and progress are left untouched; with a capability but
        // no settings, progress is set to 0.
        if (speakerCapabilities != null) {
            volumeMax = speakerCapabilities.getVolumeMax();
            SpeakerSettings speakerSettings = mDevice.getSettings().getSpeakerSettings();
            if (speakerSettings != null) {
                volumeProgres = speakerSettings.getVolume();
            }

            seekBar.setMax(volumeMax);
            seekBar.setProgress(volumeProgres);
        }
    }

    private void setColorOn(boolean flag) {
        // Skips all work when Utils.isActivityAlive reports the activity gone, since this is also
        // reached from the asynchronous audio callbacks.
        if (!Utils.isActivityAlive(getActivity())) {
            return;
        }

        // flag true disables the toggle, shows it white and posts the event with false; flag false
        // re-enables it, dims it and posts the event with true.
        mControlToggle.setEnabled(!flag);
        if (flag) {
            mControlToggle.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_white));
            EventBus.getDefault().post(new OnRandomizedMinionTapEvent(false));
        } else {
            mControlToggle.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_black_alpha_50));
            EventBus.getDefault().post(new OnRandomizedMinionTapEvent(true));
        }
    }

    @Override
    protected void OnChangeAnalogValue(int progress) {
        // The base handler runs first, then the new volume is sent to the device.
        super.OnChangeAnalogValue(progress);
        DeviceUpdateUtil.SHARED_INSTANCE.updateSpeakerVolume(mDevice, progress);
    }

    private View.OnTouchListener _randomMinionTouchListener = (v, event) -> {

        // Playback starts only on ACTION_DOWN. Every event is consumed by returning true, so the
        // toggle gets no normal click handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            boolean isVoicePlayed = playRandomMinionVoice();

            if (!isVoicePlayed) { //don't change color if fw cannot play the audio
                return true;
            }

            // The toggle stays disabled until onAudioTrackStatusChanged or
            // onAudioTrackStatusChangeFailed calls setColorOn(false).
            setColorOn(true);
        }

        return true;
    };

    @Override
    public void showTimerPickerDialog() {
    }

    public void hideTimer() {
        mControlRemainingTimeIcon.setVisibility(View.INVISIBLE);
        mControlRemainingTimeText.setVisibility(View.INVISIBLE);
    }

    private boolean playRandomMinionVoice() {
        if (mDevice == null) {
            return false;
        }
        // On old firmware the dialog is shown and false is returned, so the toggle is not
        // highlighted.
        if (isUpgradeFW()) {
            showFwUpgradeDialog();
            return false;
        } else {
            // Playback is asynchronous; its outcome arrives through the listener callbacks at the
            // end of this class.
            DevicesManager.getInstance().playAudioTrack(mDevice.getDeviceId(), TRACK_ID, this);
            return true;
        }
    }

    private void showFwUpgradeDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_firmware_upgrade)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.ok_txt), null)
                .show();
    }

    private boolean isUpgradeFW() {
        boolean isUpgrade = false;
        String firmwareVer = mDevice.getHardware().getFirmwareVersion();
        // Every non-digit is stripped, e.g. "1.0.008" becomes 10008, which equals FW_THRESHOLD and
        // needs no upgrade, while "1.0.007" gives 10007 and does. A version with no digits, or too
        // many for an int, makes Integer.valueOf throw NumberFormatException.
        String firmwareVerNumStr = firmwareVer.replaceAll("[^0-9]", "");

        int firmwareVerNum = Integer.valueOf(firmwareVerNumStr);
        if (firmwareVerNum < FW_THRESHOLD) {
            isUpgrade = true;
        }

        return isUpgrade;
    }

    // Re-enables the toggle once the track has started playing
    @Override
    public void onAudioTrackStatusChanged(String audioTrackId, AudioTrackStatus trackStatus) {
        LogUtils.println(TAG, "audio track status " + trackStatus.name());
        // Statuses other than STARTED are only logged, and they leave the toggle disabled.
        if (AudioTrackStatus.STARTED == trackStatus) {
            setColorOn(false);
        }
    }

    // Re-enables the toggle when the track could not be played
    @Override
    public void onAudioTrackStatusChangeFailed(int i, ErrorResponse errorResponse) {
        setColorOn(false);
    }
}
