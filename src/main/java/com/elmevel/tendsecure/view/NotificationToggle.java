/*
 * Two-position switch that shows and changes whether a device sends push notifications: left means
 * off and right means on. setDevice reads the flag through the device's settings, mic settings and
 * service settings, then moves the switch to match; if the mic settings have no service settings,
 * it attaches new empty ones. A click on the other icon moves the switch, writes the new flag into
 * the notification settings and asks DevicesManager to update the device, with this view as
 * listener. Clicks change nothing on the device until setDevice has been given a non-null device.
 */
package com.elmevel.tendsecure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceCapabilities;
import com.renriza.mobilesdk.DeviceServiceSettings;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.MicSettings;
import com.renriza.mobilesdk.NotificationSettings;
import com.elmevel.tendsecure.R;

public class NotificationToggle extends BaseToggleView implements DevicesManager.DeviceUpdateListener {

    private final static String TAG = NotificationToggle.class.getSimpleName();

    /**
     * Device whose settings are read and written; toggle does nothing while this is null.
     */
    private Device mDevice = null;
    /**
     * Notification settings whose push flag toggle writes; setDevice clears it and toggle re-reads
     * it from mServiceSettings.
     */
    private NotificationSettings mNotificationSettings = null;
    /**
     * Service settings found or created in setDevice; stays null when the device has no mic
     * settings.
     */
    private DeviceServiceSettings mServiceSettings = null;

    /**
     * Each constructor passes the toggle_off and toggle_on strings, in that order, to the base
     * class as the icon texts.
     */
    public NotificationToggle(Context context) {
        super(context);

        super.setTextForIcons(context.getString(R.string.toggle_off), context.getString(R.string.toggle_on));
    }

    public NotificationToggle(Context context, AttributeSet attrs) {
        super(context, attrs);

        super.setTextForIcons(context.getString(R.string.toggle_off), context.getString(R.string.toggle_on));
    }

    public NotificationToggle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        super.setTextForIcons(context.getString(R.string.toggle_off), context.getString(R.string.toggle_on));
    }

    @Override
    public void onClick(View v) {
        // A click on the icon that is already selected does nothing, so a repeated tap sends no
        // second update.
        switch (v.getId()) {
            case R.id.left_pos_icon:
                if (!getPosition().equals(POSITION.LEFTPOS)) {
                    LogUtils.println(TAG, "LEFT POSITION IS SELECTED");
                    setPosition(POSITION.LEFTPOS);
                    setBgColor(POSITION.LEFTPOS);
                    toggle(MODE.OFF);
                }
                break;
            case R.id.right_pos_icon:
                if (!getPosition().equals(POSITION.RIGHTPOS)) {
                    LogUtils.println(TAG, "RIGHT POSITION IS SELECTED");
                    setPosition(POSITION.RIGHTPOS);
                    setBgColor(POSITION.RIGHTPOS);
                    toggle(MODE.ON);
                }
                break;
        }
    }

    /**
     * Moves the switch to match the device's push flag without sending any update; a null device
     * is stored, but the position and cached settings are left as they were.
     */
    public void setDevice(Device device) {
        mDevice = device;

        if (mDevice != null) {
            // Stays false when the device has no settings or no mic settings, so such a device
            // shows as off.
            boolean pushEnabled = false;

            // Cleared so that nothing from a previously set device is reused.
            mServiceSettings = null;
            mNotificationSettings = null;

            // Update the toggle based on the push notifications
            MicSettings micSettings = mDevice.getSettings() != null ? mDevice.getSettings().getMicSettings() : null;
            if (micSettings != null) {
                mServiceSettings = micSettings.getDeviceServiceSettings();

                // If device service setting were null, init to create a new instance by default
                if (mServiceSettings == null) {
                    // Attaching it to the mic settings, with a fresh notification settings object
                    // inside, gives toggle something to write into later.
                    mServiceSettings = new DeviceServiceSettings();
                    micSettings.setDeviceServiceSettings(mServiceSettings);

                    // Also set the notification settings.
                    NotificationSettings notificationSettings = new NotificationSettings();
                    mServiceSettings.setNotificationSettings(notificationSettings);
                }

                NotificationSettings notificationSettings = mServiceSettings.getNotificationSettings();
                // A missing notification settings object also counts as off.
                pushEnabled = notificationSettings != null && notificationSettings.isPushNotificationEnabled();
            }

            if (pushEnabled) {
                setPosition(POSITION.RIGHTPOS);
                setBgColor(POSITION.RIGHTPOS);
            } else {
                setPosition(POSITION.LEFTPOS);
                setBgColor(POSITION.LEFTPOS);
            }
        }
    }

    /**
     * Returns quietly, changing nothing, when the device, its settings, its capabilities or its
     * notification settings are missing.
     */
    private void toggle(MODE mode) {
        if (mDevice == null) {
            LogUtils.println(TAG, "device is null");
            return;
        }

        // Capabilities are only checked for null; a device without them cannot be changed from
        // here.
        DeviceCapabilities deviceCapabilities = mDevice.getCapabilities();
        if (mDevice.getSettings() == null || deviceCapabilities == null) {
            /*Device settings not available*/
            return;
        }

        // Service settings can be null here.
        if (mServiceSettings != null) {
            // Re-read on every call, so the object set up by the latest setDevice is the one
            // written.
            mNotificationSettings = mServiceSettings.getNotificationSettings();
        }

        if (mNotificationSettings == null) {
            LogUtils.println(TAG, "notification settings are null");
            return;
        }

        if (mode.equals(MODE.OFF)) {
            LogUtils.println(TAG, "turning notification off");

            // Turn off notifications
            mNotificationSettings.setPushNotificationEnabled(false);
            // The result comes back to this view through onDeviceUpdated or onDeviceUpdateFailed.
            DevicesManager.getInstance().updateDevice(mDevice, this);

        } else if (mode.equals(MODE.ON)) {
            LogUtils.println(TAG, "turning notification on");

            // Turn on notifications
            mNotificationSettings.setPushNotificationEnabled(true);
            DevicesManager.getInstance().updateDevice(mDevice, this);
        }
    }

    /**
     * Both callbacks only log; neither one moves the switch.
     */
    @Override
    public void onDeviceUpdated(String s) {
        LogUtils.println(TAG, "Device Successfully updated");
    }

    @Override
    public void onDeviceUpdateFailed(int i, ErrorResponse errorResponse) {
        LogUtils.println(TAG, "Notification changes failed");
    }

    /**
     * Direction of a change, chosen in onClick from the icon that was clicked.
     */
    private enum MODE {
        OFF,
        ON
    }
}
