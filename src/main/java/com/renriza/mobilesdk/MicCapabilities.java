package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Filled by Gson from server JSON. An absent flag reads as false.
 */
public class MicCapabilities {
    @Expose @SerializedName("events") private Boolean eventsSupported;

    public MicCapabilities() {
    }

    public boolean isEventsSupported() {
        if (eventsSupported == null) {
            return false;
        }
        return eventsSupported;
    }
}
