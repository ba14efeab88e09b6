/*
 * Gson-mapped grant linking a user to a role on a device, with a raw status string, a lastModTime
 * string and an optional expiration date. getStatus works out the effective status, turning an
 * active grant whose expiration has passed into inactive, and writes that back into the raw
 * status. After that the grant stays inactive even if the expiration is later cleared or moved.
 * AccessControlManager filters and chooses grants by this status.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class AccessGrant {
    public enum Status {
        @SerializedName("A") ACTIVE("A"),
        @SerializedName("I") INACTIVE("I");

        private final String value;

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

        private static Status fromValue(String value) {
            if (value == null) {
                return INACTIVE;
            } else {
                switch (value) {
                    case "A":
                        return ACTIVE;
                    case "Active":
                        return ACTIVE;
                    case "I":
                        return INACTIVE;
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
     * Status stays null, so a grant built here reports INACTIVE until setStatus(ACTIVE) is called.
     */
    public AccessGrant(String deviceId, String userId, String roleId) {
        this.deviceId = deviceId;
        this.userId = userId;
        this.roleId = roleId;
    }

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("deviceId")
    @Expose
    private String deviceId;

    @SerializedName("userId")
    @Expose
    private String userId;

    @SerializedName("username")
    @Expose
    private String username;

    @SerializedName("roleId")
    @Expose
    private String roleId;

    /**
     * Kept as text; getAccessGrant parses it with ISO8601DateFormat to compare grants.
     */
    @SerializedName("lastModTime")
    @Expose
    private String lastModTime;

    @SerializedName("status")
    @Expose
    private String status;

    @SerializedName("expirationDttm")
    @Expose
    private Date expirationDttm;

    public String getId() {
        return id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getLastModTime() {
        return lastModTime;
    }

    /**
     * Returns the status of the access grant.  An enum of type AccessGrant.Status
     */
    public Status getStatus() {
        // Example: a raw status of "Active" with an expiration of yesterday gives INACTIVE and
        // stores "I". The same status with no expiration gives ACTIVE and stores "A".
        Status returnStatus = Status.fromValue(status);
        if (expirationDttm != null) {
            Date now = new Date();
            if (expirationDttm.before(now) && returnStatus == Status.ACTIVE) {
                returnStatus = Status.INACTIVE;
            }
        }
        // Writing back means reading the status changes it. Unrecognized or null raw values become
        // "I" after the first call.
        status = returnStatus.value;
        return returnStatus;
    }

    public void setStatus(Status status) {
        this.status = status.getValue();
    }

    /**
     * Returns the expiration date for the access grant, or null if no expiration has been set or determined
     */
    public Date getExpirationDttm() {
        return this.expirationDttm;
    }

    /**
     * The expiry rule is applied as soon as the date is set, not only on the next getStatus call.
     */
    public void setExpirationDttm(Date expirationDttm) {
        this.expirationDttm = expirationDttm;

        if (expirationDttm != null) {
            Date now = new Date();
            // The getStatus call already writes "I" back for an expired active grant, and
            // setStatus then stores the same value.
            if ((expirationDttm.before(now)) && (getStatus() == Status.ACTIVE)) {
                setStatus(Status.INACTIVE);
            }
        }
    }

    /**
     * Returns the username for the specified access grant.
     */
    public String getUsername() {
        return username;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }
}
