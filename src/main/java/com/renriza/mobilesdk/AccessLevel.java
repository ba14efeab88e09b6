/*
 * Gson-mapped access level for one device and user, with a role id, an optional owner flag and a
 * list of wrapped direct grants. getAccessGrantList unwraps the grants into plain AccessGrant
 * objects.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AccessLevel {
    /**
     * Matches the JSON nesting, in which each element of grants holds its grant under
     * "directGrant".
     */
    private static class GrantWrapper {
        @SerializedName("directGrant")
        @Expose
        AccessGrant directGrant;
    }

    @SerializedName("deviceId")
    @Expose
    private String deviceId;

    @SerializedName("userId")
    @Expose
    private String userId;

    @SerializedName("roleId")
    @Expose
    private String roleId;

    @SerializedName("owner")
    @Expose
    private Boolean owner;

    @SerializedName("grants")
    @Expose
    List<GrantWrapper> grants;

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public String getRoleId() {
        return roleId;
    }

    public boolean isOwner() {
        // A missing owner value reads as false.
        return owner != null && owner;
    }

    /**
     * <p>Gets the list of direct access grants at the current level.
     * May be null</p>
     * @return AccessGrants list of AccessGrants
     */
    public List<AccessGrant> getAccessGrantList() {
        // Builds a new list on each call, in wrapper order. A wrapper without a directGrant adds a
        // null element.
        if (grants == null)
            return null;
        List<AccessGrant> results = new ArrayList<AccessGrant>();
        for(GrantWrapper grant : grants) {
            results.add(grant.directGrant);
        }
        return results;
    }
}
