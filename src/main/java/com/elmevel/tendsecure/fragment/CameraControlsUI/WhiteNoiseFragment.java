/*
 * Camera-control panel that turns white-noise playback on a device's speaker on or off and sets
 * its volume, filling in the title, toggle and seek bar supplied by CameraControlsBaseFragment.
 * onCreate resolves the device from the "deviceAlias" argument. onActivityCreated then reads the
 * device's speaker capabilities and settings to size the slider and show the starting state.
 * Toggle clicks start or stop playback through DeviceUpdateUtil and post CCWhiteNoiseEvent, and
 * slider changes forward the volume.
 */
package com.elmevel.tendsecure.fragment.CameraControlsUI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.SpeakerCapabilities;
import com.renriza.mobilesdk.SpeakerSettings;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.events.cam_controls.CCWhiteNoiseEvent;
import com.elmevel.tendsecure.util.DeviceUpdateUtil;

import org.greenrobot.eventbus.EventBus;

public class WhiteNoiseFragment extends CameraControlsBaseFragment implements View.OnClickListener
{
    /**
     * Set in initDeviceSpeakerSettings; the toggle listener is attached only when it is non-null,
     * so toggleWhiteNoise can read its volume without a check.
     */
    private SpeakerSettings mSpeakerSettings;

    @Override
    public void showTimerPickerDialog() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getPassedArgument();
    }

    public void getPassedArgument()
    {
        Bundle argument = getArguments();
        if (argument != null)
        {
            String alias = argument.getString("deviceAlias");
            // Unlike the talkback screen, this does not check DevicesManager.getInstance() for
            // null first.
            mDevice = DevicesManager.getInstance().getDeviceByAlias(alias);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the base class controls already exist when settings are
        // applied.
        initDeviceSpeakerSettings(mDevice);
    }

    public void initDeviceSpeakerSettings(Device device)
    {
        if (device != null)
        {
            SpeakerCapabilities speakerCapabilities = device.getCapabilities().getSpeakerCapabilities();
            // Without playback support the controls show off at volume 0 and no click listener is
            // attached, so the toggle does nothing.
            if (speakerCapabilities != null && speakerCapabilities.isPlaybackSupported()) {
                int max = speakerCapabilities.getVolumeMax();
                // The slider range matches the device, e.g. a maximum volume of 10 gives positions
                // 0 to 10.
                mControlSeekBar.setMax(max);
                mSpeakerSettings = device.getSettings().getSpeakerSettings();

                if (mSpeakerSettings != null) {
                    mControlToggle.setOnClickListener(this);
                    // The starting on/off state comes from DeviceUpdateUtil's playback flag, not
                    // from the speaker settings object.
                    setUiControlsState(isWhiteNoiseEnabled(), mSpeakerSettings.getVolume());
                }
            }else{
                setUiControlsState(false, 0);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        initViews();
        return rootView;
    }

    public void initViews()
    {
        mControlTitle.setText(getString(R.string.white_noise));
        mControlToggle.setText(getString(R.string.icon_on_off));
    }

    @Override
    protected void OnChangeAnalogValue(int nu)
    {
        // The slider position is passed on unchanged as the speaker volume.
        DeviceUpdateUtil.SHARED_INSTANCE.updateSpeakerVolume(mDevice, nu);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()){
            case R.id.camera_controls_toggle_icon:
                toggleWhiteNoise();
                break;
            default:
                break;
        }
    }

    private boolean isWhiteNoiseEnabled(){
        return DeviceUpdateUtil.SHARED_INSTANCE.isPlaybackEnabled(mDevice);
    }

    private void toggleWhiteNoise(){

        // Each click reads the current playback state and flips it; the UI shows the volume held
        // in mSpeakerSettings rather than the slider position.
        if(isWhiteNoiseEnabled()) {
            DeviceUpdateUtil.SHARED_INSTANCE.stopPlayback(mDevice);

            EventBus.getDefault().post(new CCWhiteNoiseEvent(false));
            setUiControlsState(false, mSpeakerSettings.getVolume());

        }else{
            DeviceUpdateUtil.SHARED_INSTANCE.startPlayback(mDevice);

            EventBus.getDefault().post(new CCWhiteNoiseEvent(true));
            setUiControlsState(true, mSpeakerSettings.getVolume());
        }
    }
}
