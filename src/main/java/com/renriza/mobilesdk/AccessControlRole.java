/*
 * Gson-mapped role with id, name, description, raw status, sort string and its permission list.
 * The ROLE_* constants are role id strings. Status maps "A", "Active", "I" and "Inactive" the same
 * way as the permission status does.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * AccessControlManager matches cached roles by getId and reads getPermissions to build permission
 * id lists.
 */
public class AccessControlRole {
    public static final String ROLE_ADMIN = "admin";
    public static final String ROLE_MANAGE = "manage";
    public static final String ROLE_LIVE = "live";
    public static final String ROLE_LIVE_AND_EVENT = "liveAndEvent";
    public static final String ROLE_NO_ACCESS = "noAccess";

    public enum Status {
        @SerializedName("A") ACTIVE("A"),
        @SerializedName("I") INACTIVE("I");

        private final String value;

        /**
         * Null gives "I". "Active" and "Inactive" are first turned into "A" and "I", and any other
         * string also falls back to "I".
         */
        Status(String str) {
            if (str == null) {
                value = "I";
            } else {
                if (str.equals("Active")) {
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
        }

        /**
         * Case-sensitive match. Null and unlisted values both give INACTIVE.
         */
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
     * Status, sort and permissions stay null here, so a role built this way reports INACTIVE and a
     * null permission list.
     */
    public AccessControlRole(String id, String name, String descr) {
        this.id = id;
        this.name = name;
        this.descr = descr;
    }

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("descr")
    @Expose
    private String descr;

    @SerializedName("status")
    @Expose
    private String status;

    @SerializedName("sort")
    @Expose
    private String sort;

    /**
     * May be null or empty; permissionIdsForRoleIds skips such roles.
     */
    @SerializedName("permissions")
    @Expose
    private List<AccessControlPermission> permissions;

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
     * Returns the status of a role. An enum of type AccessControlRole.Status
     */
    public Status getStatus() {
        return Status.fromValue(status);
    }

    public String getSort() {
        return sort;
    }

    /**
     * List of permissions for the specific role. ie: permission to use the speakers
     */
    public List<AccessControlPermission> getPermissions() {
        // Returns the stored list itself, not a copy.
        return permissions;
    }
}
