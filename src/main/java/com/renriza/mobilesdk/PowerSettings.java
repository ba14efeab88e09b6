/*
 * Gson model that holds the battery-level notification settings under "battLvNotification". Its
 * clone copies the nested settings object, so edits made through a clone do not change the
 * original.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PowerSettings implements Cloneable {

    @SerializedName("battLvNotification")
    @Expose
    private BattLvNotificationSettings batteryLevelNotification;

    @Override
    protected PowerSettings clone() {

        try {
            // super.clone only copies the field reference, so the nested settings are replaced
            // with their own clone to avoid two objects sharing them.
            PowerSettings settings = (PowerSettings) super.clone();

            if(settings != null && this.batteryLevelNotification != null) {
                settings.setBattLvNotificationSettings(this.batteryLevelNotification.clone());
            }

            return settings;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }

    public BattLvNotificationSettings getBattLvNotificationSettings() {
        return batteryLevelNotification;
    }

    public void setBattLvNotificationSettings(BattLvNotificationSettings battLvNotificationSettings) {
        this.batteryLevelNotification = battLvNotificationSettings;
    }
}
