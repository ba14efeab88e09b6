/*
 * Holds the viewport mode, the engaged cam and one pan/tilt/zoom state per cam, read and written
 * as JSON through Gson field annotations. Cloning copies each cam state, so edits to a clone do
 * not reach the original's entries. Reading the cam list clears the stored values of cams whose
 * mode is unknown or step relative.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ViewState implements Cloneable {

    /**
     * Stores the current view port mode.
     */
    @Expose
    @SerializedName("mode")
    private ViewModes.ViewPortMode mode;


    /**
     * Stores the current engaged cam.
     */
    @Expose
    @SerializedName("cam")
    private Integer cam;


    /**
     * A list of the current pan/tilt/zoom values for each cam.
     */
    @Expose
    @SerializedName("camStateList")
    private List<ViewStateForCam> camStateList;


    @Override
    protected ViewState clone() {
        try {
            // super.clone shares mode and cam by reference; both are immutable, so only the list
            // needs new copies.
            ViewState clone = (ViewState) super.clone();
            if (camStateList != null) {
                clone.camStateList = new ArrayList<ViewStateForCam>();
                for (int i = 0; i < camStateList.size(); i++) {
                    // Null entries are dropped, so later cams shift down: a list of a, null, b
                    // clones to copies of a and b only.
                    if (camStateList.get(i) == null) continue;

                    clone.camStateList.add(camStateList.get(i).clone());
                }
            }

            return clone;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }


    public ViewModes.ViewPortMode getMode() {
        return mode;
    }

    public void setMode(ViewModes.ViewPortMode mode) {
        if ((this.mode == null) || !this.mode.equals(mode)) {
            this.mode = mode;
        }
    }

    public int getCam() {
        if (cam == null) {
            // A missing cam value reads as 0.
            return 0;
        } else {
            return cam;
        }
    }

    public void setCam(int cam) {
        if ((this.cam == null) || !this.cam.equals(cam)) {
            this.cam = cam;
        }
    }

    public List<ViewStateForCam> getCamStateList() {
        // reset the pan/tilt/zoom values of cams with an unknown or step relative view mode
        if (camStateList != null) {
            for (ViewStateForCam viewStateForCam : camStateList) {
                // This runs on every call and changes the stored entries before the live list is
                // returned, not a copy. Through this getter, a step-relative or mode-less cam
                // therefore always reads pan, tilt and zoom as 0.
                if ((viewStateForCam != null) &&
                    ((viewStateForCam.getMode() == null) ||
                     (ViewModes.ViewModeType.ROTATE_PTZ_STEP_RELATIVE == viewStateForCam.getMode()) ||
                     (ViewModes.ViewModeType.CROP_PTZ_STEP_RELATIVE == viewStateForCam.getMode())))
                {
                    viewStateForCam.reset();
                }
            }
        }

        return camStateList;
    }

    void setCamStateList(List<ViewStateForCam> camStateList) {
        this.camStateList = camStateList;
    }
}
