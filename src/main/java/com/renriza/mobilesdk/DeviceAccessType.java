/*
 * Access levels written as the JSON strings "live", "event", "manage" and "admin". Gson maps them
 * through @SerializedName, and getValue returns the same string.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public enum DeviceAccessType {
    @Expose
    @SerializedName("live")
    LIVE("live"),

    @Expose
    @SerializedName("event")
    EVENT("event"),

    @Expose
    @SerializedName("manage")
    MANAGE("manage"),

    @Expose
    @SerializedName("admin")
    ADMIN("admin");

    private final String value;

    private DeviceAccessType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
