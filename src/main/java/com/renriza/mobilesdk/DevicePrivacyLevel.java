/*
 * Enumerates four privacy levels. Each constant carries the same string as its Gson
 * @SerializedName, so getValue() returns the exact JSON token used when the level is serialized or
 * parsed.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public enum DevicePrivacyLevel {
    @Expose @SerializedName("owner") OWNER("owner"),
    @Expose @SerializedName("normal") NORMAL("normal"),
    @Expose @SerializedName("allUsers") ALL_USERS("allUsers"),
    @Expose @SerializedName("world") WORLD("world");

    private final String value;

    DevicePrivacyLevel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
