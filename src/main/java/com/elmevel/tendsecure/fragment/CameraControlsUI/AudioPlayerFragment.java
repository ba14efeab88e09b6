package com.elmevel.tendsecure.fragment.CameraControlsUI;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renriza.mobilesdk.DevicesManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.events.cam_controls.CCAudioPlayerEvent;
import com.elmevel.tendsecure.util.AppAudioPlayer;

import org.greenrobot.eventbus.EventBus;

/**
 * Speaker control. The toggle starts or stops app audio for mDevice, and the seek bar sets the
 * STREAM_MUSIC volume.
 */
public class AudioPlayerFragment extends CameraControlsBaseFragment implements View.OnClickListener {

    private AudioManager audioManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device is resolved before the view exists. With no arguments, no DevicesManager or
        // an unknown alias, mDevice stays null, and switching on then does nothing.
        getPassedArgument();
        initAndroidAudioManager();

    }

    public void initAndroidAudioManager() {
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
    }

    public void getPassedArgument() {
        Bundle argumentBundle = getArguments();
        if (argumentBundle != null) {
            String deviceAlias = argumentBundle.getString("deviceAlias");
            if (DevicesManager.getInstance() != null)
                mDevice = DevicesManager.getInstance().getDeviceByAlias(deviceAlias);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout and binds the shared views, so initViews() here must
        // run after super.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initViews();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so the seek bar exists. hideTimer() comes last because
        // setUiControlsState(true, ...) makes the timer views visible.
        checkAudioPlayerInitialSettings();
        hideTimer();
    }

    /**
     * Control Timer is not used for speak, so hide its views
     */
    public void hideTimer(){
        mControlRemainingTimeIcon.setVisibility(View.INVISIBLE);
        mControlRemainingTimeText.setVisibility(View.INVISIBLE);
    }

    private void checkAudioPlayerInitialSettings() {
        // The bar range is 0..max stream volume, so a bar position maps directly to a volume index
        // with no scaling.
        mControlSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (AppAudioPlayer.isPlayingAudio()) {
            setUiControlsState(true, progress);

        } else {
            setUiControlsState(false, progress);
        }
    }


    public void initViews() {
        mControlTitle.setText(getString(R.string.audio_speaker));
        mControlToggle.setText(getString(R.string.icon_power));
        mControlToggle.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.camera_controls_toggle_icon) {
            toggleSpeakerVolume();
        }
    }

    /**
     * on toggle speaker click, if it was on then will stop audio player and set its state to off (power off)
     * and if it was off then will start audio player and set its UI state to on state(power on)
     */
    public void toggleSpeakerVolume() {
        //current stream volume
        int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (AppAudioPlayer.isPlayingAudio()) {
            AppAudioPlayer.SHARED_INSTANCE.stopAudio();
            EventBus.getDefault().post(new CCAudioPlayerEvent(false));
            setUiControlsState(false, vol);
        } else {
            // Switching off needs no device. Switching on returns early with no event and no UI
            // change when there is no device.
            if (mDevice == null) {
                return;
            }
            AppAudioPlayer.SHARED_INSTANCE.startAudio(mDevice.getDeviceAlias(), getContext());
            EventBus.getDefault().post(new CCAudioPlayerEvent(true));
            setUiControlsState(true, vol);
        }
        // Hidden again because the on state of setUiControlsState shows the timer views.
        hideTimer();

    }

    /**
     * On speaker volume change, set steam volume value to that value
     *
     * @param progress the steam progress value to be set
     */
    @Override
    protected void OnChangeAnalogValue(int progress) {
        // Flags 0: the volume changes without showing the system volume UI or playing a sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
    }

    @Override
    public void showTimerPickerDialog() {
        // No Timer used here
    }
}
