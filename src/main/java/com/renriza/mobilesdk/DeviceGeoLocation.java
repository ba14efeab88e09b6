package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Location details of a device as read from JSON. The coordinates and flags use wrapper types so
 * they stay null when the JSON omits them.
 */
public class DeviceGeoLocation {
    @Expose
    @SerializedName("latitude")
    private Double latitude;    // annotated as object to allow null

    @Expose
    @SerializedName("longitude")
    private Double longitude;    // annotated as object to allow null

    /**
     * Read from "isEu", while the field and its getter are named without the "is".
     */
    @Expose
    @SerializedName("isEu")
    private Boolean eu;    // annotated as object to allow null

    @Expose
    @SerializedName("isBipaRestricted")
    private Boolean bipaRestricted;    // annotated as object to allow null

    @Expose
    @SerializedName("regionCode")
    private String regionCode;

    @Expose
    @SerializedName("countryCode")
    private String countryCode;

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public boolean isEu() {
        return Boolean.TRUE.equals(eu);
    }

    public boolean isBipaRestricted() {
        return Boolean.TRUE.equals(bipaRestricted);
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
