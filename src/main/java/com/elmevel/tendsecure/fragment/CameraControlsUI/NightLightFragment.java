/*
 * Drives the shared camera-control layout inherited from the base fragment (title, toggle and seek
 * bar) for a device's night light. onCreate resolves the device from the "deviceAlias" argument,
 * and onCreateView sets the title and toggle texts. onActivityCreated then reads the first light
 * capability and setting to size the seek bar and show the current on/off state and intensity.
 * Toggle taps switch the light through DeviceUpdateUtil and post a CCBrightnessEvent, and seek bar
 * moves send the new intensity; the device must be resolved before onActivityCreated or no control
 * state is set.
 */
package com.elmevel.tendsecure.fragment.CameraControlsUI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.LightCapabilities;
import com.renriza.mobilesdk.LightSettings;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.events.cam_controls.CCBrightnessEvent;
import com.elmevel.tendsecure.util.DeviceUpdateUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class NightLightFragment extends CameraControlsBaseFragment implements View.OnClickListener {

    private LightSettings mLightSettings;
    private LightCapabilities mLightCapabilities;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mDevice was set in onCreate from the arguments; when it is null the method returns at
        // once and the controls keep their layout state.
        initDeviceLightSettings(mDevice);
    }

    public void initDeviceLightSettings(Device device) {
        if (device == null) return;

        List<LightCapabilities> listLightCap = device.getCapabilities().getLightCapabilities();

        // With no light capability the controls are shown off at intensity 0, and the toggle
        // listener is never attached, so taps on it do nothing.
        if (listLightCap == null || listLightCap.isEmpty()) {
            setUiControlsState(false, 0);
            return;
        }

        mLightCapabilities = listLightCap.get(0);//for now, assume all device has 1 light only (nightlight)
        if (mLightCapabilities == null) {
            return;
        }

        // The first setting is paired with the first capability by index. The toggle listener is
        // attached only when this setting is non-null, which is what lets
        // toggleNightLightBrightness read mLightSettings without a check.
        mLightSettings = device.getSettings().getLightsSettings().get(0);

        int maxIntensity = mLightCapabilities.getIntensityMax();
        // The seek bar runs from 0 to the capability's maximum, e.g. a maximum of 100 gives
        // positions 0 through 100.
        mControlSeekBar.setMax(maxIntensity);

        if (mLightSettings != null) {
            mControlToggle.setOnClickListener(this);
            setUiControlsState(isLightOn(), mLightSettings.getIntensity());
        }
    }

    public boolean isLightOn() {
        // The on/off state comes from DeviceUpdateUtil for mDevice, not from mLightSettings.
        return DeviceUpdateUtil.SHARED_INSTANCE.isBrightnessEnabled(mDevice);
    }

    @Override
    public void showTimerPickerDialog() {//No timer for Night Light
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPassedArgument();
    }

    public void getPassedArgument() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String devAlias = bundle.getString("deviceAlias");
            mDevice = DevicesManager.getInstance().getDeviceByAlias(devAlias);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState); //parent layout inflate
        initViews();
        return view;
    }

    public void initViews() {
        mControlTitle.setText(getString(R.string.nightlight_brightness));
        mControlToggle.setText(getString(R.string.icon_on_off));
    }

    @Override
    protected void OnChangeAnalogValue(int progress) {
        DeviceUpdateUtil.SHARED_INSTANCE.updateLightIntensity(mDevice, progress);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.camera_controls_toggle_icon:
                toggleNightLightBrightness();
                break;
        }
    }

    /**
     * Does nothing unless the capability type is NIGHTLIGHT. The UI is updated with the stored
     * intensity right after the command is issued, without waiting for the device to report back.
     */
    private void toggleNightLightBrightness() {
        if (isLightCapable()) {
            if (isLightOn()) {
                DeviceUpdateUtil.SHARED_INSTANCE.turnLightOff(mDevice);
                setUiControlsState(false, mLightSettings.getIntensity());
                EventBus.getDefault().post(new CCBrightnessEvent(false)); //notifies that light has been turned off
            } else {
                DeviceUpdateUtil.SHARED_INSTANCE.turnLightOn(mDevice);
                setUiControlsState(true, mLightSettings.getIntensity());
                EventBus.getDefault().post(new CCBrightnessEvent(true)); //notifies that light has been turned on
            }
        }
    }

    /**
     * True only when a first capability was found and its type is NIGHTLIGHT.
     */
    public boolean isLightCapable() {
        if (mLightCapabilities != null) {
            LightCapabilities.Type intensityType = mLightCapabilities.getType();
            if (intensityType == LightCapabilities.Type.NIGHTLIGHT) {
                return true;
            }
        }

        return false;
    }

}
