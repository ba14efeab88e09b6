package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a device's view layout capabilities. Every list getter returns null when its key
 * was absent.
 */
public class ViewModes {

    /**
     * All possible view port handling modes. The overall layout mode to use.
     */
    public enum ViewPortMode {
        UNKNOWN,

        /**
         * Only a single cam view port in use.
         */
        @SerializedName("singleCam")
        SINGLE_CAM,

        /**
         * There are three cams, one 'big' and two 'smaller' cam viewports in use.
         */
        @SerializedName("grid1+2")
        GRID_ONE_PLUS_TWO,

        /**
         * There are four cams in use, all displayed in a grid of 2 by 2.
         */
        @SerializedName("grid2x2")
        GRID_TWO_BY_TWO
    }

    /**
     * Possible types of specific view modes.
     */
    public enum ViewModeType {
        UNKNOWN ("unknown"),

        /**
         * The camera's view will be displayed 'fixed', with no pan, tilt, or zoom possible.
         */
        @SerializedName("fixedView")
        FIXED_VIEW   ("fixedView"),

        /**
         * Pan, tilt, and zoom (relative steps) possible by cropping portion of fixed view.
         */
        @SerializedName("cropPtzStepRel")
        CROP_PTZ_STEP_RELATIVE("cropPtzStepRel"),

        /**
         * Pan, tilt, and zoom commands (1, -1) are relative steps that rotate the camera view.
         */
        @SerializedName("rotatePtzStepRel")
        ROTATE_PTZ_STEP_RELATIVE("rotatePtzStepRel"),

        /**
         * Pan, tilt, and zoom are absolute values, applied by cropping the view.
         */
        @SerializedName("cropPtz")
        CROP_PTZ("cropPtz"),

        /**
         * Pan, tilt, and zoom are absolute values of a side view.
         */
        @SerializedName("rotatePtzSide")
        ROTATE_PTZ_SIDE("rotatePtzSide"),

        /**
         * Pan, tilt, and zoom are absolute values of a ceiling view.
         */
        @SerializedName("rotatePtzCeil")
        ROTATE_PTZ_CEIL("rotatePtzCeil"),

        /**
         * Pan, tilt, and zoom are absolute values of a floor view.
         */
        @SerializedName("rotatePtzFloor")
        ROTATE_PTZ_FLOOR("rotatePtzFloor");

        private String serialName;

        ViewModeType (String serName) {
            serialName = serName;
        }

        private String getSerialName() {
            return  serialName;
        }

        /**
         * Returns UNKNOWN for null or unmatched input. "unknown" also maps to UNKNOWN.
         */
        static ViewModeType fromSerialName(String serName) {
            for (ViewModeType type : ViewModeType.values()) {
                if (type.getSerialName().equals(serName)) {
                    return type;
                }
            }

            return ViewModeType.UNKNOWN;
        }
    }


    /**
     * Stores the supported view port modes.
     */
    @Expose
    @SerializedName("viewportModeList")
    private List<ViewPortMode> viewportModeList;


    /**
     * Stores the number of cams.
     */
    @Expose
    @SerializedName("cams")
    private Integer cams;


    /**
     * The view modes for each cam.
     */
    @Expose
    @SerializedName("camModeList")
    private List<List<String>> camModeList;


    /**
     * The details for all the view modes that the device supports.
     */
    @Expose
    @SerializedName("camModeDefinitionList")
    private List<ViewMode> camModeDefinitionList;


    public List<ViewPortMode> getViewportModeList() {
        return viewportModeList;
    }

    void setViewportModeList(List<ViewPortMode> viewportModeList) {
        this.viewportModeList = viewportModeList;
    }

    /**
     * A missing cams key reads as 0.
     */
    public int getCams() {
        if (cams == null) {
            return 0;
        } else {
            return cams;
        }
    }

    void setCams(int cams) {
        this.cams = cams;
    }

    public List<List<String>> getCamModeList() {
        return camModeList;
    }

    void setCamModeList(List<List<String>> camModeList) {
        this.camModeList = camModeList;
    }

    public List<ViewMode> getCamModeDefinitionList() {
        return camModeDefinitionList;
    }

    void setCamModeDefinitionList(List<ViewMode> camModeDefinitionList) {
        this.camModeDefinitionList = camModeDefinitionList;
    }
}
