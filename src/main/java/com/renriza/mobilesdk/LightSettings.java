package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@RuntimeMarkerAnnotation
public class LightSettings implements Cloneable {
    /**
     * The enum types come from LightCapabilities, so only values the server's wire names map to
     * can be read in.
     */
    @Expose @SerializedName("switchState") private LightCapabilities.SwitchState switchState;
    @Expose @SerializedName("program") private LightCapabilities.Program program;
    @Expose @SerializedName("schedule") private Scheduler schedule;
    @Expose @SerializedName("triggerDuration") private String triggerDuration;
    @Expose @SerializedName("presetLevelList") private List<Integer> presetLevelList;
    @Expose @SerializedName("preset") private Integer preset;
    @Expose @SerializedName("intensity") private Integer intensity;
    @Expose @SerializedName("previewMode") private PreviewMode previewMode;

    @Override
    protected LightSettings clone() {
        try {
            LightSettings settings = (LightSettings) super.clone();

            if (this.schedule != null) {
                settings.schedule = this.schedule.clone();
            }
            if (previewMode != null) {
                settings.previewMode = previewMode.clone();
            }
            if (this.presetLevelList != null) {
                settings.presetLevelList = new ArrayList<>();
                settings.presetLevelList.addAll(this.presetLevelList);
            }

            return settings;
        }
        catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable. If it did, callers would get
            // null.
            e.printStackTrace();
            return null;
        }
    }
    /**
     * The method used to get the switch state of a light.
     *
     * @return LightCapabilities.SwitchState
     */
    public LightCapabilities.SwitchState getSwitchState() {
        return switchState;
    }

    /**
     * The method used to set the switch state of a light.
     *
     * @param newSwitchState Use the switch state from LightCapabilities.getSwitchStateList()
     */
    public void setSwitchState(LightCapabilities.SwitchState newSwitchState) {
        if (switchState != newSwitchState) {
            switchState = newSwitchState;
        }
    }

    /**
     * The method used to get the preset level values for the current preset setting.
     *
     * @return List<Integer>
     */
    public List<Integer> getPresetLevelList() {
        return presetLevelList;
    }

    /**
     * The method used to set the preset level values.
     */
    public void setPresetLevelList(List<Integer> newPresetLevelList) {
        // Stores the caller's list itself, not a copy, so later changes to that list show up here.
        presetLevelList = newPresetLevelList;
    }

    /**
     * The method used to get the program of a light.
     *
     * @return LightCapabilities.Program
     */
    public LightCapabilities.Program getProgram() {
        return program;
    }

    /**
     * The method used to set the program of a light.
     */
    public void setProgram(LightCapabilities.Program newProgram) {
        if (program != newProgram) {
            program = newProgram;
        }
    }

    /**
     * The method used to get the duration of a light trigger in string.
     *
     * @return String
     */
    public String getTriggerDuration() {
        return triggerDuration;
    }

    /**
     * The method used to set the duration of a light trigger.
     * A null value is ignored.
     */
    public void setTriggerDuration(String newTriggerDuration) {
        // A null value is ignored, so once a duration is set it cannot be cleared through this
        // setter.
        if (newTriggerDuration != null && !newTriggerDuration.equals(triggerDuration)) {
            triggerDuration = newTriggerDuration;
        }
    }

    /**
     * The method used to get the index of a light preset, or -1 if none is set.
     *
     * @return int
     */
    public int getPreset() {
        if (preset == null) {
            return -1;
        }
        return preset;
    }

    /**
     * The method used to set the index of a light preset.
     */
    public void setPreset(int newPreset) {
        // Compares by unboxed value, not by Integer identity.
        if (preset == null || preset != newPreset) {
            preset = newPreset;
        }
    }

    /**
     * The method used to get the intensity value.
     *
     * @return int
     */
    public int getIntensity() {
        if (intensity == null) {
            return 0;
        }
        return intensity;
    }

    /**
     * The method used to set the intensity value.
     */
    public void setIntensity(int newIntensity) {
        if (intensity == null || intensity != newIntensity) {
            intensity = newIntensity;
        }
    }

    /**
     * The method used to get the schedule setting for a light.
     *
     * @return Scheduler
     */
    public Scheduler getSchedule() {
        if (schedule == null) {
            // This fresh Scheduler is not stored. Edits to it are lost unless it is passed back
            // through setSchedule.
            return new Scheduler();
        }
        return schedule;
    }

    /**
     * The method used to set the schedule setting for a light.
     */
    public void setSchedule(Scheduler newSchedule) {
        schedule = newSchedule;
    }

    /**
     * The method used to get the preview mode setting.
     *
     * @return PreviewMode
     */
    public PreviewMode getPreviewMode() {
        if (previewMode == null) {
            // Unlike getSchedule, the default is stored, so edits to the returned object stick.
            previewMode = new PreviewMode();
        }
        return previewMode;
    }

    /**
     * The method used to set the preview mode.
     */
    public void setPreviewMode(PreviewMode newPreviewMode) {
        previewMode = newPreviewMode;
    }
}
