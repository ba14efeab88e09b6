/*
 * Gson-mapped permission with id, name, description and a raw status string. getStatus interprets
 * the status string on every call. The PERMISSION_* strings are permission ids that
 * AccessControlManager uses for the owner list. In the non-owner path it compares getId values by
 * exact string equality.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccessControlPermission {
    public enum Status {
        @SerializedName("A") ACTIVE("A"),
        @SerializedName("I") INACTIVE("I");

        private final String value;

        /**
         * Only "A" and "I" are passed, so value always equals the argument. The mapping of
         * "Active" and "Inactive" and the fallback to "I" cover other inputs, and a null input
         * also yields "I".
         */
        Status(String str) {
            if (str == null) {
                value = "I";
                return;
            } else if (str.equals("Active")) {
                str = "A";
            } else if (str.equals("Inactive")) {
                str = "I";
            }
            if ("A".equals(str) || "I".equals(str)) {
                value = str;
            } else {
                value = "I";
            }
        }

        /**
         * Accepts both short and long forms. Null or anything else, including a different case
         * such as "active", gives INACTIVE, so a missing status disables the permission.
         */
        private static Status fromValue(String value) {
            if (value == null) {
                return INACTIVE;
            } else {
                switch (value) {
                    case "A":
                    case "Active":
                        return ACTIVE;
                    case "I":
                    case "Inactive":
                        return INACTIVE;
                }
            }
            return INACTIVE;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Permission ids; getId values must equal these strings exactly, including the dotted form of
     * the motion detection id.
     */
    public static final String PERMISSION_LIVE_VIDEO = "liveVideo";
    public static final String PERMISSION_LIVE_AUDIO = "liveAudio";
    public static final String PERMISSION_SETTINGS_CAM = "settingsCam";
    public static final String PERMISSION_SETTINGS_MIC = "settingsMic";
    public static final String PERMISSION_SETTINGS_SPK = "settingsSpk";
    public static final String PERMISSION_SETTINGS_NOTIFICATION = "settingsNotification";
    public static final String PERMISSION_SETTINGS_MOTION_DETECTION = "settings.motionDetection";
    public static final String PERMISSION_SETTINGS_GENERAL = "settingsGeneral";
    public static final String PERMISSION_FIRMWARE_UPDATE = "firmwareUpdate";
    public static final String PERMISSION_ACCESS_CONTROL = "accessControl";
    public static final String PERMISSION_PREMIUM_SERVICE = "premiumService";
    public static final String PERMISSION_OWNER_FACE_LIBRARY_VIEW = "ownerFaceLibraryView";
    public static final String PERMISSION_OWNER_FACE_LIBRARY_MODIFY = "ownerFaceLibraryModify";
    public static final String PERMISSION_CAMERA_CONTROL_PTZ = "cameraControlPtz";
    public static final String PERMISSION_GENERATE_HIGHLIGHT_VIDEOS = "generateHighlightVideos";
    public static final String PERMISSION_EVENTS_FAVORITE = "eventsFavorite";
    public static final String PERMISSION_EVENTS_DELETE = "eventsDelete";
    public static final String PERMISSION_EVENTS_VIEWED = "eventsViewed";
    public static final String PERMISSION_EVENTS_LIST = "eventsList";
    public static final String PERMISSION_EVENTS_PLAYBACK = "eventsPlayback";
    public static final String PERMISSION_DVR_VIDEO = "dvrVideo";
    public static final String PERMISSION_DVR_AUDIO = "dvrAudio";
    public static final String PERMISSION_REBOOT = "reboot";

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("descr")
    @Expose
    private String descr;

    /**
     * Kept as the raw deserialized string; read only through getStatus.
     */
    @SerializedName("status")
    @Expose
    private String status;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescr() {
        return descr;
    }

    /**
     * Retrieves the status for the permission. An enum of type AccessControlPermission.Status
     * @return Returns the permission status for the specific AccessControlPermission {@link #id}
     */
    public Status getStatus() {
        // The string is re-read on each call, so a changed status field is seen at once.
        return Status.fromValue(status);
    }
}
