/*
 * Lazily created singleton that holds the role list, the access grants and the access levels, and
 * answers lookups against them. Roles are requested through AccessControlRolesHandler using
 * getSessionId(), and package-private setters fill the caches. Grant lookups filter by device id,
 * user id and the grant's computed status, in which expired grants count as inactive.
 * permissionIdsForRoleIds turns role ids into permission ids using the cached roles, except
 * "owner", which maps to a fixed list. Setters store the lists passed in and getters return them
 * directly, so callers share the same list objects.
 */
package com.renriza.mobilesdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Caches access control roles, grants and access levels.
 */
public class AccessControlManager extends PendingStateStore {

    public interface AccessControlRolesListener extends ApiMarker {
        /** Called when the Access Control Roles was retrieved
         */
        void onRolesRetrievalSucceeded();

        /** Called if the operation failed for any reason.
         */
        void onRolesRetrievalFailed(int statusCode, ErrorResponse errorResponse);
    }

    /**
     * Stays null until the first getInstance call.
     */
    private static AccessControlManager instance = null;
    /**
     * Monitor used only to guard creation of the singleton.
     */
    private static final Object lock = new Object();

    private List<AccessControlRole> roles = new ArrayList<AccessControlRole>();
    private AccessControlRolesHandler roleRetriever = new AccessControlRolesHandler();

    private List<AccessGrant> grants = new ArrayList<AccessGrant>();
    /**
     * Unlike the other two lists this starts null, so getAccessLevelList returns null and
     * getMyAccessLevels returns null until setAccessLevelList is called.
     */
    private List<AccessLevel> accessLevels;

    private AccessControlManager() {
    }

    /**
     * The second null check inside the lock stops a thread that waited on the lock from creating a
     * second instance.
     */
    public static AccessControlManager getInstance() {
        if (instance == null) {
            synchronized(lock) {
                if (instance == null) {
                    instance = new AccessControlManager();
                }
            }
        }
        return instance;
    }

    public static List<String> permissionIdsForRoleIds(List<String> roleIdList) {
        // Null or empty input gives null. Null is also returned when no roles are cached, unlike
        // the empty list returned when ids match nothing.
        if (roleIdList == null || roleIdList.isEmpty())
            return null;
        else if (roleIdList.contains("owner")) {
            // An "owner" id anywhere in the input short-circuits to these 23 permission ids,
            // ignoring the other ids and the role cache. Arrays.asList gives a fixed-size list, so
            // callers cannot add to or remove from it.
            return Arrays.asList(
                AccessControlPermission.PERMISSION_LIVE_VIDEO,
                AccessControlPermission.PERMISSION_LIVE_AUDIO,
                AccessControlPermission.PERMISSION_SETTINGS_CAM,
                AccessControlPermission.PERMISSION_SETTINGS_MIC,
                AccessControlPermission.PERMISSION_SETTINGS_SPK,
                AccessControlPermission.PERMISSION_SETTINGS_NOTIFICATION,
                AccessControlPermission.PERMISSION_SETTINGS_MOTION_DETECTION,
                AccessControlPermission.PERMISSION_SETTINGS_GENERAL,
                AccessControlPermission.PERMISSION_FIRMWARE_UPDATE,
                AccessControlPermission.PERMISSION_ACCESS_CONTROL,
                AccessControlPermission.PERMISSION_PREMIUM_SERVICE,
                AccessControlPermission.PERMISSION_OWNER_FACE_LIBRARY_VIEW,
                AccessControlPermission.PERMISSION_OWNER_FACE_LIBRARY_MODIFY,
                AccessControlPermission.PERMISSION_CAMERA_CONTROL_PTZ,
                AccessControlPermission.PERMISSION_GENERATE_HIGHLIGHT_VIDEOS,
                AccessControlPermission.PERMISSION_EVENTS_FAVORITE,
                AccessControlPermission.PERMISSION_EVENTS_DELETE,
                AccessControlPermission.PERMISSION_EVENTS_VIEWED,
                AccessControlPermission.PERMISSION_EVENTS_LIST,
                AccessControlPermission.PERMISSION_EVENTS_PLAYBACK,
                AccessControlPermission.PERMISSION_DVR_VIDEO,
                AccessControlPermission.PERMISSION_DVR_AUDIO,
                AccessControlPermission.PERMISSION_REBOOT);
        }

        AccessControlManager manager = AccessControlManager.getInstance();
        List<AccessControlRole> roles = manager.getRoleList();
        if ((roles == null) || (roles.isEmpty())) {
            return null;
        }
        // Ids appear in first-seen order. Example: for ["live","manage"], where live has liveVideo
        // and liveAudio and manage has liveVideo and settingsCam, the result is [liveVideo,
        // liveAudio, settingsCam].
        List<String> permissions = new ArrayList<String>();

        // Iterate through the roles and permission lists re-creating the permissions list
        for (String tempId : roleIdList) {
            // Process every role in the roles list that matches the current role ID
            for (AccessControlRole role : roles) {
                // Every cached role with a matching id contributes its permissions, not only the
                // first one.
                if (!tempId.equals(role.getId())) {
                    continue;
                }
                // Iterate through the permissions listed for the current role...
                List<AccessControlPermission> rolePermissions = role.getPermissions();
                if ((rolePermissions == null) || (rolePermissions.isEmpty())) {
                    // There were no permissions listed for this role!
                    continue;
                }
                // Only permissions whose status string is "A" or "Active" pass. Null or unknown
                // status strings read as INACTIVE and are skipped.
                for (AccessControlPermission permission : rolePermissions) {
                    // Skip permissions if they are inactive
                    if (permission.getStatus() == AccessControlPermission.Status.INACTIVE) {
                        continue;
                    }
                    String permId = permission.getId();
                    if ((permId == null) || (permId.isEmpty())) {
                        // There was no permission ID!
                        continue;
                    }
                    // Add to permissions list if not yet added
                    if (!permissions.contains(permId)) {
                        // contains makes the duplicate check a linear scan, so a permission shared
                        // by several roles is kept once.
                        permissions.add(permId);
                    }
                }
            }
        }

        // Reaching here means roles were cached. If none matched or all were filtered out, an
        // empty, modifiable list is returned.
        if (permissions.isEmpty()) {
            // Return an empty list
            return permissions;
        }

        return permissions;
    }

    public void retrieveRoles(AccessControlRolesListener listener) {
        String sessionId = getSessionId();
        roleRetriever.requestRoles(sessionId, listener);
    }

    public List<AccessControlRole> getRoleList() {
        return roles;
    }

    /**
     * The list is stored by reference and may be null; roleForId and permissionIdsForRoleIds both
     * treat null as empty.
     */
    void setRoleList(List<AccessControlRole> roleList) {
        roles = roleList;
    }

    /**
     * Returns the first role whose id equals roleId, or null for a null or empty id, an empty
     * cache or no match.
     */
    public AccessControlRole roleForId(String roleId) {
        AccessControlRole role = null;
        if ((roleId == null) || (roleId.isEmpty()) || (roles == null) || (roles.isEmpty())) {
           return role;
        }

        for (AccessControlRole tempRole : roles) {
            if (roleId.equals(tempRole.getId())) {
                role = tempRole;
                break;
            }
        }
        return role;
    }

    public void setAccessGrantList(List<AccessGrant> accessGrantList) {
        grants = accessGrantList;
    }

    public List<AccessGrant> getAccessGrantList() {
        return grants;
    }

    /**
     * Always returns a new list, empty rather than null on null inputs. Status comes from
     * getStatus, so expired grants are excluded.
     */
    public List<AccessGrant> getActiveAccessGrantList(String deviceId, String userId) {
        List<AccessGrant> accessGrantList = new ArrayList<AccessGrant>();
        if (grants == null || deviceId == null || userId == null) {
            return accessGrantList;
        }
        for (AccessGrant grant : grants) {
            if (grant != null && grant.getStatus() == AccessGrant.Status.ACTIVE) {
                if (deviceId.equals(grant.getDeviceId()) && userId.equals(grant.getUserId())) {
                    accessGrantList.add(grant);
                }
            }
        }
        return accessGrantList;
    }

    /**
     * Each active matching grant adds its roleId as it stands, so duplicates and null role ids are
     * kept in order.
     */
    public ArrayList<String> getDeviceAccessGrantList(String deviceId, String userId) {
        ArrayList<String> roleIdList = new ArrayList<String>();
        if (grants == null || deviceId == null || userId == null) {
            return roleIdList;
        }
        for (AccessGrant grant : grants) {
            if (grant != null) {
                if (deviceId.equals(grant.getDeviceId()) && userId.equals(grant.getUserId())
                && grant.getStatus() == AccessGrant.Status.ACTIVE) {
                    roleIdList.add(grant.getRoleId());
                }
            }
        }
        return roleIdList;
    }

    /**
     * Gets the AccessGrant from the grant list for the specified device ID and user ID,
     * preferring a later-modified active grant over the first match.
     * @param deviceId
     * @param userId
     * @return null if no matching grant exists
     */
    public AccessGrant getAccessGrant(String deviceId, String userId) {
        if (grants == null || deviceId == null || userId == null) {
            return null;
        }
        // The first match is taken whatever its status. A later match replaces it only if active
        // and either its lastModTime is later, or the current pick's time parses to null. Example:
        // an inactive grant at T1 followed by an active one at T2 after T1 selects the second. An
        // inactive later grant never replaces the pick.
        AccessGrant acGrant = null;
        for (AccessGrant grant : grants) {
            if (grant != null) {
                if (deviceId.equals(grant.getDeviceId()) && userId.equals(grant.getUserId())) {
                    if (acGrant == null) {
                        acGrant = grant;
                    } else {
                        if (grant.getStatus()  == AccessGrant.Status.ACTIVE) {
                            Date g1 = ISO8601DateFormat.parse(grant.getLastModTime());
                            Date g2 = ISO8601DateFormat.parse(acGrant.getLastModTime());
                            if (g2 == null || (g1 != null && g1.after(g2))) {
                                acGrant = grant;
                            }
                        }
                    }
                }
            }
        }
        return acGrant;
    }

    /**
     * Grants missing a user id or device id are ignored without notice.
     */
    void addOrReplaceAccessGrant(AccessGrant grant) {
        if (grant == null || grant.getUserId() == null || grant.getDeviceId() == null) {
            return;
        }
        if (grants == null) {
            grants = new ArrayList<AccessGrant>();
        }
        int i = 0;
        // The first entry with the same user and device id pair is replaced in place, keeping its
        // position. The break leaves i below size, which skips the append.
        while (i < grants.size()) {
            if (grant.getUserId().equals(grants.get(i).getUserId()) &&
                    grant.getDeviceId().equals(grants.get(i).getDeviceId())) {
                grants.set(i, grant);
                break;
            }
            i++;
        }
        // i equals size only when the scan found no match, so the grant is appended.
        if (i >= grants.size()) {
            grants.add(grant);
        }
    }

    /**
     * Gets the list of access levels.
     * @return List of AccessLevel
     */
    public List<AccessLevel> getAccessLevelList() {
        return accessLevels;
    }

    void setAccessLevelList(List<AccessLevel> grantList) {
        accessLevels = grantList;
    }

    /**
     * Gets the access levels for the specified sourceId.
     * @param sourceId Source ID of a device
     * @return List of AccessLevels with the specified sourceId, or null if there are none
     */
    public List<AccessLevel> getMyAccessLevels(String sourceId) {
        // Null is also returned below when no level matches, never an empty list.
        if (accessLevels == null || sourceId == null)
            return null;
        List<AccessLevel> myAccessLevels = new ArrayList<AccessLevel>();
        for (AccessLevel accessLevel : accessLevels) {
            // sourceId is compared with each level's deviceId, and null entries are skipped.
            if (accessLevel != null && (sourceId.equals(accessLevel.getDeviceId())))
                myAccessLevels.add(accessLevel);
        }
        if (myAccessLevels.isEmpty())
            myAccessLevels = null;
        return myAccessLevels;
    }
}
