package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** contains the settings of a device that supports the SSID extending method. */
public class WifiExtenderSettings implements Cloneable {

    @Expose
    @SerializedName("enabled")
    private Boolean enabled;

    public WifiExtenderSettings() {
    }

    /**
     * A shallow copy is enough because the only field is an immutable Boolean.
     */
    @Override
    protected WifiExtenderSettings clone() {
        WifiExtenderSettings copy = null;
        try {
            copy = (WifiExtenderSettings) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }

    public boolean isEnabled() {
        return enabled == null ? false : enabled.booleanValue();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
