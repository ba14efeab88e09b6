package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An internal class that contains settings for configuring the device, such as timezone and device name, etc.
 *
 * @hide
 */
public class DeviceSetupSettings {

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("descr")
    private String description;
    @Expose
    @SerializedName("timeZone")
    private String timeZone;

    /**
     *
     * Gets the name of the device.<br>
     *
     * @return
     *     the name of the device.<br>
     */
    public String getName() {
        return name;
    }

    /**
     *
     * Sets the name of the device.<br>
     *
     * @param name
     *    the name of the device.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     *
     * Gets the device description.<br>
     *
     * @return
     *     the device description.<br>
     */
    public String getDescr() {
        return description;
    }

    /**
     *
     * Sets the description of the device .<br>
     *
     * @param description
     *     the device description
     */
    public void setDescr(String description) {
        this.description = description;
    }

    /**
     *
     * Gets the device time zone.<br>
     *
     * @return
     *   the device time zone.<br>
     */
    public String getTimeZone() {
        return timeZone;
    }

    /**
     *
     * Sets the device time zone.<br>
     *
     * @param timeZone
     *    the device time zone
     */
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
