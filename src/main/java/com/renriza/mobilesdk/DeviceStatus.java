package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An internal class that is used to communicate Device status ( get or set)
 *
 * @hide
 */
public class DeviceStatus {

    @Expose
    @SerializedName("online")
    private Boolean online;

    @Expose
    @SerializedName("upgradeInProgress")
    private Boolean upgradeInProgress;

    @Expose
    @SerializedName("pwr")
    private DevicePower pwr;

    @Expose
    @SerializedName("geoLocation")
    private DeviceGeoLocation geoLocation;

    // not in JSON format
    private boolean afterFirmwareUpdate = false;

    /**
     *
     * Checks if the device is online.<br>
     *
     * @return
     *       true if the device is online and false if the device is offline.<br>
     */
    public boolean isOnline() {
        if ( this.online == null) {
            return false;
        } else {
            return online;
        }
    }

    /**
     *
     * Checks if the device is in the middle of firmware upgrading.<br>
     *
     * @return
     *         true if the device is in the middle of firmware upgrading and false if the device is not.<br>
     */
    public boolean isFirmwareUpgradeInProgress() {
        if ( this.upgradeInProgress == null) {
            return false;
        } else {
            return upgradeInProgress;
        }
    }

    /**
     *
     * Sets the value showing whether the device is in the middle of firmware upgrading.<br>
     *
     * This api is to used internally by the SDK only.
     *
     * @param upgradeInProgress
     *          true if the device is in the middle of firmware upgrading.
     */
    public void setFirmwareUpdateInProgress(boolean upgradeInProgress) {
        this.upgradeInProgress = upgradeInProgress;
        if ( this.upgradeInProgress ) {
            afterFirmwareUpdate = true;
        }
    }

    // bit 0x1: offline, bit 0x80000: firmware upgrade in progress
    void setStatusFlags(int statusFlags) {
        if ((statusFlags & 0x1) != 0) {
            this.online = false;
        } else {
            this.online = true;
        }
        if ((statusFlags & 0x80000) != 0) {
            this.upgradeInProgress = true;
            this.afterFirmwareUpdate = true;
        } else {
            this.upgradeInProgress = false;
        }
    }

    /**
     *
     * Checks if the device is after firmware updating.<br>
     * This api is to used internally by the SDK only.
     *
     * @return
     *        true if the device is after firmware updating.<br>
     */
    public boolean isAfterFirmwareUpdate() {
        return afterFirmwareUpdate;
    }

    /**
     *
     * Sets the value showing whether the device is after firmware updating.<br>
     * This api is to used internally by the SDK only.
     *
     * @param isAfterFirmwareUpdate
     *          true if the device is after firmware updating.
     */
    public void setIsAfterFirmwareUpdate(boolean isAfterFirmwareUpdate) {
        this.afterFirmwareUpdate = isAfterFirmwareUpdate;
    }

    /**
     *
     * Gets the power status of the device.<br>.
     *
     * @return
     *       The {@link DevicePower}<br>.
     */
    public DevicePower getPower() {
        return pwr;
    }



    void setPower(DevicePower pwr) {
        this.pwr = pwr;
    }


    public DeviceGeoLocation getGeoLocation() {
        return this.geoLocation;
    }
}
