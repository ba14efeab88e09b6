/*
 * Holds the notification settings of one device service, mapped by Gson under "notification".
 * clone makes a deep copy of that block, so changing the copy's notification settings leaves the
 * original unchanged.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Settings of a device service such as motion or audio events; the counterpart of
 * DeviceServiceCapabilitiesSimple.
 */
public class DeviceServiceSettings implements Cloneable {
    @Expose
    @SerializedName("notification")
    private NotificationSettings notification;

    public DeviceServiceSettings() {
    }

    /**
     * Null is returned only if cloning throws, after the trace is printed.
     */
    @Override
    protected DeviceServiceSettings clone() {
        DeviceServiceSettings copy = null;
        try {
            copy = (DeviceServiceSettings) super.clone();
            if (copy != null && this.notification != null) {
                copy.notification = this.notification.clone();
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }

    public NotificationSettings getNotificationSettings() {
        return notification;
    }

    public void setNotificationSettings(NotificationSettings notificationSettings) {
        this.notification = notificationSettings;
    }
}
