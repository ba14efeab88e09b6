package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** contains the capabilities of a device that supports the SSID extending method. */
public class WifiExtenderCapabilities {

    /**
     * The SSID broadcast by the extended WiFi radio.
     */
    @Expose
    @SerializedName("ssid")
    private String ssid;


    /**
     * Null when the ssid key was absent from the device response.
     */
    public String getSSID() {
        return this.ssid;
    }

    void setSSID(String ssid) {
        this.ssid = ssid;
    }
}
