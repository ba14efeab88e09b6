/*
 * Gson-mapped push-support flag. The Boolean stays null when the JSON has no "push" key.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BattLvNotificationCapalities {
    @Expose
    @SerializedName("push")
    private Boolean pushNotificationSupported;

    public Boolean isPushNotificationSupported() { return pushNotificationSupported; }
}
