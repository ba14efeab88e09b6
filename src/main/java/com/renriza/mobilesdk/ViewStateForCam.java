/*
 * Holds one cam's view mode and its pan, tilt and zoom, where null means unknown and the getters
 * report unknown as 0. The move methods change these values according to the mode. Absolute modes
 * move by 10 from the current value, step-relative modes store a fixed command of 1 or -1, and
 * other modes leave the value alone. reset clears all three back to unknown.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ViewStateForCam implements Cloneable {

    /**
     * The type mode in use for this cam.
     */
    @Expose
    @SerializedName("mode")
    private ViewModes.ViewModeType mode;


    /**
     * Stores the current pan value for the cam.
     */
    @Expose
    @SerializedName("p")
    private Double pan;


    /**
     * Stores the current tilt value for the cam.
     */
    @Expose
    @SerializedName("t")
    private Double tilt;


    /**
     * Stores the current zoom value for the cam.
     */
    @Expose
    @SerializedName("z")
    private Double zoom;


    @Override
    protected ViewStateForCam clone() {
        try {
            // Every field is an enum or a Double, both immutable, so this shallow copy does not
            // share mutable state with the original.
            return (ViewStateForCam) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }


    public ViewModes.ViewModeType getMode() {
        return mode;
    }

    void setMode(ViewModes.ViewModeType mode) {
        this.mode = mode;
    }

    public double getPan() {
        // an unknown (null) pan value is reported as 0.
        if (pan == null) {
            return 0.0;
        } else {
            return pan;
        }
    }

    /**
     * The public setters accept null, which marks the value as unknown again.
     */
    public void setPan(Double pan) {
        if ((this.pan == null) || (this.pan != pan)) {
            this.pan = pan;
        }
    }

    public double getTilt() {
        // an unknown (null) tilt value is reported as 0.
        if (tilt == null) {
            return 0.0;
        } else {
            return tilt;
        }
    }

    public void setTilt(Double tilt) {
        if ((this.tilt == null) || (this.tilt != tilt)) {
            this.tilt = tilt;
        }
    }

    public double getZoom() {
        if (zoom == null) {
            return 0.0;
        } else {
            return  zoom;
        }
    }

    public void setZoom(Double zoom) {
        if ((this.zoom == null) || (this.zoom != zoom)) {
            this.zoom = zoom;
        }
    }

    public void panLeft() {
        // Without a mode, nothing moves.
        if (mode == null) return;

        // An unknown pan counts as 0, so from null, panLeft in CROP_PTZ gives -10.
        double adjustedPan = (pan == null ? 0.0 : pan);
        // FIXED_VIEW, ROTATE_PTZ_CEIL, ROTATE_PTZ_FLOOR and UNKNOWN match no case, so pan stays
        // unchanged.
        switch (mode) {
            case ROTATE_PTZ_SIDE:
            case CROP_PTZ:
                setPan(adjustedPan - 10.0);
                break;
            case CROP_PTZ_STEP_RELATIVE:
            case ROTATE_PTZ_STEP_RELATIVE:
                // The value is a command, not a position: repeated calls keep it at -1 rather than
                // adding up.
                setPan(-1.0);
                break;
        }
    }

    public void panRight() {
        if (mode == null) return;

        double adjustedPan = (pan == null ? 0.0 : pan);
        switch (mode) {
            case ROTATE_PTZ_SIDE:
            case CROP_PTZ:
                // Example: pan 20 in ROTATE_PTZ_SIDE becomes 30.
                setPan(adjustedPan + 10.0);
                break;
            case CROP_PTZ_STEP_RELATIVE:
            case ROTATE_PTZ_STEP_RELATIVE:
                setPan(1.0);
                break;
        }
    }

    public void tiltUp() {
        if (mode == null) return;

        double adjustedTilt = (tilt == null ? 0.0 : tilt);
        switch (mode) {
            case ROTATE_PTZ_SIDE:
            case CROP_PTZ:
                // Tilting up lowers the tilt by 10 in absolute modes and stores -1 in
                // step-relative ones; tiltDown does the reverse.
                setTilt(adjustedTilt - 10.0);
                break;
            case CROP_PTZ_STEP_RELATIVE:
            case ROTATE_PTZ_STEP_RELATIVE:
                setTilt(-1.0);
                break;
        }
    }

    public void tiltDown() {
        if (mode == null) return;

        double adjustedTilt = (tilt == null ? 0.0 : tilt);
        switch (mode) {
            case ROTATE_PTZ_SIDE:
            case CROP_PTZ:
                setTilt(adjustedTilt + 10.0);
                break;
            case CROP_PTZ_STEP_RELATIVE:
            case ROTATE_PTZ_STEP_RELATIVE:
                setTilt(1.0);
                break;
        }
    }

    public void zoomIn() {
        if (mode == null) return;

        double adjustedZoom = (zoom == null ? 0.0 : zoom);
        switch (mode) {
            case ROTATE_PTZ_SIDE:
            case CROP_PTZ:
                // Zooming in lowers the zoom by 10 in absolute modes but stores +1 in
                // step-relative modes; zoomout does the reverse of both.
                setZoom(adjustedZoom - 10.0);
                break;
            case CROP_PTZ_STEP_RELATIVE:
            case ROTATE_PTZ_STEP_RELATIVE:
                setZoom(1.0);
                break;
        }
    }

    public void zoomout() {
        if (mode == null) return;

        double adjustedZoom = (zoom == null ? 0.0 : zoom);
        switch (mode) {
            case ROTATE_PTZ_SIDE:
            case CROP_PTZ:
                setZoom(adjustedZoom + 10.0);
                break;
            case CROP_PTZ_STEP_RELATIVE:
            case ROTATE_PTZ_STEP_RELATIVE:
                setZoom(-1.0);
                break;
        }
    }

    // Resets all pan, tilt, zoom settings to null (unknown).
    void reset () {
        // ViewState.getCamStateList calls this for step-relative or mode-less cams, so their step
        // commands are not kept in the stored state.
        pan = null;
        tilt = null;
        zoom =null;
    }
}
