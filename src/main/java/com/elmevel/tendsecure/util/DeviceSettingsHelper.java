/*
 * Decides, for one Device and the signed-in user, whether each settings feature should be offered,
 * and reads the device model. Private getters walk the device's capability and settings trees and
 * return null as soon as any link is missing, so callers need only one null check. Most public
 * has/can methods follow the same order: device-side support (a capability flag plus a settings
 * object), then isAvailable, then userAccessInfoRoleIds, then
 * AccessControlManager.permissionIdsForRoleIds, and finally a test for one permission id. Any
 * missing piece along that path yields false.
 */
package com.elmevel.tendsecure.util;

import com.renriza.mobilesdk.AccessControlManager;
import com.renriza.mobilesdk.AccessGrant;
import com.renriza.mobilesdk.AccessLevel;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.BattLvNotificationCapalities;
import com.renriza.mobilesdk.CamCapabilities;
import com.renriza.mobilesdk.CamSettings;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceCapabilities;
import com.renriza.mobilesdk.DeviceHardware;
import com.renriza.mobilesdk.DevicePower;
import com.renriza.mobilesdk.DeviceServiceCapabilitiesSimple;
import com.renriza.mobilesdk.DeviceServiceSettings;
import com.renriza.mobilesdk.DeviceSettings;
import com.renriza.mobilesdk.DeviceStatus;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.MicCapabilities;
import com.renriza.mobilesdk.MicSettings;
import com.renriza.mobilesdk.MobilePageUrl;
import com.renriza.mobilesdk.MobilePageUrlsManager;
import com.renriza.mobilesdk.NotificationCapabilities;
import com.renriza.mobilesdk.NotificationSettings;
import com.renriza.mobilesdk.PowerCapabilities;
import com.renriza.mobilesdk.PowerSettings;
import com.renriza.mobilesdk.RenrizaUser;
import com.renriza.mobilesdk.ServiceStatusFull;
import com.renriza.mobilesdk.ServicesManager;
import com.renriza.mobilesdk.SpeakerCapabilities;
import com.renriza.mobilesdk.SpeakerSettings;
import com.renriza.mobilesdk.StorageCapabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceSettingsHelper {

    /**
     * Log tag built from the class's simple name, used by the catch block in
     * userAccessInfoRoleIds.
     */
    private static final String TAG = DeviceSettingsHelper.class.getSimpleName();

    /**
     * Null-safe entry into the device's capability tree; every capability getter below builds on
     * it.
     */
    private static DeviceCapabilities getCapabilities(Device device) {
        if (device == null) {
            return null;
        }
        return device.getCapabilities();
    }

    /**
     * Settings counterpart of getCapabilities; a null result makes every settings-dependent check
     * below return false.
     */
    private static DeviceSettings getSettings(Device device) {
        if (device == null) {
            return null;
        }
        return device.getSettings();
    }

    /**
     * Hardware entry point, used only by getDeviceModel.
     */
    private static DeviceHardware getHardware(Device device) {
        if (device == null) {
            return null;
        }
        return device.getHardware();
    }

    /**
     * Walks Device to DeviceCapabilities to CamCapabilities and returns null if either link is
     * missing. The mic, speaker and power capability getters below repeat this two-step pattern.
     */
    private static CamCapabilities getCamCapabilities(Device device) {
        if (device == null) {
            return null;
        }
        DeviceCapabilities deviceCapabilities = getCapabilities(device);
        if (deviceCapabilities == null) {
            return null;
        }
        return deviceCapabilities.getCamCapabilities();
    }

    /**
     * Walks Device to DeviceSettings to CamSettings; the mic, speaker and power settings getters
     * mirror this path.
     */
    private static CamSettings getCamSettings(Device device) {
        if (device == null) {
            return null;
        }
        DeviceSettings deviceSettings = getSettings(device);
        if (deviceSettings == null) {
            return null;
        }
        return deviceSettings.getCamSettings();
    }

    private static MicCapabilities getMicCapabilities(Device device) {
        if (device == null) {
            return null;
        }
        DeviceCapabilities deviceCapabilities = getCapabilities(device);
        if (deviceCapabilities == null) {
            return null;
        }
        return deviceCapabilities.getMicCapabilities();
    }

    private static MicSettings getMicSettings(Device device) {
        if (device == null) {
            return null;
        }
        DeviceSettings deviceSettings = getSettings(device);
        if (deviceSettings == null) {
            return null;
        }
        return deviceSettings.getMicSettings();
    }

    private static SpeakerCapabilities getSpkCapabilities(Device device) {
        if (device == null) {
            return null;
        }
        DeviceCapabilities deviceCapabilities = getCapabilities(device);
        if (deviceCapabilities == null) {
            return null;
        }
        return deviceCapabilities.getSpeakerCapabilities();
    }

    private static SpeakerSettings getSpkSettings(Device device) {
        if (device == null) {
            return null;
        }
        DeviceSettings deviceSettings = getSettings(device);
        if (deviceSettings == null) {
            return null;
        }
        return deviceSettings.getSpeakerSettings();
    }

    /**
     * Power capabilities, read by hasBatteryLevelNotification for its battery-level notification
     * flags.
     */
    private static PowerCapabilities getPwrCapabilities(Device device) {
        if (device == null) {
            return null;
        }
        DeviceCapabilities deviceCapabilities = getCapabilities(device);
        if (deviceCapabilities == null) {
            return null;
        }
        return deviceCapabilities.getPowerCapabilities();
    }

    /**
     * Power settings only need to exist; hasBatteryLevelNotification never reads their contents.
     */
    private static PowerSettings getPwrSettings(Device device) {
        if (device == null) {
            return null;
        }
        DeviceSettings deviceSettings = getSettings(device);
        if (deviceSettings == null) {
            return null;
        }
        return deviceSettings.getPowerSettings();
    }

    /**
     * Motion service capabilities sit under the camera capabilities, so the chain is Device,
     * DeviceCapabilities, CamCapabilities and then this object. A gap at any level gives null.
     */
    private static DeviceServiceCapabilitiesSimple getMotionServiceCapabilities(Device device) {
        if (device == null) {
            return null;
        }
        CamCapabilities camCapabilities = getCamCapabilities(device);
        if (camCapabilities == null) {
            return null;
        }
        return camCapabilities.getMotionServiceCapabilities();
    }

    /**
     * Settings side of the motion service, reached through CamSettings; null whenever camera
     * settings are absent.
     */
    private static DeviceServiceSettings getMotionServiceSettings(Device device) {
        if (device == null) {
            return null;
        }
        CamSettings camSettings = getCamSettings(device);
        if (camSettings == null) {
            return null;
        }
        return camSettings.getMotionServiceSettings();
    }

    /**
     * Three levels below the device: the notification capabilities of the motion service, used by
     * hasMotionPushNotification.
     */
    private static NotificationCapabilities getMotionNotificationCapabilities(Device device) {
        if (device == null) {
            return null;
        }
        DeviceServiceCapabilitiesSimple deviceServiceCapabilitiesSimple = getMotionServiceCapabilities(device);
        if (deviceServiceCapabilitiesSimple == null) {
            return null;
        }
        return deviceServiceCapabilitiesSimple.getNotificationCapabilities();
    }

    /**
     * Motion notification settings, present only when camera settings and motion service settings
     * both exist.
     */
    private static NotificationSettings getMotionNotificationSettings(Device device) {
        if (device == null) {
            return null;
        }
        DeviceServiceSettings deviceServiceSettings = getMotionServiceSettings(device);
        if (deviceServiceSettings == null) {
            return null;
        }
        return deviceServiceSettings.getNotificationSettings();
    }

    /**
     * Storage capabilities are read from the motion service capabilities, not from the device
     * root. A camera without motion service capabilities therefore reports no storage here.
     */
    private static StorageCapabilities getStorageCapabilities(Device device) {
        if (device == null) {
            return null;
        }
        DeviceServiceCapabilitiesSimple deviceServiceCapabilitiesSimple = getMotionServiceCapabilities(device);
        if (deviceServiceCapabilitiesSimple == null) {
            return null;
        }
        return deviceServiceCapabilitiesSimple.getStorageCapabilities();
    }

    /**
     * Returns true when the model belongs to a family whose product support page is registered in
     * MobilePageUrlsManager. All seven page lookups run before any model test. For example, a
     * model that passes only the third family check still returns false if that family's page key
     * yields null.
     */
    private static boolean isProductSupportUrlAvailable(String modelName) {
        MobilePageUrl mobilePageUrlLynxIndoor = MobilePageUrlsManager.getInstance().getMobilePageUrl("lynxIndoorProductSupport");
        MobilePageUrl mobilePageUrlLynxIndoor2 = MobilePageUrlsManager.getInstance().getMobilePageUrl("lynxIndoor2ProductSupport");
        MobilePageUrl mobilePageUrlLynxPro = MobilePageUrlsManager.getInstance().getMobilePageUrl("lynxProProductSupport");
        MobilePageUrl mobilePageUrlLynxSolar = MobilePageUrlsManager.getInstance().getMobilePageUrl("lynxSolarProductSupport");
        MobilePageUrl mobilePageUrlStuart = MobilePageUrlsManager.getInstance().getMobilePageUrl("stuartProductSupport");
        MobilePageUrl mobilePageUrlMinion = MobilePageUrlsManager.getInstance().getMobilePageUrl("minionProductSupport");
        MobilePageUrl mobilePageUrlFlexi = MobilePageUrlsManager.getInstance().getMobilePageUrl("flexiProductSupport");
        // Checks run in a fixed order, and the first family with both a model match and a non-null
        // page returns true. If a model matched two families, a missing page for the first would
        // not stop the second from succeeding.
        if (Utils.isStuartCamModel(modelName) && mobilePageUrlStuart != null) {
            return true;
        }
        if (Utils.isMinionCamModel(modelName) && mobilePageUrlMinion != null) {
            return true;
        }
        if (Utils.isFlexiCamModel(modelName) && mobilePageUrlFlexi != null) {
            return true;
        }
        if (Utils.isLynxIndoorModel(modelName) && mobilePageUrlLynxIndoor != null) {
            return true;
        }
        if (Utils.isLynxIndoor2Model(modelName) && mobilePageUrlLynxIndoor2 != null) {
            return true;
        }
        if (Utils.isLynxProModel(modelName) && mobilePageUrlLynxPro != null) {
            return true;
        }
        if (Utils.isLynxSolarModel(modelName) && mobilePageUrlLynxSolar != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for a null device or missing hardware. Otherwise it passes through whatever
     * getModel returns, which callers still check for null or empty.
     */
    public static String getDeviceModel(Device device) {
        if (device == null) {
            return null;
        }
        DeviceHardware deviceHardware = getHardware(device);
        if (deviceHardware == null) {
            return null;
        }
        return deviceHardware.getModel();
    }

    /**
     * A device counts as available only when its status exists and reports online, and, if power
     * info is present, its sleep mode is FULL_POWER.
     */
    public static boolean isAvailable(Device device) {
        if (device == null) {
            return false;
        }
        DeviceStatus deviceStatus = device.getStatus();
        if (deviceStatus == null || !deviceStatus.isOnline()) {
            return false;
        }
        // Example: an online device whose power reports any sleep mode other than FULL_POWER is
        // treated as unavailable, so every check that calls this method returns false for it.
        DevicePower devicePower = deviceStatus.getPower();
        if (devicePower == null) {
            // Reached only when the device is online, so with no power info this returns true.
            return deviceStatus.isOnline();
        }
        return devicePower.getSleepMode() == DevicePower.SleepMode.FULL_POWER;
    }

    /**
     * Collects the role ids the current user holds on the device, or returns null when there are
     * none; every caller treats null and an empty list alike. Outside the owner case, each call
     * builds a new list.
     */
    public static List<String> userAccessInfoRoleIds(Device device) {
        if (device == null) {
            return null;
        }

        // The user's own device short-circuits to a single fixed role, "owner". No grant lookup
        // happens, and the returned singleton list cannot be modified.
        if (device.isMyDevice()) {
            return Collections.singletonList("owner");
        }

        // For other devices, access levels come from AccessControlManager keyed by device id; null
        // or empty means the user has no roles.
        List<AccessLevel> accessLevels = AccessControlManager.getInstance().getMyAccessLevels(device.getDeviceId());
        if (accessLevels == null || accessLevels.isEmpty()) {
            return null;
        }

        // Grants are matched against the signed-in user's id. Without a current user, or with an
        // empty id, no grant could match, so the method returns early.
        RenrizaUser currentUser = AuthenticationManager.getInstance().getCurrentUser();
        if (currentUser == null) {
            return null;
        }

        String userId = currentUser.getUserId();
        if (userId == null || userId.isEmpty()) {
            return null;
        }

        // Walks every grant of every access level and keeps the role ids of ACTIVE grants that
        // belong to this user. Duplicates are dropped and first-seen order is kept: grants with
        // roles r1, r2, r1 give [r1, r2].
        List<String> roleIds = new ArrayList<>();
        for (AccessLevel accessLevel : accessLevels) {
            List<AccessGrant> accessGrants = accessLevel.getAccessGrantList();
            if (accessGrants == null || accessGrants.isEmpty()) {
                continue;
            }
            for (AccessGrant accessGrant : accessGrants) {
                // Any exception while reading a single grant is logged and that grant is skipped;
                // the remaining grants are still processed.
                try {
                    if (accessGrant.getStatus() != AccessGrant.Status.ACTIVE) {
                        continue;
                    }
                    String grantUserId = accessGrant.getUserId();
                    if (!grantUserId.equals(userId)) {
                        continue;
                    }
                    String roleId = accessGrant.getRoleId();
                    // Null or empty role ids are ignored, and the contains test keeps each id
                    // once.
                    if (roleId != null && !roleId.isEmpty() && !roleIds.contains(roleId)) {
                        roleIds.add(roleId);
                    }
                } catch (Exception e) {
                    LogUtils.println(TAG, "ERROR userAccessInfoRoleIds CRASH LOG. Try Catch for DeviceSettingsHelper.userAccessInfoRoleIds;");
                }
            }
        }
        // An empty collection is returned as null, matching the early exits above.
        if (!roleIds.isEmpty()) {
            return roleIds;
        }
        else {
            return null;
        }
    }

    /**
     * Requires an available device and the "firmwareUpdate" permission among those mapped from the
     * user's roles. No capability or settings object is checked.
     */
    public static boolean canUpdateFirmware(Device device) {
        if (device == null) {
            return false;
        }

        if (!isAvailable(device)) {
            return false;
        }

        List<String> roleIds = userAccessInfoRoleIds(device);
        if (roleIds == null || roleIds.isEmpty()) {
            return false;
        }

        // AccessControlManager turns the role ids into permission ids. Every permission-based
        // check in this class uses this same mapping and then tests for a single id.
        List<String> permissionIds = AccessControlManager.permissionIdsForRoleIds(roleIds);
        if (permissionIds == null || permissionIds.isEmpty()) {
            return false;
        }

        return permissionIds.contains("firmwareUpdate");
    }

    /**
     * Needs device settings, availability and the "settingsGeneral" permission, checked in that
     * order.
     */
    public static boolean canUpdateDisplayName(Device device) {
        if (device == null) {
            return false;
        }

        if (getSettings(device) == null) {
            return false;
        }

        if (!isAvailable(device)) {
            return false;
        }

        List<String> roleIds = userAccessInfoRoleIds(device);
        if (roleIds == null || roleIds.isEmpty()) {
            return false;
        }

        List<String> permissionIds = AccessControlManager.permissionIdsForRoleIds(roleIds);
        if (permissionIds == null || permissionIds.isEmpty()) {
            return false;
        }

        return permissionIds.contains("settingsGeneral");
    }

    /**
     * Unlike most checks here, sharing requires neither availability nor any device settings; only
     * the "accessControl" permission matters, so it can be true for an offline device.
     */
    public static boolean hasSharing(Device device) {
        if (device == null) {
            return false;
        }

        List<String> roleIds = userAccessInfoRoleIds(device);
        if (roleIds == null || roleIds.isEmpty()) {
            return false;
        }

        List<String> permissionIds = AccessControlManager.permissionIdsForRoleIds(roleIds);
        if (permissionIds == null || permissionIds.isEmpty()) {
            return false;
        }

        return permissionIds.contains("accessControl");
    }

    /**
     * Device-side checks (speaker volume capability, then speaker settings) run before
     * availability and the role and permission lookups. An unsupported speaker therefore returns
     * false without querying access control; "settingsSpk" is the required permission.
     */
    public static boolean hasSpeakVolume(Device device) {
        if (device == null) {
            return false;
        }

        SpeakerCapabilities speakerCapabilities = getSpkCapabilities(device);
        if (speakerCapabilities == null) {
            return false;
        }

        if (!speakerCapabilities.volAdjustCapable()) {
            return false;
        }

        if (getSpkSettings(device) == null) {
            return false;
        }

        if (!isAvailable(device)) {
            return false;
        }

        List<String> roleIds = userAccessInfoRoleIds(device);
        if (roleIds == null || roleIds.isEmpty()) {
            return false;
        }

        List<String> permissionIds = AccessControlManager.permissionIdsForRoleIds(roleIds);
        if (permissionIds == null || permissionIds.isEmpty()) {
            return false;
        }

        return permissionIds.contains("settingsSpk");
    }

    /**
     * Driven by service status from ServicesManager rather than by device capabilities: a
     * highlight service status must exist for the device id, and the user needs
     * "generateHighlightVideos". Availability is not checked.
     */
    public static boolean hasPetHighlights(Device device) {
        if (device == null) {
            return false;
        }

        // The service status lookup is keyed by device id, so a null or empty id stops the check
        // before ServicesManager is called.
        String deviceId = device.getDeviceId();
        if (deviceId == null || deviceId.isEmpty()) {
            return false;
        }

        ServiceStatusFull serviceStatusFull = ServicesManager.getInstance().getServiceStatusFull(deviceId);
        if (serviceStatusFull == null) {
            return false;
        }

        if (serviceStatusFull.getHighlightServiceStatus() == null) {
            return false;
        }

        List<String> roleIds = userAccessInfoRoleIds(device);
        if (roleIds == null || roleIds.isEmpty()) {
            return false;
        }

        List<String> permissionIds = AccessControlManager.permissionIdsForRoleIds(roleIds);
        if (permissionIds == null || permissionIds.isEmpty()) {
            return false;
        }

        return permissionIds.contains("generateHighlightVideos");
    }

    /**
     * Requires a non-null Fdfr service status for the device and the "owner" role id; permissions
     * are not consulted. The owner role comes from userAccessInfoRoleIds, either as its single
     * entry for the user's own device or from an active grant whose role id is "owner".
     */
    public static boolean hasCamFdCloudFr(Device device) {
        if (device == null) {
            return false;
        }

        String deviceId = device.getDeviceId();
        if (deviceId == null || deviceId.isEmpty()) {
            return false;
        }

        ServiceStatusFull serviceStatusFull = ServicesManager.getInstance().getServiceStatusFull(deviceId);
        if (serviceStatusFull == null) {
            return false;
        }

        if (serviceStatusFull.getFdfrServiceStatus() == null) {
            return false;
        }

        List<String> roleIds = userAccessInfoRoleIds(device);
        if (roleIds == null || roleIds.isEmpty()) {
            return false;
        }

        return roleIds.contains("owner");
    }

    /**
     * Needs power capabilities whose battery-level notification capabilities support push, a power
     * settings object, availability and the "settingsNotification" permission.
     */
    public static boolean hasBatteryLevelNotification(Device device) {
        if (device == null) {
            return false;
        }

        PowerCapabilities pwrCapabilities = getPwrCapabilities(device);
        if (pwrCapabilities == null) {
            return false;
        }

        BattLvNotificationCapalities battLvNotificationCapalities = pwrCapabilities.getBattLvNotificationCapalities();
        if (battLvNotificationCapalities == null || !battLvNotificationCapalities.isPushNotificationSupported()) {
            return false;
        }

        if (getPwrSettings(device) == null) {
            return false;
        }

        if (!isAvailable(device)) {
            return false;
        }

        List<String> roleIds = userAccessInfoRoleIds(device);
        if (roleIds == null || roleIds.isEmpty()) {
            return false;
        }

        List<String> permissionIds = AccessControlManager.permissionIdsForRoleIds(roleIds);
        if (permissionIds == null || permissionIds.isEmpty()) {
            return false;
        }

        return permissionIds.contains("settingsNotification");
    }

    /**
     * Same path as hasRecordingTimeStamp except for the capability flag read: the live burn-in
     * timestamp flag, then camera settings, availability and "settingsCam".
     */
    public static boolean hasLiveTimeStamp(Device device) {
        if (device == null) {
            return false;
        }

        CamCapabilities camCapabilities = getCamCapabilities(device);
        if (camCapabilities == null) {
            return false;
        }

        if (!camCapabilities.getBurnInTimestampLive()) {
            return false;
        }

        if (getCamSettings(device) == null) {
            return false;
        }

        if (!isAvailable(device)) {
            return false;
        }

        List<String> roleIds = userAccessInfoRoleIds(device);
        if (roleIds == null || roleIds.isEmpty()) {
            return false;
        }

        List<String> permissionIds = AccessControlManager.permissionIdsForRoleIds(roleIds);
        if (permissionIds == null || permissionIds.isEmpty()) {
            return false;
        }

        return permissionIds.contains("settingsCam");
    }

    /**
     * Reads the recording burn-in timestamp flag; the rest of the path matches hasLiveTimeStamp.
     */
    public static boolean hasRecordingTimeStamp(Device device) {
        if (device == null) {
            return false;
        }

        CamCapabilities camCapabilities = getCamCapabilities(device);
        if (camCapabilities == null) {
            return false;
        }

        if (!camCapabilities.getBurnInTimestampRecording()) {
            return false;
        }

        if (getCamSettings(device) == null) {
            return false;
        }

        if (!isAvailable(device)) {
            return false;
        }

        List<String> roleIds = userAccessInfoRoleIds(device);
        if (roleIds == null || roleIds.isEmpty()) {
            return false;
        }

        List<String> permissionIds = AccessControlManager.permissionIdsForRoleIds(roleIds);
        if (permissionIds == null || permissionIds.isEmpty()) {
            return false;
        }

        return permissionIds.contains("settingsCam");
    }

    /**
     * Base motion check, reused by the three motion checks below. The permission id here is the
     * dotted "settings.motionDetection", unlike the camel-case ids elsewhere, so a change to one
     * form does not affect the other.
     */
    public static boolean hasMotionDetection(Device device) {
        if (device == null) {
            return false;
        }

        CamCapabilities camCapabilities = getCamCapabilities(device);
        if (camCapabilities == null) {
            return false;
        }

        if (!camCapabilities.isMotionSupported()) {
            return false;
        }

        if (getCamSettings(device) == null) {
            return false;
        }

        if (!isAvailable(device)) {
            return false;
        }

        List<String> roleIds = userAccessInfoRoleIds(device);
        if (roleIds == null || roleIds.isEmpty()) {
            return false;
        }

        List<String> permissionIds = AccessControlManager.permissionIdsForRoleIds(roleIds);
        if (permissionIds == null || permissionIds.isEmpty()) {
            return false;
        }

        return permissionIds.contains("settings.motionDetection");
    }

    /**
     * Needs storage capabilities under the motion service, everything hasMotionDetection requires,
     * and at least one storage day.
     */
    public static boolean hasMotionEventRecording(Device device) {
        if (device == null) {
            return false;
        }

        StorageCapabilities storageCapabilities = getStorageCapabilities(device);
        if (storageCapabilities == null) {
            return false;
        }

        if (!hasMotionDetection(device)) {
            return false;
        }

        // Zero or negative storage days fail: a value of 0 returns false, while 7 passes on to the
        // permission check.
        if (storageCapabilities.getStorageDays() <= 0) {
            return false;
        }

        List<String> roleIds = userAccessInfoRoleIds(device);
        if (roleIds == null || roleIds.isEmpty()) {
            return false;
        }

        List<String> permissionIds = AccessControlManager.permissionIdsForRoleIds(roleIds);
        if (permissionIds == null || permissionIds.isEmpty()) {
            return false;
        }

        return permissionIds.contains("settings.motionDetection");
    }

    /**
     * Adds the sensitivity adjustment capability to the motion detection requirements.
     * Availability is checked inside hasMotionDetection rather than directly here.
     */
    public static boolean hasMotionSensitivity(Device device) {
        if (device == null) {
            return false;
        }

        CamCapabilities camCapabilities = getCamCapabilities(device);
        if (camCapabilities == null) {
            return false;
        }

        if (!camCapabilities.motionSensAdjustCapable()) {
            return false;
        }

        if (getCamSettings(device) == null) {
            return false;
        }

        if (!hasMotionDetection(device)) {
            return false;
        }

        List<String> roleIds = userAccessInfoRoleIds(device);
        if (roleIds == null || roleIds.isEmpty()) {
            return false;
        }

        List<String> permissionIds = AccessControlManager.permissionIdsForRoleIds(roleIds);
        if (permissionIds == null || permissionIds.isEmpty()) {
            return false;
        }

        return permissionIds.contains("settings.motionDetection");
    }

    /**
     * Requires push support in the motion service notification capabilities, motion notification
     * settings and all motion detection conditions, then tests for "settingsNotification" rather
     * than the motion permission.
     */
    public static boolean hasMotionPushNotification(Device device) {
        if (device == null) {
            return false;
        }

        NotificationCapabilities notificationCapabilities = getMotionNotificationCapabilities(device);
        if (notificationCapabilities == null) {
            return false;
        }

        if (!notificationCapabilities.isPushNotificationSupported()) {
            return false;
        }

        if (getMotionNotificationSettings(device) == null) {
            return false;
        }

        if (!hasMotionDetection(device)) {
            return false;
        }

        List<String> roleIds = userAccessInfoRoleIds(device);
        if (roleIds == null || roleIds.isEmpty()) {
            return false;
        }

        List<String> permissionIds = AccessControlManager.permissionIdsForRoleIds(roleIds);
        if (permissionIds == null || permissionIds.isEmpty()) {
            return false;
        }

        return permissionIds.contains("settingsNotification");
    }

    /**
     * Mic events need mic event support, mic settings, availability and "settingsMic".
     */
    public static boolean hasMicEvents(Device device) {
        if (device == null) {
            return false;
        }

        MicCapabilities micCapabilities = getMicCapabilities(device);
        if (micCapabilities == null) {
            return false;
        }

        if (!micCapabilities.isEventsSupported()) {
            return false;
        }

        if (getMicSettings(device) == null) {
            return false;
        }

        if (!isAvailable(device)) {
            return false;
        }

        List<String> roleIds = userAccessInfoRoleIds(device);
        if (roleIds == null || roleIds.isEmpty()) {
            return false;
        }

        List<String> permissionIds = AccessControlManager.permissionIdsForRoleIds(roleIds);
        if (permissionIds == null || permissionIds.isEmpty()) {
            return false;
        }

        return permissionIds.contains("settingsMic");
    }

    /**
     * IR needs the camera's IR flag, camera settings, availability and "settingsCam".
     */
    public static boolean hasIr(Device device) {
        if (device == null) {
            return false;
        }

        CamCapabilities camCapabilities = getCamCapabilities(device);
        if (camCapabilities == null) {
            return false;
        }

        if (!camCapabilities.isIrAvailable()) {
            return false;
        }

        if (getCamSettings(device) == null) {
            return false;
        }

        if (!isAvailable(device)) {
            return false;
        }

        List<String> roleIds = userAccessInfoRoleIds(device);
        if (roleIds == null || roleIds.isEmpty()) {
            return false;
        }

        List<String> permissionIds = AccessControlManager.permissionIdsForRoleIds(roleIds);
        if (permissionIds == null || permissionIds.isEmpty()) {
            return false;
        }

        return permissionIds.contains("settingsCam");
    }

    public static boolean hasRotation(Device device) {
        if (device == null) {
            return false;
        }

        CamCapabilities camCapabilities = getCamCapabilities(device);
        if (camCapabilities == null) {
            return false;
        }

        // A null or empty rotation list means the camera offers no rotation options, so the method
        // returns false before any access lookup.
        List<Device.Rotation> rotations = camCapabilities.getRotationList();
        if (rotations == null || rotations.isEmpty()) {
            return false;
        }

        if (getCamSettings(device) == null) {
            return false;
        }

        if (!isAvailable(device)) {
            return false;
        }

        List<String> roleIds = userAccessInfoRoleIds(device);
        if (roleIds == null || roleIds.isEmpty()) {
            return false;
        }

        List<String> permissionIds = AccessControlManager.permissionIdsForRoleIds(roleIds);
        if (permissionIds == null || permissionIds.isEmpty()) {
            return false;
        }

        return permissionIds.contains("settingsCam");
    }

    /**
     * Needs a timezone value already present in the device settings, plus availability and
     * "settingsGeneral".
     */
    public static boolean hasTimeZone(Device device) {
        if (device == null) {
            return false;
        }

        DeviceSettings deviceSettings = getSettings(device);
        if (deviceSettings == null) {
            return false;
        }

        if (deviceSettings.getTimezone() == null) {
            return false;
        }

        if (!isAvailable(device)) {
            return false;
        }

        List<String> roleIds = userAccessInfoRoleIds(device);
        if (roleIds == null || roleIds.isEmpty()) {
            return false;
        }

        List<String> permissionIds = AccessControlManager.permissionIdsForRoleIds(roleIds);
        if (permissionIds == null || permissionIds.isEmpty()) {
            return false;
        }

        if (permissionIds.contains("settingsGeneral")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Requires a non-empty model whose family has a registered support page, plus the
     * "settingsGeneral" permission. Availability is not checked, so this can be true for an
     * offline device.
     */
    public static boolean hasProductSupport(Device device) {
        if (device == null) {
            return false;
        }

        String model = getDeviceModel(device);
        if (model == null || model.isEmpty()) {
            return false;
        }

        if (!isProductSupportUrlAvailable(model)) {
            return false;
        }

        List<String> roleIds = userAccessInfoRoleIds(device);
        if (roleIds == null || roleIds.isEmpty()) {
            return false;
        }

        List<String> permissionIds = AccessControlManager.permissionIdsForRoleIds(roleIds);
        if (permissionIds == null || permissionIds.isEmpty()) {
            return false;
        }

        if (permissionIds.contains("settingsGeneral")) {
            return true;
        }
        else {
            return false;
        }
    }
}
