package com.elmevel.tendsecure.model;

/**
 * One row of a settings option list. The zone id is set only for time zone rows.
 */
public class CameraSettingOptionsModel {

    private String mDisplayName;
    private String mZoneId;

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
    }

    public String getZoneId() {
        return mZoneId;
    }

    public void setZoneId(String zoneId) {
        this.mZoneId = zoneId;
    }
}
