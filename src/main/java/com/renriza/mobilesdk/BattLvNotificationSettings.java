/*
 * Gson-mapped push-notification setting that can be copied with clone so a copy can be changed
 * apart from the original.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BattLvNotificationSettings implements Cloneable {

    @Expose
    @SerializedName("push")
    private Boolean pushNotificationEnabled;

    /**
     * super.clone makes a field-by-field copy, and the only field is an immutable Boolean, so the
     * copy shares nothing mutable. If cloning threw, this would return null.
     */
    @Override
    protected BattLvNotificationSettings clone() {
        BattLvNotificationSettings clonedBatteryNotificationSettings = null;
        try {
            clonedBatteryNotificationSettings = (BattLvNotificationSettings)super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clonedBatteryNotificationSettings;
    }

    /**
     * Null when the JSON had no "push" key; the setter autoboxes, so after a set the value is
     * never null.
     */
    public Boolean isPushNotificationEnabled() { return pushNotificationEnabled; }
    public void setPushNotificationEnabled(boolean enable) { pushNotificationEnabled = enable; }
}
