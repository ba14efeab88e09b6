/*
 * Holds one app version's support record as read by Gson, with each exposed field mapped to the
 * JSON key of the same name. getStatus derives the effective support state from the server's
 * status string and the supportedThrough date. It then writes that state back into the status
 * field, so a later serialization carries the derived value rather than the received one. The
 * Status enum maps between these strings and its constants.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class AppVersionInfo {

    @Expose
    @SerializedName("appId") private String appId;

    @Expose
    @SerializedName("appStoreId") private String appStoreId;

    @Expose
    @SerializedName("appName") private String appName;

    @Expose
    @SerializedName("app") private String app;

    @Expose
    @SerializedName("sdk") private String sdk;

    @Expose
    @SerializedName("status") private String status;

    @Expose
    @SerializedName("supportedThrough") private Date supportedThrough;

    @Expose
    @SerializedName("minOsVersion") private String minOsVersion;

    @Expose
    @SerializedName("shortDescr") private String shortDescr;

    @Expose
    @SerializedName("longDescr") private String longDescr;

    @Expose
    @SerializedName("upgradeReasonDescr") private String upgradeReasonDescr;

    public String getAppId() {
        return appId;
    }

    public String getAppStoreId() {
        return appStoreId;
    }

    public String getAppName() {
        return appName;
    }

    public String getApp() {
        return app;
    }

    public String getSdk() {
        return sdk;
    }

    /**
     * The date is checked first: a supportedThrough in the past gives UNSUPPORTED whatever the
     * server said. Otherwise a missing status counts as SUPPORTED, an unrecognized string as
     * UNKNOWN, and any state other than UNSUPPORTED with a date not yet passed becomes DEPRECATED.
     * For example, status SUPPORTED with a supportedThrough of tomorrow returns DEPRECATED, and
     * the same record a day later returns UNSUPPORTED.
     */
    public Status getStatus() {

        Status statusValue;

        if(supportedThrough != null && supportedThrough.before(new Date())) {
            // This is the case where the supported through date has passed. So, this version is no longer supported.
            statusValue = Status.UNSUPPORTED;
        }
        else {
            if(status == null) {
                statusValue = Status.SUPPORTED;
            }
            else {
                statusValue = Status.statusForStringValue(status);
            }

            if(statusValue != Status.UNSUPPORTED && supportedThrough != null) {
                // This is the case where the version isn't marked as unsupported by server, but it has a supported through date, meaning the version has been deprecated.
                statusValue = Status.DEPRECATED;
            }
        }

        // Overwrites the received string. For example, a null status becomes SUPPORTED in any
        // later serialization, and an unrecognized one becomes unknown.
        status = statusValue.getValue();
        return statusValue;
    }

    public Date getSupportedThrough() {
        return supportedThrough;
    }

    public String getMinOsVersion() {
        return minOsVersion;
    }

    public String getShortDescr() {
        return shortDescr;
    }

    public String getLongDescr() {
        return longDescr;
    }

    public String getUpgradeReasonDescr() {
        return upgradeReasonDescr;
    }


    public enum Status {

        @SerializedName("unknown") UNKNOWN("unknown"),
        @SerializedName("SUPPORTED") SUPPORTED("SUPPORTED"),
        @SerializedName("DEPRECATED") DEPRECATED("DEPRECATED"),
        @SerializedName("UNSUPPORTED") UNSUPPORTED("UNSUPPORTED");

        private final String value;

        /**
         * Any value other than the three upper-case names is stored as unknown, matching the
         * serialized name of UNKNOWN.
         */
        Status(String value) {
            if(value == null) {
                this.value = "unknown";
            }
            else if("SUPPORTED".equals(value) || "DEPRECATED".equals(value) || "UNSUPPORTED".equals(value)) {
                this.value = value;
            }
            else {
                this.value = "unknown";
            }
        }

        /**
         * Matching is exact and case-sensitive, so a lower-case supported maps to UNKNOWN, as does
         * null.
         */
        public static Status statusForStringValue(String value) {

            if(value == null) return UNKNOWN;

            switch(value) {
                case "SUPPORTED":
                    return SUPPORTED;
                case "DEPRECATED":
                    return DEPRECATED;
                case "UNSUPPORTED":
                    return UNSUPPORTED;
                default:
                    return UNKNOWN;
            }
        }

        public String getValue() {
            return value;
        }
    }
}
