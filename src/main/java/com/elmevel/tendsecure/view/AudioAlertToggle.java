/*
 * Two-position switch that turns a device's audio alert events off (left) or on (right). setDevice
 * reads the events flag from the device's mic settings and moves the switch to match, without
 * writing anything back. A tap on the side that is not selected moves the switch and sets the flag
 * in the mic settings. It then sends the whole device through DevicesManager.updateDevice, with
 * this view as the listener, and posts a CCAudioAlertToggleEvent. The result of the update arrives
 * through the two listener callbacks.
 */
package com.elmevel.tendsecure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceCapabilities;
import com.renriza.mobilesdk.DeviceSettings;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.MicSettings;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.events.cam_controls.CCAudioAlertToggleEvent;

import org.greenrobot.eventbus.EventBus;

public class AudioAlertToggle extends BaseToggleView implements DevicesManager.DeviceUpdateListener {

    private MODE mMode;
    /**
     * These strings are the payloads of CCAudioAlertToggleEvent: OFF_MODE goes with the left
     * position and ON_MODE with the right.
     */
    public static final String OFF_MODE = "off_mode";
    public static final String ON_MODE = "on_mode";

    private enum MODE {
        OFF,
        ON
    }

    private static final String TAG = "AudioAlertToggle";
    private Device mDevice;
    private DeviceSettings mDeviceSettings;
    private DeviceCapabilities mDeviceCaps;

    public AudioAlertToggle(Context context) {
        super(context);
        // The labels are set after super() because the icon views exist only once the base
        // constructor has inflated the layout.
        super.setTextForIcons(context.getString(R.string.toggle_off)
                , context.getString(R.string.toggle_on));
    }

    public AudioAlertToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setTextForIcons(context.getString(R.string.toggle_off)
                , context.getString(R.string.toggle_on));
    }

    public AudioAlertToggle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setTextForIcons(context.getString(R.string.toggle_off)
                , context.getString(R.string.toggle_on));
    }

    public MODE getToggleMode() {
        return mMode;
    }

    public void setToggleMode(MODE mode) {
        this.mMode = mode;
    }

    /**
     * A tap on the side that is already selected does nothing. Otherwise the position and
     * highlight change first, then toggle writes the device, then the event is posted. The switch
     * moves and the event is posted even when toggle returns early because no device is set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_pos_icon:
                if (!getPosition().equals(POSITION.LEFTPOS)) {
                    LogUtils.println(TAG, "LEFT POSITION IS SELECTED");
                    setPosition(POSITION.LEFTPOS);
                    setBgColor(POSITION.LEFTPOS);
                    toggle(MODE.OFF);
                    EventBus.getDefault().post(new CCAudioAlertToggleEvent(OFF_MODE));
                }
                break;
            case R.id.right_pos_icon:
                if (!getPosition().equals(POSITION.RIGHTPOS)) {
                    LogUtils.println(TAG, "RIGHT POSITION IS SELECTED");
                    setPosition(POSITION.RIGHTPOS);
                    setBgColor(POSITION.RIGHTPOS);
                    toggle(MODE.ON);
                    EventBus.getDefault().post(new CCAudioAlertToggleEvent(ON_MODE));
                }
                break;
        }
    }

    /**
     * Syncs the switch from the device without calling updateDevice or posting an event. For
     * example, events enabled true puts the switch on the right. A null device, or null settings
     * or capabilities, leaves the position as it is.
     */
    public void setDevice(Device device) {
        this.mDevice = device;
        if (mDevice == null) {
            LogUtils.println(TAG, "device is null");
            return;
        }
        mDeviceCaps = mDevice.getCapabilities();
        mDeviceSettings = mDevice.getSettings();
        if (mDeviceSettings == null || mDeviceCaps == null) {
            return;
        }
        // Any exception while reading the mic settings is printed, and the position stays
        // unchanged.
        try {
            boolean isAudioAlertEventsEnabled = mDeviceSettings.getMicSettings().isEventsEnabled();
            LogUtils.println(TAG, "is audio Alert events enabled : " + isAudioAlertEventsEnabled);
            if (isAudioAlertEventsEnabled) {
                setPosition(POSITION.RIGHTPOS);
                setBgColor(POSITION.RIGHTPOS);
            } else {
                setPosition(POSITION.LEFTPOS);
                setBgColor(POSITION.LEFTPOS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-reads capabilities and settings from the stored device on every call. The flag is changed
     * on the MicSettings object in place, and then the full device goes to updateDevice.
     */
    private void toggle(MODE mode) {
        if (mDevice == null) {
            LogUtils.println(TAG, "device is null");
            return;
        }
        mDeviceCaps = mDevice.getCapabilities();
        mDeviceSettings = mDevice.getSettings();
        if (mDeviceSettings == null || mDeviceCaps == null) {
            return;
        }
        MicSettings msettings = mDeviceSettings.getMicSettings();
        if (mode.equals(MODE.OFF)) {
            LogUtils.println(TAG, "audio alert off");
            msettings.setEventsEnabled(false);
            DevicesManager.getInstance().updateDevice(mDevice, this);
        } else if (mode.equals(MODE.ON)) {
            LogUtils.println(TAG, "audio alert on");
            msettings.setEventsEnabled(true);
            DevicesManager.getInstance().updateDevice(mDevice, this);
        }
    }

    /**
     * Both callbacks only log. Neither moves the switch, so after a failed update the position
     * stays where the tap put it until setDevice runs again.
     */
    @Override
    public void onDeviceUpdated(String sSerialNumber) {
        LogUtils.println(TAG, "Device Successfully updated");
    }

    @Override
    public void onDeviceUpdateFailed(int i, ErrorResponse errorResponse) {
        LogUtils.println(TAG, "Audio Alert changes failed");
    }
}
