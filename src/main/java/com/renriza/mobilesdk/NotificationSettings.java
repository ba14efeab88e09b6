package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Notification switches of a device service; the counterpart of NotificationCapabilities.
 */
public class NotificationSettings implements Cloneable {
    @Expose @SerializedName("push") private Boolean pushNotificationEnabled;
    @Expose @SerializedName("email") private Boolean emailNotificationEnabled;

    public NotificationSettings() {
    }

    /**
     * A shallow copy is enough because both fields are immutable Booleans.
     */
    @Override
    protected NotificationSettings clone() {
        NotificationSettings copy = null;
        try {
            copy = (NotificationSettings) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }

    /**
     * Unset reads as false.
     */
    public boolean isPushNotificationEnabled() {
        if (pushNotificationEnabled == null) {
            return false;
        }
        return pushNotificationEnabled;
    }

    public void setPushNotificationEnabled(boolean enable) {
        pushNotificationEnabled = enable;
    }

    public void setEmailNotificationEnabled(boolean enable) {
        emailNotificationEnabled = enable;
    }
}
