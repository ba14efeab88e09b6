package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ViewMode {

    /**
     * Name of the view mode.
     */
    @Expose
    @SerializedName("name")
    private String name;

    /**
     * Which type of view mode this is.
     */
    @Expose
    @SerializedName("type")
    private ViewModes.ViewModeType type;

    /**
     * The minimum {@code pan} value allowed for this view mode.
     */
    @Expose
    @SerializedName("pMin")
    private Double panMin;

    /**
     * The maximum {@code pan} value allowed for this view mode.
     */
    @Expose
    @SerializedName("pMax")
    private Double panMax;

    /**
     * The minimum {@code tilt} value allowed for this view mode.
     */
    @Expose
    @SerializedName("tMin")
    private Double tiltMin;

    /**
     * The maximum {@code tilt} value allowed for this view mode.
     */
    @Expose
    @SerializedName("tMax")
    private Double tiltMax;

    /**
     * The minimum {@code zoom} amount possible for this view mode.
     */
    @Expose
    @SerializedName("zMin")
    private Double zoomMin;

    /**
     * The maximum {@code zoom} amount possible for this view mode.
     */
    @Expose
    @SerializedName("zMax")
    private Double zoomMax;

    /**
     * List of zoom levels offered.
     */
    @Expose
    @SerializedName("zList")
    private List<Double> zoomList;

    /**
     * Camera overall field of view for this view mode.
     */
    @Expose
    @SerializedName("fov")
    private Double fieldOfView;


    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public ViewModes.ViewModeType getType() {
        return type;
    }

    void setType(ViewModes.ViewModeType type) {
        this.type = type;
    }

    /**
     * This getter and the other range getters return 0.0 when the key was missing from the JSON,
     * so a missing value cannot be told apart from a real 0.
     */
    public Double getPanMin() {
        if (panMin == null) {
            return 0.0;
        } else {
            return panMin;
        }
    }

    public Double getPanMax() {
        if (panMax == null) {
            return 0.0;
        } else {
            return panMax;
        }
    }

    public Double getTiltMin() {
        if (tiltMin == null) {
            return 0.0;
        } else {
            return tiltMin;
        }
    }

    public Double getTiltMax() {
        if (tiltMax == null) {
            return 0.0;
        } else {
            return tiltMax;
        }
    }

    public Double getZoomMin() {
        if (zoomMin == null) {
            return 0.0;
        } else {
            return zoomMin;
        }
    }

    public Double getZoomMax() {
        if (zoomMax == null) {
            return 0.0;
        } else {
            return zoomMax;
        }
    }

    /**
     * Unlike the numeric getters, this returns null when zList was absent.
     */
    public List<Double> getZoomList() {
        return zoomList;
    }

    public Double getFieldOfView() {
        if (fieldOfView == null) {
            return 0.0;
        } else {
            return fieldOfView;
        }
    }

    void setPanMin(double panMin) {
        this.panMin = panMin;
    }

    void setPanMax(double panMax) {
        this.panMax = panMax;
    }

    void setTiltMin(double tiltMin) {
        this.tiltMin = tiltMin;
    }

    void setTiltMax(double tiltMax) {
        this.tiltMax = tiltMax;
    }

    void setZoomMin(double zoomMin) {
        this.zoomMin = zoomMin;
    }

    void setZoomMax(double zoomMax) {
        this.zoomMax = zoomMax;
    }

    void setZoomList(List<Double> zoomList) {
        this.zoomList = zoomList;
    }
}
