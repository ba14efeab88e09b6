/*
 * A Gson-mapped container of per-feature capability objects for a device. Each field is keyed by
 * its short JSON name, and a feature absent from the JSON stays null. Getters are public, while
 * the setters that exist are package-private.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceCapabilities {
    @Expose
    @SerializedName("cam")
    private CamCapabilities camCapabilities;
    @Expose
    @SerializedName("event")
    private EventCapabilities eventCapabilities;
    @Expose
    @SerializedName("mic")
    private MicCapabilities micCapabilities;
    @Expose
    @SerializedName("spk")
    private SpeakerCapabilities speakerCapabilities;
    @Expose
    @SerializedName("wifiExtend")
    private WifiExtenderCapabilities wifiExtendCapabilities;
    @Expose
    @SerializedName("doorbell")
    private DoorbellCapabilities doorbellCapabilities;
    /**
     * The only list-valued capability: there is one LightCapabilities entry per light, and the
     * field is null if "lightList" is absent.
     */
    @Expose
    @SerializedName("lightList")
    private List<LightCapabilities> lightCapabilities;
    /**
     * Like eventCapabilities, this field has no setter, so outside Gson it can only be read.
     */
    @Expose
    @SerializedName("pwr")
    private PowerCapabilities powerCapabilities;

    public CamCapabilities getCamCapabilities() {
        return camCapabilities;
    }

    /**
     * Package-private setters let this package fill in capabilities without Gson, while outside
     * code can only read them.
     */
    void setCamCapabilities(CamCapabilities camCapabilities) {
        this.camCapabilities = camCapabilities;
    }

    public EventCapabilities getEventCapabilities() {
        return eventCapabilities;
    }

    public MicCapabilities getMicCapabilities() {
        return micCapabilities;
    }

    void setMicCapabilities(MicCapabilities micCapabilities) {
        this.micCapabilities = micCapabilities;
    }

    public SpeakerCapabilities getSpeakerCapabilities() {
        return speakerCapabilities;
    }

    void setSpeakerCapabilities(SpeakerCapabilities speakerCapabilities) {
        this.speakerCapabilities = speakerCapabilities;
    }

    public WifiExtenderCapabilities getWifiExtendCapabilities() {
        return wifiExtendCapabilities;
    }

    void setWifiExtendCapabilities(WifiExtenderCapabilities wifiExtendCapabilities) {
        this.wifiExtendCapabilities = wifiExtendCapabilities;
    }

    public DoorbellCapabilities getDoorbellCapabilities() {
        return doorbellCapabilities;
    }

    void setDoorbellCapabilities(DoorbellCapabilities doorbellCapabilities) {
        this.doorbellCapabilities = doorbellCapabilities;
    }

    public List<LightCapabilities> getLightCapabilities() {
        return lightCapabilities;
    }

    /**
     * The list reference is stored as given, so later changes made through either reference are
     * seen by the other.
     */
    void setLightCapabilities(List<LightCapabilities> lightCapabilities) {
        this.lightCapabilities = lightCapabilities;
    }

    public PowerCapabilities getPowerCapabilities() {
        return powerCapabilities;
    }
}
