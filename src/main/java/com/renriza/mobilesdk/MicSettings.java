/*
 * Holds a device's microphone switch, its audio-event switch and sensitivity, and the settings of
 * the event service, as Gson fields under the JSON names shown. Boxed fields stay null until they
 * are set or read from JSON. The getters read null as false or 0, so callers cannot tell an unset
 * value from an explicit one. clone copies the service settings deeply.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Microphone and audio-alert settings mapped to JSON by Gson, laid out like CamSettings.
 */
public class MicSettings implements Cloneable {
    @SerializedName("enabled")
    @Expose
    private Boolean enabled;
    @SerializedName("eventsEnabled")
    @Expose
    private Boolean eventsEnabled;
    @SerializedName("eventSens")
    @Expose
    private Integer eventSensitivity;
    @SerializedName("eventService")
    @Expose
    private DeviceServiceSettings eventService;

    public MicSettings() {
    }

    /**
     * Deep-copies the service settings; the other fields are immutable boxed values.
     */
    @Override
    protected MicSettings clone() {
        // Stays null only if cloning throws.
        MicSettings copy = null;

        try {
            copy = (MicSettings) super.clone();

            if (copy != null && this.eventService != null) {
                copy.eventService = this.eventService.clone();
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return copy;
    }

    public boolean isEnabled() {
        return enabled == null ? false : enabled.booleanValue();
    }

    public void setEnabled(boolean enabled) {
        // Assigns when the field is unset or the value differs, which ends the same as a plain
        // assignment.
        if ((this.enabled == null) || (this.enabled.booleanValue() != enabled)) {
            this.enabled = enabled;
        }
    }

    public boolean isEventsEnabled() {
        return eventsEnabled == null ? false : eventsEnabled.booleanValue();
    }

    public void setEventsEnabled(boolean eventsEnabled) {
        if ((this.eventsEnabled == null) || (this.eventsEnabled.booleanValue() != eventsEnabled)) {
            this.eventsEnabled = eventsEnabled;
        }
    }

    /**
     * Unset reads as 0.
     */
    public int getEventSensitivity() {
        return eventSensitivity == null ? 0 : eventSensitivity.intValue();
    }

    /**
     * Unlike the boolean setters, this always assigns.
     */
    public void setEventSensitivity(int eventSensitivity) {
        this.eventSensitivity = eventSensitivity;
    }

    /**
     * Returns the live object, so changes to it change this settings object.
     */
    public DeviceServiceSettings getDeviceServiceSettings() {
        return eventService;
    }

    public void setDeviceServiceSettings(DeviceServiceSettings deviceServiceSettings) {
        this.eventService = deviceServiceSettings;
    }
}
