/*
 * Holds a camera's user-adjustable settings, read from and written to JSON through Gson keys such
 * as "res", "fps" and "ir". Getters turn missing booleans into false and missing rotation or IR
 * values into enum defaults, while other numbers and strings come back as null. Most public
 * setters assign only when the field is null or differs from the new value. clone returns a copy
 * whose nested viewState and motionService are cloned as well, so the copy can be edited without
 * changing the original.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CamSettings implements Cloneable {
    @SerializedName("res")
    @Expose
    private String resolutionId;
    @SerializedName("fps")
    @Expose
    private Double fps;
    @SerializedName("quality")
    @Expose
    private Integer quality;
    @SerializedName("rotation")
    @Expose
    private Integer rotation;
    @SerializedName("ir")
    @Expose
    private Integer irMode;
    @SerializedName("motionEnabled")
    @Expose
    private Boolean motionEnabled;
    @SerializedName("motionSens")
    @Expose
    private Integer motionSensitivity;
    @SerializedName("videoAutoAdjust")
    @Expose
    private Boolean videoAutoAdjust;

    /**
     * Carries no Gson annotations and is set only through the package-private setAesKey.
     */
    @Deprecated
    private String aesKey;
    @SerializedName("viewState")
    @Expose
    private ViewState viewState;
    @SerializedName("motionService")
    @Expose
    private DeviceServiceSettings motionService;
    @SerializedName("motionZoneMask")
    @Expose
    private String motionZoneMask;

    @SerializedName("burnInTimestampLive")
    @Expose
    private Boolean burnInTimestampLive;
    @SerializedName("burnInTimestampRecording")
    @Expose
    private Boolean burnInTimestampRecording;

    /**
     * Object.clone copies every field by reference. The String and boxed fields are immutable and
     * can be shared, but viewState and motionService are cloned separately so that edits to the
     * copy do not reach the original. If CloneNotSupportedException is thrown, the stack trace is
     * printed and null is returned.
     */
    @Override
    protected CamSettings clone() {
        CamSettings copy = null;

        try {
            copy = (CamSettings) super.clone();

            if (copy != null) {
                if (this.viewState != null) {
                    copy.viewState = this.viewState.clone();
                }

                if (this.motionService != null) {
                    copy.motionService = this.motionService.clone();
                }
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return copy;
    }

    public boolean isVideoAutoAdjustEnabled() {
        return videoAutoAdjust == null ? false : videoAutoAdjust.booleanValue();
    }

    public void setVideoAutoAdjust(boolean videoAutoAdjust) {
        // Assigns only when the field is null or holds the other value, so after any call the
        // getter reports the value that was passed.
        if ((this.videoAutoAdjust == null) || (this.videoAutoAdjust.booleanValue() != videoAutoAdjust)) {
            this.videoAutoAdjust = videoAutoAdjust;
        }
    }

    public String getResolutionId() {
        return resolutionId;
    }

    /**
     * A null resolution leaves the current id unchanged. When the resolution has no id, its
     * toString text is stored instead.
     */
    public void setResolution(Resolution res) {
        if (res == null) {
            return;
        }

        String resolutionId = res.getId();
        if (resolutionId != null) {
            this.resolutionId = resolutionId;
        } else {
            this.resolutionId = res.toString();
        }
    }

    /**
     * Set a specific resolution ID.
     *
     * @param resId
     */
    public void setResolution(String resId) {
        this.resolutionId = resId;
    }

    public Double getFps() {
        return fps;
    }

    public void setFps(double fps) {
        if ((this.fps == null) || (this.fps.doubleValue() != fps)) {
            this.fps = fps;
        }
    }

    public Integer getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        if ((this.quality == null) || (this.quality.intValue() != quality)) {
            this.quality = quality;
        }
    }

    /**
     * A missing rotation reads as REGULAR. A stored code goes through Device.Rotation.fromValue,
     * so 4 gives UPSIDE_DOWN and an unknown 7 gives REGULAR.
     */
    public Device.Rotation getRotation() {
        if (this.rotation == null) {
            return Device.Rotation.REGULAR;
        }

        return Device.Rotation.fromValue(this.rotation.intValue());
    }

    /**
     * The argument must not be null, because getValue is called on it first; the enum is stored as
     * its integer code, for example MIRROR as 2.
     */
    public void setRotation(Device.Rotation rotation) {
        int rotationValue = rotation.getValue();
        if ((this.rotation == null) || (this.rotation.intValue() != rotationValue)) {
            this.rotation = rotationValue;
        }
    }

    /**
     * A missing value reads as NONE, and unknown codes also map to NONE through fromValue, while 2
     * gives AUTO.
     */
    public Device.IRMode getIrMode() {
        if (this.irMode == null) {
            return Device.IRMode.NONE;
        }

        return Device.IRMode.fromValue(this.irMode.intValue());
    }

    public void setIrMode(Device.IRMode irMode) {
        int irModeValue = irMode.getValue();
        if ((this.irMode == null) || (this.irMode.intValue() != irModeValue)) {
            this.irMode = irModeValue;
        }
    }

    public boolean isMotionEnabled() {
        return motionEnabled == null ? false : motionEnabled.booleanValue();
    }

    public void setMotionEnabled(boolean motion) {
        if ((this.motionEnabled == null) || (this.motionEnabled.booleanValue() != motion)) {
            this.motionEnabled = motion;
        }
    }

    public Integer getMotionSensitivity() {
        return motionSensitivity;
    }

    /**
     * Assigns every time, unlike the neighbouring setters, and does not check the value against
     * any capability range.
     */
    public void setMotionSensitivity(int motionSensitivity) {
        this.motionSensitivity = motionSensitivity;
    }

    public String getAesKey() {
        return aesKey;
    }

    void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public ViewState getViewState() {
        return viewState;
    }

    void setViewState(ViewState viewState) {
        this.viewState = viewState;
    }

    public DeviceServiceSettings getMotionServiceSettings() {
        return motionService;
    }

    void setMotionServiceSettings(DeviceServiceSettings motionService) {
        this.motionService = motionService;
    }

    public String getMotionZoneMask() {
        return motionZoneMask;
    }

    /**
     * A null argument replaces a non-null mask with null, because equals(null) is false; an equal
     * string leaves the field as is.
     */
    public void setMotionZoneMask(String motionZoneMask) {
        if ((this.motionZoneMask == null) || !this.motionZoneMask.equals(motionZoneMask)) {
            this.motionZoneMask = motionZoneMask;
        }
    }

    public boolean getBurnInTimestampLive() {
        return burnInTimestampLive == null ? false : burnInTimestampLive.booleanValue();
    }

    public void setBurnInTimestampLive(boolean burnInTimestampLive) {
        if ((this.burnInTimestampLive == null) || (this.burnInTimestampLive.booleanValue() != burnInTimestampLive)) {
            this.burnInTimestampLive = burnInTimestampLive;
        }
    }

    public boolean getBurnInTimestampRecording() {
        return burnInTimestampRecording == null ? false : burnInTimestampRecording.booleanValue();
    }

    public void setBurnInTimestampRecording(boolean burnInTimestampRecording) {
        if ((this.burnInTimestampRecording == null) || (this.burnInTimestampRecording.booleanValue() != burnInTimestampRecording)) {
            this.burnInTimestampRecording = burnInTimestampRecording;
        }
    }
}
