package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Power state and power management settings of a device.
 */
public class DevicePower {
    /**
     * The sleep mode the device is configured to use.
     */
    public enum SleepMode {
        /**
         * The device does not use any low-power sleep modes.
         */
        @Expose
        @SerializedName(value = "FP")
        FULL_POWER,
        /**
         * The device does not use any low-power sleep modes (boot variant).
         */
        @Expose
        @SerializedName(value = "FP_BOOT")
        FULL_POWER_BOOT,
        /**
         * The device uses low-power deep sleep.
         */
        @Expose
        @SerializedName(value = "LPDS")
        LOW_POWER_DEEP_SLEEP
    }

    /**
     * The source the device is currently running on.
     */
    public enum PowerSource {
        /**
         * Running from the AC adapter
         */
        @Expose
        @SerializedName(value = "AC")
        AC,
        /**
         * Running from the internal battery
         */
        @Expose
        @SerializedName(value = "BATT")
        BATTERY,
        /**
         * Running from the solar cell
         */
        @Expose
        @SerializedName(value = "SOLAR")
        SOLAR,
        /**
         * Running from the solar cell and the internal battery
         */
        @Expose
        @SerializedName(value = "SOLAR+BATT")
        SOLAR_PLUS_BATTERY
    }

    /**
     * Why the device last shut down; null when the JSON has no recognised shutdownReason.
     */
    public enum ShutdownReason {
        /**
         * Shutdown because the battery level is low.
         */
        @Expose
        @SerializedName(value = "battLow")
        BATTERY_LOW,
        /**
         * Shutdown because the battery is overheated.
         */
        @Expose
        @SerializedName(value = "battOverheat")
        BATTERY_OVERHEAT,
        /**
         * Shutdown because the battery is too cold.
         */
        @Expose
        @SerializedName(value = "battCold")
        BATTERY_COLD
    }

    @Expose
    @SerializedName("sleepMode")
    private SleepMode sleepMode;

    @Expose
    @SerializedName("pwrSrc")
    private PowerSource powerSource;

    /**
     * The numeric readings below use Integer so each stays null when the device omits it.
     */
    @Expose
    @SerializedName("battLv")
    private Integer batteryLevel;    // object for null

    /**
     * Signed reading in milliwatts; see isBatteryCharging for how the sign is read.
     */
    @Expose
    @SerializedName("battChrgMw")
    private Integer batteryChargeMw;    // object for null, charge > 0 = charging

    @Expose
    @SerializedName("solarPwrMw")
    private Integer solarPowerMw;    // object for null, power > 0 = producing

    @Expose
    @SerializedName("battLvThFwUpg")
    private Integer batteryLevelThresholdForFirmwareUpgrade;    // object for null

    @Expose
    @SerializedName("shutdownReason")
    private ShutdownReason shutdownReason;

    public SleepMode getSleepMode() {
        return sleepMode;
    }

    public PowerSource getPowerSource() {
        return powerSource;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public Integer getBatteryChargeMw() {
        return batteryChargeMw;
    }

    /**
     * A missing charge counts as not charging; only a positive value counts. For example, 1500
     * means charging, while 0 or -200 does not.
     */
    public boolean isBatteryCharging() {
        return (batteryChargeMw != null && batteryChargeMw > 0);
    }

    public Integer getSolarPowerMw() {
        return solarPowerMw;
    }

    /**
     * A missing value counts as not producing; only a positive milliwatt reading counts.
     */
    public boolean isSolarCellProducing() {
        return (solarPowerMw != null && solarPowerMw > 0);
    }

    public Integer getBatteryLevelThresholdForFirmwareUpgrade() {
        return batteryLevelThresholdForFirmwareUpgrade;
    }

    public ShutdownReason getShutdownReason() {
        return shutdownReason;
    }

    void setSleepMode(String sleepModeString) {
        this.sleepMode = JsonMapper.getDefaultGson().fromJson(sleepModeString, DevicePower.SleepMode.class);
    }

    void setPowerSource(String powerSourceString) {
        this.powerSource = JsonMapper.getDefaultGson().fromJson(powerSourceString, DevicePower.PowerSource.class);
    }

    void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    void setBatteryChargeMw(Integer batteryChargeMw) {
        this.batteryChargeMw = batteryChargeMw;
    }

    void setSolarPowerMw(Integer solarPowerMw) {
        this.solarPowerMw = solarPowerMw;
    }

    void setBatteryLevelThresholdForFirmwareUpgrade(Integer batteryLevelThresholdForFirmwareUpgrade) {
        this.batteryLevelThresholdForFirmwareUpgrade = batteryLevelThresholdForFirmwareUpgrade;
    }
}
