/*
 * Holds one ViewMode object per JSON key as parsed by Gson, and lets callers fetch one by
 * ViewModeName; a mode whose key was absent from the JSON comes back as null.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CamModes {
    @SerializedName("rotatePtzStepRel")
    @Expose
    private ViewMode rotatePtzStepRel;
    @SerializedName("cropPtzStepRel")
    @Expose
    private ViewMode cropPtzStepRel;
    @SerializedName("rotatePtzSide")
    @Expose
    private ViewMode rotatePtzSide;
    @SerializedName("rotatePtzCeil")
    @Expose
    private ViewMode rotatePtzCeil;
    @SerializedName("rotatePtzFloor")
    @Expose
    private ViewMode rotatePtzFloor;
    @SerializedName("cropPtz")
    @Expose
    private ViewMode cropPtz;
    @SerializedName("fixedView")
    @Expose
    private ViewMode fixedView;

    /**
     * Switching on a null name throws NullPointerException; a name whose mode was missing from the
     * JSON returns null.
     */
    public ViewMode getViewMode(ViewModeName name) {
        switch (name) {
            case ROTATE_PTZ_STEP_REL:
                return rotatePtzStepRel;
            case CROP_PTZ_STEP_REL:
                return cropPtzStepRel;
            case ROTATE_PTZ_SIDE:
                return rotatePtzSide;
            case ROTATE_PTZ_CEIL:
                return rotatePtzCeil;
            case ROTATE_PTZ_FLOOR:
                return rotatePtzFloor;
            case CROP_PTZ:
                return cropPtz;
            case FIXED_VIEW:
                return fixedView;
        }

        // Reached only by a ViewModeName constant that has no case above.
        return null;
    }

    public enum ViewModeName {
        ROTATE_PTZ_STEP_REL, CROP_PTZ_STEP_REL, ROTATE_PTZ_SIDE, ROTATE_PTZ_CEIL, ROTATE_PTZ_FLOOR,
        CROP_PTZ, FIXED_VIEW
    }
}
