/*
 * Gson model that carries the battery-level notification capabilities read from the
 * "battLvNotification" JSON key.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PowerCapabilities {

    @SerializedName("battLvNotification")
    @Expose
    private BattLvNotificationCapalities batteryLevelNotification;

    public BattLvNotificationCapalities getBattLvNotificationCapalities() {
        return batteryLevelNotification;
    }
}
