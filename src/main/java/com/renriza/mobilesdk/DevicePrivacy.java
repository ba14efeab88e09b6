/*
 * A Gson-mapped privacy record linking a device to an access type and a privacy level, plus a
 * status string. Unlike the other device models, its setters are public. The record id has only a
 * getter.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DevicePrivacy {
    // Annotated Fields
    @Expose
    @SerializedName("id")
    private String recordId;

    @Expose
    @SerializedName("deviceId")
    private String deviceId;

    @Expose
    @SerializedName("accessType")
    private DeviceAccessType accessType;

    @Expose
    @SerializedName("privacyLevel")
    private DevicePrivacyLevel privacyLevel;

    /**
     * Status is kept as a raw String, so any value the JSON holds is stored without checking.
     */
    @Expose
    @SerializedName("status")
    private String status;

    // Methods
    public String getId() {
        // The getter is named getId, but it returns recordId, which is mapped from the JSON key
        // "id".
        return recordId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public DeviceAccessType getAccessType() {
        return accessType;
    }

    public void setAccessType(DeviceAccessType accessType) {
        this.accessType = accessType;
    }

    public DevicePrivacyLevel getPrivacyLevel() {
        return privacyLevel;
    }

    public void setPrivacyLevel(DevicePrivacyLevel privacyLevel) {
        this.privacyLevel = privacyLevel;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
