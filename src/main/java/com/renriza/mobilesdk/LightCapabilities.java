package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Filled by Gson from server JSON. Any field may be absent, so each boxed value stays null until a
 * getter maps it to a default.
 */
public class LightCapabilities {
    @Expose @SerializedName("type") private Type type;
    @Expose @SerializedName("presetType") private PresetType presetType;
    @Expose @SerializedName("numPresets") private Integer numPresets;

    @Expose @SerializedName("presetOptionList") private List<List<Integer>> presetOptionList;
    @Expose @SerializedName("triggerDuration") private Boolean triggerDuration;

    @Expose @SerializedName("programList") private List<Program> programList;
    @Expose @SerializedName("schedule") private Schedule schedule;

    @Expose @SerializedName("intensityMin") private Integer intensityMin;
    @Expose @SerializedName("intensityMax") private Integer intensityMax;
    @Expose @SerializedName("switchStateList") private List<SwitchState> switchStateList;
    @Expose @SerializedName("setPreset") private Boolean setPresetSupported;
    @Expose @SerializedName("setIntensity") private Boolean setIntensitySupported;

    /**
     * The method used to get the light type.
     *
     * @return LightCapabilities.Type
     */
    public Type getType() {
        return type;
    }

    /**
     * The method used to get the preset type.
     * Preset type can be "ANY" or "CHOOSE".
     *
     * @return PresetType
     */
    public PresetType getPresetType() {
        return presetType;
    }

    /**
     * The method used to get the number of light presets.
     *
     * @return int
     */
    public int getNumPresets() {
        // An absent count reads as 0, the same as a light with no presets.
        if (numPresets == null) {
            return 0;
        }
        return numPresets;
    }

    /**
     * The method used to get the list of the options to choose from.
     *
     * @return List<List<Integer>>
     */
    public List<List<Integer>> getPresetOptionList() {
        // May be null when the server omits it. Each inner list is one preset's option set, kept
        // as received.
        return presetOptionList;
    }

    /**
     * The method used to get whether a trigger duration can be set.
     *
     * @return boolean
     */
    public boolean isTriggerDuration() {
        // Absent means the light cannot take a trigger duration.
        if (triggerDuration == null) {
            return false;
        }
        return triggerDuration;
    }

    /**
     * The method used to get the list of the programs to choose from.
     *
     * @return List<LightCapabilities.Program>
     */
    public List<Program> getPrograms() {
        // Null when the server omits the list; no empty list is substituted.
        return programList;
    }

    /**
     * The method used to get the schedule type of the light.
     *
     * @return LightCapabilities.Schedule
     */
    public Schedule getSchedule() {
        return schedule;
    }

    /**
     * The method used to get the min intensity value.
     *
     * @return int
     */
    public int getIntensityMin() {
        // With both bounds absent, min and max are both 0, which gives a range of 0..0.
        if (intensityMin == null) {
            return 0;
        }
        return intensityMin;
    }

    /**
     * The method used to get the max intensity value.
     *
     * @return int
     */
    public int getIntensityMax() {
        if (intensityMax == null) {
            return 0;
        }
        return intensityMax;
    }
    
    /**
     * The method used to get the super set of all allowed SwitchState for the current light.
     *
     * @return List<LightCapabilities.SwitchState>
     */
    public List<SwitchState> getSwitchStateList() {
        return switchStateList;
    }

    /**
     * The method used to check if the current light can set preset settings.
     *
     * @return Boolean
     */
    public Boolean isSetPresetSupported() {
        // Declared as boxed Boolean, but it never returns null; absent reads as false.
        if (setPresetSupported == null) {
            return false;
        }
        return setPresetSupported;
    }

    /**
     * The method used to check if the current light can set intensity setting.
     *
     * @return Boolean
     */
    public boolean isSetIntensitySupported() {
        // Absent reads as false, so callers should not offer intensity control unless the server
        // sent true.
        if (setIntensitySupported == null) {
            return false;
        }
        return setIntensitySupported;
    }

    public enum Type {
        /**
         * The SerializedName and the value passed to the constructor are the same string. Keep
         * both in step so getValue matches what Gson reads and writes.
         */
        @SerializedName("indoor") INDOOR("indoor"),
        @SerializedName("outdoor") OUTDOOR("outdoor"),
        @SerializedName("nightlight") NIGHTLIGHT("nightlight");

        private final String value;
        Type(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }

    public enum PresetType {
        @SerializedName("CHOOSE") CHOOSE("CHOOSE"),
        @SerializedName("ANY") ANY("ANY");

        private final String value;
        PresetType(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }

    public enum Schedule {
        @SerializedName("BASIC1") BASIC1("BASIC1"),
        @SerializedName("FULL") FULL("FULL"),
        @SerializedName("COUNTDOWN") COUNTDOWN("COUNTDOWN"),
        @SerializedName("DUSKDAWN1") DUSKDAWN1("DUSKDAWN1");

        private final String value;
        Schedule(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }

    public enum SwitchState {
        @SerializedName("on") ON("on"),
        @SerializedName("off") OFF("off"),
        @SerializedName("program") PROGRAM("program");

        private final String value;
        SwitchState(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Shares the wire string "on"/"off" with SwitchState, but the two are separate types and do
     * not convert into each other.
     */
    public enum Program {
        @SerializedName("schedule") SCHEDULE("schedule"),
        @SerializedName("duskDawn") DUSKDAWN("duskDawn"),
        @SerializedName("on") ON("on"),
        @SerializedName("off") OFF("off");

        private String value;
        Program(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }
}
