/*
 * Holds a camera's reported capabilities as Gson parses them from the JSON keys named in
 * @SerializedName, and exposes them through getters that replace missing values with defaults.
 * Boxed fields stay null when a key is absent. The boolean and number getters report null as false
 * or 0, while the list, object and Integer mask getters return null as is. Package-private setters
 * let SDK code in the same package fill or override values after parsing. Resolution lookups scan
 * resolutionList in order by width, id or equality, and getRotationList converts the stored
 * integers to Device.Rotation on every call.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CamCapabilities {
    /**
     * Tag passed to LogUtils when motionSensAdjustCapable catches an exception.
     */
    private static final String logTag = "CamCapabilities";

    /**
     * Boxed so that a missing key can be told apart from false; isVideoAutoAdjustSupported reports
     * null as false.
     */
    @SerializedName("videoAutoAdjust")
    @Expose
    private Boolean videoAutoAdjust;
    @SerializedName("fpsMin")
    @Expose
    private Double fpsMin;
    @SerializedName("fpsMax")
    @Expose
    private Double fpsMax;
    /**
     * Kept as parsed, and getFpsList returns this same list, or null when the key was absent.
     */
    @SerializedName("fpsList")
    @Expose
    private List<Double> fpsList;
    @SerializedName("qualityMin")
    @Expose
    private Integer qualityMin;
    @SerializedName("qualityMax")
    @Expose
    private Integer qualityMax;
    private Boolean resolutionAutoAdjustable;
    private Boolean fpsAutoAdjustable;
    private Boolean qualityAutoAdjustable;
    @SerializedName("motion")
    @Expose
    private Boolean motion;
    @SerializedName("motionSensMin")
    @Expose
    private Integer motionSensMin;
    @SerializedName("motionSensMax")
    @Expose
    private Integer motionSensMax;
    @SerializedName("ir")
    @Expose
    private Boolean ir;
    @SerializedName("ptzType")
    @Expose
    private Integer ptzType;
    /**
     * Raw integer codes, which getRotationList converts through Device.Rotation.fromValue.
     */
    @SerializedName("rotationList")
    @Expose
    private List<Integer> rotationList;

    @SerializedName("rtp")
    @Expose
    private Boolean rtp;

    @SerializedName("viewModes")
    @Expose
    private ViewModes viewModes;

    @SerializedName("recordingType")
    @Expose
    private RecordingType recordingType;

    /**
     * Read from the JSON key "resList"; every resolution lookup below scans this list from index
     * 0.
     */
    @SerializedName("resList")
    @Expose
    private List<Resolution> resolutionList;
    @SerializedName("codecList")
    @Expose
    private List<String> codecList;
    @SerializedName("motionService")
    @Expose
    private DeviceServiceCapabilitiesSimple motionService;
    /**
     * Both mask sizes are returned boxed by their getters, so null reaches callers when the key is
     * absent.
     */
    @SerializedName("motionZoneMaskWidth")
    @Expose
    private Integer motionZoneMaskWidth;
    @SerializedName("motionZoneMaskHeight")
    @Expose
    private Integer motionZoneMaskHeight;

    @SerializedName("burnInTimestampLive")
    @Expose
    private Boolean burnInTimestampLive;
    @SerializedName("burnInTimestampRecording")
    @Expose
    private Boolean burnInTimestampRecording;

    @SerializedName("p2pDirect")
    @Expose
    private Boolean p2pDirect;

    public boolean isVideoAutoAdjustSupported() {
        return videoAutoAdjust == null ? false : videoAutoAdjust.booleanValue();
    }

    /**
     * Package-private like every setter here, so only classes in this package can change a parsed
     * capability.
     */
    void setVideoAutoAdjust(boolean videoAutoAdjust) {
        this.videoAutoAdjust = videoAutoAdjust;
    }

    public List<Double> getFpsList() {
        return fpsList;
    }

    /**
     * If the JSON has no fpsMin key, the field stays null and this returns 0.0.
     */
    public double getFpsMin() {
        return fpsMin == null ? 0 : fpsMin.doubleValue();
    }

    void setFpsMin(double fpsMin) {
        this.fpsMin = fpsMin;
    }

    public double getFpsMax() {
        return fpsMax == null ? 0 : fpsMax.doubleValue();
    }

    void setFpsMax(double fpsMax) {
        this.fpsMax = fpsMax;
    }

    public int getQualityMin() {
        return qualityMin == null ? 0 : qualityMin.intValue();
    }

    void setQualityMin(int qualityMin) {
        this.qualityMin = qualityMin;
    }

    public int getQualityMax() {
        return qualityMax == null ? 0 : qualityMax.intValue();
    }

    void setQualityMax(int qualityMax) {
        this.qualityMax = qualityMax;
    }

    public boolean isFpsAutoAdjustable() {
        return fpsAutoAdjustable == null ? false : fpsAutoAdjustable.booleanValue();
    }

    void setFpsAutoAdjustable(boolean fpsAutoAdjustable) {
        this.fpsAutoAdjustable = fpsAutoAdjustable;
    }

    public boolean isQualityAutoAdjustable() {
        return qualityAutoAdjustable == null ? false : qualityAutoAdjustable.booleanValue();
    }

    void setQualityAutoAdjustable(boolean qualityAutoAdjustable) {
        this.qualityAutoAdjustable = qualityAutoAdjustable;
    }

    public boolean isResolutionAutoAdjustable() {
        return resolutionAutoAdjustable == null ? false : resolutionAutoAdjustable.booleanValue();
    }

    void setResolutionAutoAdjustable(boolean resolutionAutoAdjustable) {
        this.resolutionAutoAdjustable = resolutionAutoAdjustable;
    }

    public boolean isMotionSupported() {
        return motion == null ? false : motion.booleanValue();
    }

    void setMotionSupported(boolean motion) {
        this.motion = motion;
    }

    public int getMotionSensitivityMin() {
        return motionSensMin == null ? 0 : motionSensMin.intValue();
    }

    void setMotionSensitivityMin(int motionSensMin) {
        this.motionSensMin = motionSensMin;
    }

    public int getMotionSensitivityMax() {
        return motionSensMax == null ? 0 : motionSensMax.intValue();
    }

    void setMotionSensitivityMax(int motionSensMax) {
        this.motionSensMax = motionSensMax;
    }

    /**
     * Returns true only when the minimum sensitivity is above zero and the maximum exceeds it: min
     * 1 and max 10 gives true, while min 0 and max 10 gives false. When either bound is null,
     * unboxing throws NullPointerException, which the catch logs and turns into false.
     */
    public boolean motionSensAdjustCapable() {
        try {
            return ((motionSensMin.intValue() > 0)
                    && (motionSensMax.intValue() > motionSensMin));
        } catch (Exception e) {
            LogUtils.println(logTag, "ERROR motionSensAdjustCapable CRASH LOG. Try Catch for ((motionSensMin > 0) && (motionSensMax > motionSensMin)");
            LogUtils.println(logTag, "ERROR motionSensAdjustCapable CRASH LOG. Try Catch for ((motionSensMin > 0) && (motionSensMax > motionSensMin)");
            LogUtils.println(logTag, "ERROR motionSensAdjustCapable CRASH LOG. Try Catch for ((motionSensMin > 0) && (motionSensMax > motionSensMin)");
            LogUtils.println(logTag, "ERROR motionSensAdjustCapable CRASH LOG. Try Catch for ((motionSensMin > 0) && (motionSensMax > motionSensMin)");
            return false;
        }
    }

    public boolean isIrAvailable() {
        return ir == null ? false : ir.booleanValue();
    }

    void setIrAvailable(boolean ir) {
        this.ir = ir;
    }

    /**
     * Builds a new list on each call, mapping each stored code through Device.Rotation.fromValue,
     * which returns REGULAR for codes it does not know. For stored [1, 4, 9] this returns
     * [REGULAR, UPSIDE_DOWN, REGULAR]. Returns null, not an empty list, when the key was absent.
     */
    public List<Device.Rotation> getRotationList() {
        if (this.rotationList == null)
            return null;

        List<Device.Rotation> rotationList = new ArrayList<Device.Rotation>();

        for (int rotation : this.rotationList) {
            rotationList.add(Device.Rotation.fromValue(rotation));
        }

        return rotationList;
    }

    void setRotationList(List<Integer> rotationList) {
        this.rotationList = rotationList;
    }

    public int getPtzType() {
        return ptzType == null ? 0 : ptzType.intValue();
    }

    void setPtzType(int ptzType) {
        this.ptzType = ptzType;
    }

    public boolean isRtpSupported() {
        return rtp == null ? false : rtp.booleanValue();
    }

    /**
     * Indicates if this camera supports P2P Direct communication at a camera level.
     *
     * @return true if supported, false otherwise.
     */
    public boolean isP2PDirectSupported() {
        return p2pDirect == null ? false : p2pDirect.booleanValue();
    }

    void setP2PDirectSupported(boolean p2pDirect) {
        this.p2pDirect = p2pDirect;
    }

    void setRtpSupported(boolean rtp) {
        this.rtp = rtp;
    }

    /**
     * @return may return null.
     */
    public ViewModes getViewModes() {
        return this.viewModes;
    }

    void setViewModes(ViewModes viewModes) {
        this.viewModes = viewModes;
    }

    /**
     * Has no setter, so only parsing fills it; returns null when the key was absent.
     */
    public RecordingType getRecordingType() {
        return this.recordingType;
    }

    public List<Resolution> getResolutionList() {
        return resolutionList;
    }

    void setResolutionList(List<Resolution> resolutionList) {
        this.resolutionList = resolutionList;
    }

    /**
     * Matches on width alone and returns the first hit. If two resolutions share a width but
     * differ in height, the earlier one in resolutionList wins. Returns null when the list is
     * absent or nothing matches.
     */
    public Resolution getResolutionByWidth(int width) {
        if (resolutionList == null) {
            return null;
        }

        for (int i = 0; i < resolutionList.size(); i++) {
            if (resolutionList.get(i).getWidth() == width) {
                return resolutionList.get(i);
            }
        }

        return null;
    }

    /**
     * A null or empty id returns null before any scan. Otherwise each entry's getId is compared
     * with String.equals, so an entry whose id is null never matches.
     */
    public Resolution getResolutionById(String resId) {
        if ((resId == null) || (resId.length() == 0) || (resolutionList == null)) {
            return null;
        }

        for (int i = 0; i < resolutionList.size(); i++) {
            if (resId.equals(resolutionList.get(i).getId())) {
                return resolutionList.get(i);
            }
        }

        return null;
    }

    /**
     * Returns the index of the first entry for which res.equals is true, using Resolution's own
     * equals: for a list [a, b, c] and res equal to b it returns 1. Returns -1 when res or the
     * list is null, or when no entry matches.
     */
    public int getResolutionPosition(Resolution res) {
        if ((res == null) || (resolutionList == null)) {
            return -1;
        }

        for (int i = 0; i < resolutionList.size(); i++) {
            if (res.equals(resolutionList.get(i))) {
                return i;
            }
        }

        return -1;
    }

    public List<String> getCodecList() {
        return codecList;
    }

    public DeviceServiceCapabilitiesSimple getMotionServiceCapabilities() {
        return motionService;
    }

    void setMotionServiceCapabilities(DeviceServiceCapabilitiesSimple motionService) {
        this.motionService = motionService;
    }

    /**
     * Unlike the other numeric getters, this returns the boxed value, so callers get null when the
     * key is missing.
     */
    public Integer getMotionZoneMaskWidth() {
        return motionZoneMaskWidth;
    }

    void setMotionZoneMaskWidth(int motionZoneMaskWidth) {
        this.motionZoneMaskWidth = motionZoneMaskWidth;
    }

    public Integer getMotionZoneMaskHeight() {
        return motionZoneMaskHeight;
    }

    void setMotionZoneMaskHeight(int motionZoneMaskHeight) {
        this.motionZoneMaskHeight = motionZoneMaskHeight;
    }

    public boolean getBurnInTimestampLive() {
        return burnInTimestampLive == null ? false : burnInTimestampLive.booleanValue();
    }

    void setBurnInTimestampLive(boolean burnInTimestampLive) {
        this.burnInTimestampLive = burnInTimestampLive;
    }

    public boolean getBurnInTimestampRecording() {
        return burnInTimestampRecording == null ? false : burnInTimestampRecording.booleanValue();
    }

    void setBurnInTimestampRecording(boolean burnInTimestampRecording) {
        this.burnInTimestampRecording = burnInTimestampRecording;
    }

    public enum RecordingType {
        @Expose
        @SerializedName("video")
        VIDEO("video"),

        @Expose
        @SerializedName("image")
        IMAGE("image");

        private final String value;

        private RecordingType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }
}
