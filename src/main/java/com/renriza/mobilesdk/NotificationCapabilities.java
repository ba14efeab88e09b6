package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Filled by Gson from server JSON. Absent flags read as false, and an absent filterList comes back
 * as null.
 */
public class NotificationCapabilities {
    @Expose @SerializedName("push") private Boolean pushNotificationSupported;
    @Expose @SerializedName("email") private Boolean emailNotificationSupported;
    @Expose @SerializedName("filterList") private List<NotificationCapabilities.Filter> filterList;

    /**
     * The method used to check if push notification is supported for the current device.
     *
     * @return boolean
     */
    public boolean isPushNotificationSupported() {
        if (pushNotificationSupported == null) {
            return false;
        }
        return pushNotificationSupported;
    }

    /**
     * Package-private so SDK code can override what the server sent. Once set, the value is never
     * null again.
     */
    void setPushNotificationSupported (boolean val) {
        pushNotificationSupported = val;
    }

    /**
     * The method used to check if email notification is supported for the current device.
     *
     * @return boolean
     */
    public boolean isEmailNotificationSupported() {
        if (emailNotificationSupported == null) {
            return false;
        }
        return emailNotificationSupported;
    }

    void setEmailNotificationSupported (boolean val) {
        emailNotificationSupported = val;
    }

    /**
     * The method used to get the list of notification filters supported by the current device.
     *
     * @return List<NotificationCapabilities.Filter>
     */
    public List<Filter> getFilterList() {
        return filterList;
    }

    public enum Filter {
        /**
         * The wire names are camelCase strings that differ from the constant names, so the
         * SerializedName values must be kept when renaming.
         */
        @SerializedName("basicMotion") BASIC_MOTION,
        @SerializedName("objectsAndPeople") OBJECTS_AND_PEOPLE,
        @SerializedName("objectsOrPeople") OBJECTS_OR_PEOPLE,
        @SerializedName("peopleOnly") PEOPLE_ONLY
    }
}
