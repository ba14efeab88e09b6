/*
 * Mutable holder for a device's settings, mapped to and from JSON by Gson, with one nested object
 * per component: camera, mic, speaker, Wi-Fi extender, doorbell, a list of lights, sharing and
 * power. Every field has a public getter. The display name and timezone setters are public and
 * ignore null or unchanged input. The sharing and power setters are public, and all other setters
 * are package-private. clone() builds a copy whose nested objects are cloned as well, so edits to
 * the copy leave the original untouched.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettings implements Cloneable{
    public DeviceSettings() {

    }

    @Override
    protected DeviceSettings clone() {
        try{
            // super.clone() makes a field-by-field copy that would share nested objects with this
            // instance. Each non-null nested settings object is therefore replaced by its own
            // clone. Strings are immutable, so they can stay shared.
            DeviceSettings self = (DeviceSettings)super.clone();
            if(self != null) {
                if (camSettings != null) self.camSettings = camSettings.clone();
                if (micSettings != null) self.micSettings = micSettings.clone();
                if (speakerSettings != null) self.speakerSettings = speakerSettings.clone();
                if (wifiExtenderSettings != null) self.wifiExtenderSettings = wifiExtenderSettings.clone();
                if (doorbellSettings != null) self.doorbellSettings = doorbellSettings.clone();
                if (sharing != null) self.sharing = sharing.clone();
                if(lightsSettings != null) {
                    // The light list is rebuilt as a new ArrayList of cloned entries. Adding to,
                    // removing from or editing lights in the copy does not touch the original
                    // list.
                    self.lightsSettings = new ArrayList<>();
                    for(LightSettings lightster : lightsSettings) {
                        self.lightsSettings.add(lightster.clone());
                    }
                }
                if (powerSettings != null) self.powerSettings = powerSettings.clone();
            }
            return self;
        }catch(CloneNotSupportedException e){
            // On failure the stack trace is printed and null is returned, so callers must handle a
            // null copy.
            e.printStackTrace();
            return null;
        }

    }

    // ---------- VARS ----------
    @Expose
    @SerializedName("displayName")
    private String displayName;

    @Expose
    @SerializedName("timeZone")
    private String timezone;

    /**
     * Mapped to the JSON key p2pAes. Its setter is package-private, so only code in this package
     * can change it from outside the class.
     */
    @Expose
    @SerializedName("p2pAes")
    private String aesKey;

    @Expose
    @SerializedName("cam")
    private CamSettings camSettings;

    @Expose
    @SerializedName("mic")
    private MicSettings micSettings;

    @Expose
    @SerializedName("spk")
    private SpeakerSettings speakerSettings;

    @Expose
    @SerializedName("wifiExtend")
    private WifiExtenderSettings wifiExtenderSettings;

    @Expose
    @SerializedName("doorbell")
    private DoorbellSettings doorbellSettings;

    /**
     * Stays null unless it is set or deserialized, and clone() copies it only when it is non-null.
     */
    @Expose
    @SerializedName("lightList")
    private List<LightSettings> lightsSettings;

    @Expose
    @SerializedName("sharing")
    private Sharing sharing;

    @Expose
    @SerializedName("pwr")
    private PowerSettings powerSettings;


    // ---------- GETTERS - SETTERS ----------
    // Display name
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        // Only set when not null and different from the old value
        if (displayName != null && !displayName.equals(this.displayName)) {
            this.displayName = displayName;
        }
    }

    // Timezone
    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        // Only set when not null and different from the old value
        if (timezone != null && !timezone.equals(this.timezone)) {
            this.timezone = timezone;
        }
    }

    // Aes key
    public String getAesKey() {
        return aesKey;
    }

    void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    // Cam settings
    public CamSettings getCamSettings() {
        return camSettings;
    }

    void setCamSettings(CamSettings camSettings) {
        this.camSettings = camSettings;
    }

    // Doorbell settings
    public DoorbellSettings getDoorbellSettings() {
        return doorbellSettings;
    }

    void setDoorbellSettings(DoorbellSettings doorbellSettings) {
        this.doorbellSettings = doorbellSettings;
    }

    // List of lights settings
    public List<LightSettings> getLightsSettings() {
        // Returns the internal list itself, so changes a caller makes to it change these settings
        // directly.
        return lightsSettings;
    }

    void setLightsSettings(List<LightSettings> lightsSettings) {
        this.lightsSettings = lightsSettings;
    }

    // Mic settings
    public MicSettings getMicSettings() {
        return micSettings;
    }

    void setMicSettings(MicSettings micSettings) {
        this.micSettings = micSettings;
    }

    // Speaker settings
    public SpeakerSettings getSpeakerSettings() {
        return speakerSettings;
    }

    void setSpeakerSettings(SpeakerSettings speakerSettings) {
        this.speakerSettings = speakerSettings;
    }

    // WiFi extender settings
    public WifiExtenderSettings getWifiExtenderSettings() {
        return wifiExtenderSettings;
    }

    void setWifiExtenderSettings(WifiExtenderSettings wifiExtenderSettings) {
        this.wifiExtenderSettings = wifiExtenderSettings;
    }

    public Sharing getSharing() {
        return sharing;
    }

    public void setSharing(Sharing sharing) {
        // Unlike the display name and timezone setters, this one stores null as given, which
        // clears the sharing settings.
        this.sharing = sharing;
    }

    public PowerSettings getPowerSettings() {
        return powerSettings;
    }

    public void setPowerSettings(PowerSettings powerSettings) {
        this.powerSettings = powerSettings;
    }
}
