/*
 * Holds a device's hardware identity and location as read from JSON through Gson. Most fields map
 * to JSON keys under @Expose. Two fields differ: netcaptureVersion lacks @Expose, and firmwareInfo
 * has no annotations and is set only through its setter. Setters are package-private, so outside
 * code only reads the values.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Hardware details of a device.
 */
public class DeviceHardware {
    @Expose
    @SerializedName("platform")
    private String platform;

    @Expose
    @SerializedName("partnerId")
    private String partnerId;

    @Expose
    @SerializedName("model")
    private String model;

    @Expose
    @SerializedName("firmwareVer")
    private String firmwareVersion;

    @SerializedName("netcaptureVer")
    private String netcaptureVersion;

    @Expose
    @SerializedName("countryCode")
    private String countryCode;

    @Expose
    @SerializedName("latitude")
    private Double latitude;    // annotated as object to allow null

    @Expose
    @SerializedName("longitude")
    private Double longitude;   // annotated as object to allow null

    private FirmwareInfo firmwareInfo;

    /**
     * Get the platform of the device
     *
     * @return the platform name reported for this device.
     */
    public String getPlatform() {
        return platform;
    }

    void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPartnerId() {
        return partnerId;
    }

    void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getModel() {
        return model;
    }

    void setModel(String model) {
        this.model = model;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getNetcaptureVersion() {
        return netcaptureVersion;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Double getLatitude() {
        return latitude;
    }

    /**
     * The parameter is a primitive double that is boxed on assignment. Once set through here,
     * latitude cannot be reset to null.
     */
    void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * As with setLatitude, the primitive parameter means this setter cannot restore the null
     * "unknown" state.
     */
    void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public FirmwareInfo getFirmwareInfo() {
        return firmwareInfo;
    }

    void setFirmwareInfo(FirmwareInfo firmwareInfo) {
        this.firmwareInfo = firmwareInfo;
    }
}
