/*
 * Holds one device's full state (identity, hardware, network, status, capabilities, settings and
 * ownership) and fills most of it from a key=value info string in parseDeviceInfo. Each value is
 * looked up by its key with '+' as delimiter and written onto the existing sub-object, or onto a
 * fresh one that is attached only when a key for it was found. The same instance also answers
 * ownership, firmware and privacy questions from those fields. Sharing and privacy changes are
 * sent as pipe-delimited commands through ConnectionManager before the local sharing state is
 * updated. clone gives callers a copy with its own settings object.
 */
package com.renriza.mobilesdk;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.renriza.im.ConnectionManager;
import com.renriza.util.MyStaticObject;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class DeviceInfo implements Device, Cloneable {

    @Expose
    @SerializedName("id")
    private String deviceId;

    @Expose
    @SerializedName("alias")
    private String deviceAlias;

    @Expose
    @SerializedName("cap")
    private DeviceCapabilities capabilities;

    /**
     * Starts non-null, so callers that go through getSettings() before any parse, such as
     * setStatus and share, find an object to work on.
     */
    @Expose
    @SerializedName("settings")
    private DeviceSettings settings = new DeviceSettings();

    @Expose
    @SerializedName("status")
    private DeviceStatus status;

    @Expose
    @SerializedName("hw")
    private DeviceHardware hardware;

    @Expose
    @SerializedName("net")
    private DeviceNetwork network;

    @Expose
    @SerializedName("ownership")
    private DeviceOwnership ownership;

    /**
     * Boxed so it can be null before the first parse; isDeviceInfoParsed reads null the same as
     * false.
     */
    private Boolean infoParsed;

    //firmware
    private Device.FirmwareStatusType firmwareStatus;
    /**
     * Written by parseDeviceInfo from the UP= value, or set to "" when that key is absent;
     * getNewFirmwareVersion falls back to it only when the hardware has no upgrade version.
     */
    private String newFirmwareVersion;

    /**
     * These lists are only replaced or edited through the package setters and update methods below
     * and may stay null; the update methods for privacy and access do nothing while their list is
     * null.
     */
    private List<AudioTrack> audioTrackList;
    private List<DevicePrivacy> devicePrivacyList;
    private List<UserAccess> userAccessList;
    private List<UserInvitation> userInvitationList;

    private boolean autoDonk = false;

    /**
     * Returns a copy whose settings object is replaced by settings.clone(), so changing the copy's
     * settings does not touch this instance's settings reference; on CloneNotSupportedException it
     * prints the trace and returns null.
     */
    @Override
    public DeviceInfo clone() {
        DeviceInfo deviceInfo = null;
        try {
            // Object.clone copies fields one by one, so hardware, network, status, capabilities,
            // ownership, the lists and attributes are still the same objects in both instances.
            deviceInfo = (DeviceInfo)super.clone();
            if(deviceInfo != null) {
                if(deviceInfo.settings != null) {
                    // Reassigns only the settings reference on the copy, which is why share and
                    // unshare also update the device returned by
                    // DevicesManager.getOriginalDeviceById.
                    deviceInfo.settings = deviceInfo.settings.clone();
                }
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    final Hashtable<String, String> attributes = new Hashtable<String, String>();

    @Override
    public DeviceOwnership getDeviceOwnership() {
        return ownership;
    }

    @Override
    public DeviceCapabilities getCapabilities() {
        return capabilities;
    }

    @Override
    public DeviceSettings getSettings() {
        return settings;
    }

    @Override
    public DeviceHardware getHardware() {
        return hardware;
    }

    private void setHardware(DeviceHardware hw) {
        hardware = hw;
    }

    @Override
    public DeviceStatus getStatus() {
        return status;
    }

    @Override
    public DeviceNetwork getNetwork() {
        return network;
    }

    private void setNetwork(DeviceNetwork net) {
        network = net;
    }

    void setCapabilities(DeviceCapabilities cap) {
        capabilities = cap;
    }

    void setSettings(DeviceSettings sett) {
        settings = sett;
    }

    /**
     * Creates status on first use, stores the raw flag bits, and makes sure a Sharing object
     * exists before deriving its hidden flag from the same bits; later getSettings().getSharing()
     * calls such as isDevicePrivate rely on this.
     */
    public void setStatus(int st) {
        if(status == null)
            status = new DeviceStatus();
        status.setStatusFlags(st);
        if(getSettings().getSharing() == null)
            getSettings().setSharing(new Sharing());
        // Keeps the sharing hidden flag consistent with the status flags; the flags are passed
        // through unchanged.
        getSettings().getSharing().updateHiddenFromFlags(st);
    }

    public void setOwnerUsername(String ownerUsername) {
        if(ownership == null)
            ownership = new DeviceOwnership();
        ownership.setOwnerUsername(ownerUsername);
    }

    /**
     * Returns false when ownership or the current user is missing. Ids are compared first; the
     * alias comparison runs only when either id is null or empty. Example: owner id "42" and user
     * id "7" give false right away, even if the owner username matches the user alias.
     */
    @Override
    public boolean isMyDevice() {
        if(ownership == null)
            return false;
        RenrizaUser currentUser = AuthenticationManager.getInstance().getCurrentUser();
        if(currentUser == null)
            return false;

        String ownerId = ownership.getOwnerId();
        String userId = currentUser.getUserId();

        // Both ids must be non-empty for this branch, so an empty id never counts as a match.
        if(ownerId != null && !ownerId.isEmpty() && userId != null && !userId.isEmpty()) {
            return ownerId.equals(userId);
        }

        String ownerUsername = ownership.getOwnerUsername();
        String userAlias = currentUser.getAlias();

        // Fallback match of the owner username against the current user's alias; if either is null
        // or empty the result is false.
        if (ownerUsername != null && !ownerUsername.isEmpty() && userAlias != null && !userAlias.isEmpty()) {
            return  ownerUsername.equals(userAlias);
        }

        return false;
    }

    @Override
    public boolean isDeviceInfoParsed() {
        // Only a stored true counts; both null and false give false.
        if(infoParsed == null || !infoParsed.booleanValue())
            return false;
        return true;
    }

    @Override
    public void setDeviceInfoParsed() {
        infoParsed = true;
    }

    @Override
    public Device.PTZType getPTZType() {
        // Needs non-null capabilities and cam capabilities. The raw int is matched against each
        // enum constant's getValue(); a value no constant carries gives INVALID.
        int ptzType = capabilities.getCamCapabilities().getPtzType();
        for (Device.PTZType type : Device.PTZType.values()) {
            if (type.getValue() == ptzType) {
                return type;
            }
        }
        return Device.PTZType.INVALID;
    }

    @Override
    public boolean isBambino() {
        // Both parts come from the hardware platform string, so with no hardware or a malformed
        // platform both are "" and this returns false.
        return getBrandName().equals("Imogen") && getModelName().equals("Bambino");
    }

    @Override
    public boolean isAutoDonk() {
        return autoDonk;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getDeviceAlias() {
        return deviceAlias;
    }

    public void setDeviceAlias(String deviceAlias) {
        this.deviceAlias = deviceAlias;
    }


    @Override
    public String getBrandName() {
        // The platform must split on ':' into exactly two tokens, brand first. Example: "Brand :
        // Model" gives "Brand" after trim. "A:B:C" gives three tokens and ":Model" gives one,
        // since StringTokenizer skips empty tokens, so both return "".
        String brand = "";

        if(hardware != null) {
            String platform = hardware.getPlatform();
            if(platform != null && !platform.isEmpty()) {
                StringTokenizer st = new StringTokenizer(platform, ":");
                if (st.countTokens() == 2) {
                    brand = st.nextToken().trim();
                }
            }
        }
        return brand;
    }

    @Override
    public String getModelName() {
        String model = "";
        if(hardware != null) {
            String platform = hardware.getPlatform();
            if(platform != null && !platform.isEmpty()) {
                StringTokenizer st = new StringTokenizer(platform, ":");
                // Same two-token rule as getBrandName; the first token is skipped and the second
                // is trimmed and returned, so "Brand : Model" gives "Model".
                if (st.countTokens() == 2) {
                    st.nextToken();
                    model = st.nextToken().trim();
                }
            }
        }
        return model;
    }

    @Override
    public boolean isAPCam() {
        // Lower-cases the brand with the English locale before the prefix test, so the match
        // ignores case and does not depend on the device locale; an empty brand never matches.
        return (getBrandName().toLowerCase(Locale.ENGLISH).startsWith("renriza"));
    }

    @Override
    public String getNewFirmwareVersion() {
        // Prefers the version held in hardware.firmwareInfo.upgradeAvailable, which
        // parseDeviceInfo fills from UP=, and uses the plain field only when any link in that
        // chain is null.
        if(hardware != null && hardware.getFirmwareInfo() != null &&
                hardware.getFirmwareInfo().getUpgradeAvailable() !=null &&
                hardware.getFirmwareInfo().getUpgradeAvailable().getVersion() != null) {
            return hardware.getFirmwareInfo().getUpgradeAvailable().getVersion();
        }
        return newFirmwareVersion;
    }

    @Override
    public Device.FirmwareStatusType getFirmwareStatus() {
        return firmwareStatus;
    }

    void setFirmwareStatus(Device.FirmwareStatusType value) {
        firmwareStatus = value;
    }

    @Override
    public boolean isNewFirmwareAvailable() {
        // Only the presence of the upgradeAvailable object is tested, not whether it carries a
        // version.
        if(hardware != null && hardware.getFirmwareInfo() != null &&
                hardware.getFirmwareInfo().getUpgradeAvailable() !=null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isDevicePrivate() {
        // Reads the hidden flag of settings.sharing; that object must exist, which setStatus
        // ensures.
        return getSettings().getSharing().isHidden();
    }

    @Override
    public void setDevicePrivate(boolean isDevicePrivate) {
        try {
            // Commands go out only when the requested state differs from the current hidden flag,
            // so repeated calls with the same value send nothing.
            if (isDevicePrivate != getSettings().getSharing().isHidden()) {
                if (isDevicePrivate) {
                    // Format is "device-private-set|<current user alias>|<device alias>|", sent
                    // with a null target; a second command with the relay- prefix is sent to the
                    // device alias itself.
                    String cmd = String.format("device-private-set|%s|%s|", AuthenticationManager.getInstance().getCurrentUser().getAlias(), deviceAlias);
                    ConnectionManager.getInstance().sendCmd(cmd, null);
                    String relayCmd = String.format("relay-device-private-set|%s|%s|", AuthenticationManager.getInstance().getCurrentUser().getAlias(), deviceAlias);
                    ConnectionManager.getInstance().sendCmd(relayCmd, deviceAlias);
                } else {
                    // Same two-command pattern as the private case, using the unset command names.
                    String cmd = String.format("device-private-unset|%s|%s|", AuthenticationManager.getInstance().getCurrentUser().getAlias(), deviceAlias);
                    ConnectionManager.getInstance().sendCmd(cmd, null);
                    String relayCmd = String.format("relay-device-private-unset|%s|%s|", AuthenticationManager.getInstance().getCurrentUser().getAlias(), deviceAlias);
                    ConnectionManager.getInstance().sendCmd(relayCmd, deviceAlias);
                }

                // Runs only after both sends return without throwing; if anything above throws,
                // the catch prints it and the local hidden flag keeps its old value.
                getSettings().getSharing().setHidden(isDevicePrivate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<AudioTrack> getAudioTrackList() {
        return audioTrackList;
    }

    void setAudioTrackList(List<AudioTrack> audioTrackList) {
        this.audioTrackList = audioTrackList;
    }

    @Override
    public List<DevicePrivacy> getDevicePrivacyList() {
        return devicePrivacyList;
    }

    void setDevicePrivacyList(List<DevicePrivacy> devicePrivacyList) {
        this.devicePrivacyList = devicePrivacyList;
    }

    /**
     * No-op when the list or the argument is null. Every entry whose non-null id equals the new
     * entry's id is replaced; if none matched, the new entry is appended. Example: ids [a, b] plus
     * entry b replaces index 1, while entry c makes [a, b, c].
     */
    void updateDevicePrivacy(DevicePrivacy devicePrivacy) {
        if(devicePrivacyList == null || devicePrivacy == null)
            return;
        boolean exist = false;
        for(int i=0; i<devicePrivacyList.size(); i++)
        {
            DevicePrivacy dp = devicePrivacyList.get(i);
            // The id check is on the existing entry, so entries without an id are never replaced;
            // an incoming entry with a null id is then always appended.
            if(dp.getId()!=null && dp.getId().equals(devicePrivacy.getId())) {
                devicePrivacyList.set(i, devicePrivacy);
                exist = true;
            }
        }
        if(!exist)
            devicePrivacyList.add(devicePrivacy);
    }

    @Override
    public List<UserAccess> getUserAccessList() {
        return userAccessList;
    }

    public void setUserAccessList(List<UserAccess> userAccessList) {
        this.userAccessList = userAccessList;
    }

    /**
     * Same replace-or-append rule as updateDevicePrivacy, applied to the access list; a null list
     * is left null and nothing is added.
     */
    void updateUserAccess(UserAccess userAccess) {
        if(userAccessList == null || userAccess == null)
            return;
        boolean exist = false;
        for(int i=0; i<userAccessList.size(); i++) {
            UserAccess dp = userAccessList.get(i);
            if(dp.getId() != null && dp.getId().equals(userAccess.getId())) {
                userAccessList.set(i, userAccess);
                exist = true;
            }
        }
        if(!exist)
            userAccessList.add(userAccess);
    }

    @Override
    public List<UserInvitation> getUserInvitationList() {
        return userInvitationList;
    }

    /**
     * Unlike the two methods above, this one needs an incoming id, creates the list when it is
     * null, and replaces only the first matching entry before returning.
     */
    void updateUserInvitation(UserInvitation userInvitation) {
        if(userInvitation == null || userInvitation.getId() == null)
            return;

        if(userInvitationList == null) {
            userInvitationList = new ArrayList<>();
        }

        for(int i=0; i<userInvitationList.size(); i++) {
            UserInvitation dp = userInvitationList.get(i);
            // equals is called on the incoming id, which was checked non-null above, so list
            // entries with null ids simply don't match.
            if(userInvitation.getId().equals(dp.getId())) {
                userInvitationList.set(i, userInvitation);
                return;
            }
        }
        userInvitationList.add(userInvitation);
    }

    @Override
    public void share(String usernameOrAlias) {
        // Returns early when the target is already in the share list, so no duplicate command is
        // sent and no duplicate entry is added.
        if(getSettings().getSharing().isSharedWith(usernameOrAlias))
            return;

        try {
            // Format is "set-share|<current user alias>|<device alias>|<display name>|<display
            // name>|", sent with the target user as the destination; the display name fills both
            // of the last two fields.
            String cmd = String.format("set-share|%s|%s|%s|%s|", AuthenticationManager.getInstance().getCurrentUser().getAlias(),
                    deviceAlias, settings.getDisplayName(), settings.getDisplayName());
            ConnectionManager.getInstance().sendCmd(cmd, usernameOrAlias);

            getSettings().getSharing().addToShareList(usernameOrAlias);

            // This instance may be a clone with its own settings, so the same target is also added
            // to the share list of the device DevicesManager holds for this id; if that lookup
            // returns null the call throws and the catch prints it.
            DevicesManager.getInstance().getOriginalDeviceById(getDeviceId()).getSettings().getSharing().addToShareList(usernameOrAlias);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unshare(String usernameOrAlias) {
        // Returns early when the target is not in the share list, so only existing shares send the
        // unset-share command.
        if(!getSettings().getSharing().isSharedWith(usernameOrAlias))
            return;

        try {
            String cmd = String.format("unset-share|%s|%s|", AuthenticationManager.getInstance().getCurrentUser().getAlias(), deviceAlias);
            ConnectionManager.getInstance().sendCmd(cmd, usernameOrAlias);

            getSettings().getSharing().removeFromShareList(usernameOrAlias);

            // Mirrors share: the target is removed locally first, then from the device
            // DevicesManager holds for this id.
            DevicesManager.getInstance().getOriginalDeviceById(getDeviceId()).getSettings().getSharing().removeFromShareList(usernameOrAlias);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges one info string into this device. Each key is read in its own try block, so a missing
     * or malformed value skips only that key. Blocks run in a fixed order because later ones read
     * results of earlier ones: platform before the auto adjust model check and the default view
     * modes, PTZ type before the default view modes, view modes before the default view state, and
     * UIP= before the P2P flag. Sub-objects are attached only when a change flag is set. The
     * parsed mark is set only if the outer try completes.
     */
    void parseDeviceInfo(String s, boolean updateAll) {
        DeviceHardware hw;
        DeviceNetwork network;
        DeviceNetworkEth eth;
        DevicePower power;

        // Reset first, so if the UP= block throws before setting a status the result stays
        // unknown.
        firmwareStatus = Device.FirmwareStatusType.FIRMWARE_STATUS_UNKNOWN;

        try {  //device handle
            // The id is replaced only when DEVICEID= is found; any other key being absent leaves
            // its field unchanged in the same way.
            String deviceId = MyStaticObject.getValueStr("DEVICEID=", s, "+");
            if (deviceId != null) {
                this.deviceId = deviceId;
            }
        } catch (Exception e) {
        }

        try {
            // When hardware already exists, hw is that same object, so the setters below change it
            // in place; a new object is attached only if one of its keys was present.
            hw = getHardware();
            boolean isHardwareChanged = false;
            if(hw == null)
                hw = new DeviceHardware();

            try {
                String platform = MyStaticObject.getValueStr("CAM=", s, "+");
                if (platform != null) {
                    hw.setPlatform(platform);
                    isHardwareChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String os = MyStaticObject.getValueStr("MODEL=", s, "+");
                if (os != null) {
                    hw.setModel(os);
                    isHardwareChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String partnerId = MyStaticObject.getValueStr("PARTNER=", s, "+");
                if (partnerId != null) {
                    hw.setPartnerId(partnerId);
                    isHardwareChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String upgradeVersion = MyStaticObject.getValueStr("UP=", s, "+");
                // Any value under UP= counts as a pending upgrade; its version goes both to
                // newFirmwareVersion and to hardware.firmwareInfo.upgradeAvailable, creating each
                // missing link on the way.
                if (upgradeVersion != null) { //new version detected
                    newFirmwareVersion = upgradeVersion;
                    firmwareStatus = Device.FirmwareStatusType.FIRMWARE_STATUS_OUT_OF_DATE;

                    // Writes through this.hardware rather than hw, so a firmware info chain is
                    // built even if no other hardware key appears.
                    if(this.hardware == null)
                        this.hardware = new DeviceHardware();
                    FirmwareInfo firmwareInfo = this.hardware.getFirmwareInfo();
                    if (firmwareInfo == null) {
                        firmwareInfo = new FirmwareInfo();
                        this.hardware.setFirmwareInfo(firmwareInfo);
                    }
                    FirmwareUpgradeAvailable fwUpAv = firmwareInfo.getUpgradeAvailable();
                    if(fwUpAv == null) {
                        fwUpAv = new FirmwareUpgradeAvailable();
                        firmwareInfo.setUpgradeAvailable(fwUpAv);
                    }
                    fwUpAv.setVersion(upgradeVersion);
                }
                else {
                    // Without UP= the firmware counts as up to date and the fallback version
                    // becomes "", but an upgradeAvailable object already stored in hardware is not
                    // cleared, so isNewFirmwareAvailable can still return true.
                    newFirmwareVersion = "";
                    firmwareStatus = Device.FirmwareStatusType.FIRMWARE_STATUS_UP_TO_DATE;
                }
            } catch (Exception e) {
            }

            try {
                // The current version is stored on both hw and this.hardware's firmware info; when
                // hardware already existed these are the same object.
                String firmwareVersion = MyStaticObject.getValueStr("CURVER=", s, "+");
                if(firmwareVersion != null) {
                    hw.setFirmwareVersion(firmwareVersion);
                    isHardwareChanged = true;
                    if(this.hardware == null)
                        this.hardware = new DeviceHardware();
                    this.hardware.setFirmwareVersion(firmwareVersion);
                    FirmwareInfo firmwareInfo = this.hardware.getFirmwareInfo();
                    if (firmwareInfo == null) {
                        firmwareInfo = new FirmwareInfo();
                        this.hardware.setFirmwareInfo(firmwareInfo);
                    }
                    firmwareInfo.setCurrentVersion(firmwareVersion);
                }
            } catch (Exception e) {
            }

            try {
                String latitude = MyStaticObject.getValueStr("GEO_LAT=", s, "+");
                if (latitude != null) {
                    // Double.valueOf throws on a non-numeric value, which the catch turns into
                    // "latitude unchanged"; the same holds for longitude.
                    hw.setLatitude(Double.valueOf(latitude).doubleValue());
                    isHardwareChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String longitude = MyStaticObject.getValueStr("GEO_LON=", s, "+");
                if (longitude != null) {
                    hw.setLongitude(Double.valueOf(longitude).doubleValue());
                    isHardwareChanged = true;
                }
            } catch (Exception e) {
            }

            // Only attaches a newly created hw; with existing hardware the changes are already in
            // place.
            if (isHardwareChanged) {
                setHardware(hw);
            }

            //
            // network
            //
            network = getNetwork();
            // Same reuse-or-create pattern as hardware, one level deeper: network, then its
            // ethernet part, both created only locally until a key is found.
            boolean isNetworkChanged = false;
            if(network == null)
                network = new DeviceNetwork();
            eth = network.getEthernet();
            if(eth == null)
                eth = new DeviceNetworkEth();

            try {
                String macAddress = MyStaticObject.getValueStr("MAC=", s, "+");
                if (macAddress != null) {
                    eth.setMacAddress(macAddress);
                    isNetworkChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String netAddr = MyStaticObject.getValueStr("LIP=", s, "+");
                if (netAddr != null) {
                    eth.setLocalIp(netAddr);
                    isNetworkChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String netPort = MyStaticObject.getValueStr("LPORT=", s, "+");
                if (netPort != null) {
                    // Integer.parseInt throws on an empty or non-numeric port, leaving the port
                    // unchanged.
                    eth.setLocalPort(Integer.parseInt(netPort));
                    isNetworkChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String globalIp = MyStaticObject.getValueStr("GIP=", s, "+");
                if (globalIp != null) {
                    eth.setGlobalIp(globalIp);
                    isNetworkChanged = true;
                }
            } catch (Exception e) {
            }
            // Set from the presence of UIP= only and used later as the P2P direct flag in the RTP
            // block.
            boolean isP2PSupported = false;
            try {
                String upnpIp = MyStaticObject.getValueStr("UIP=", s, "+");
                if (upnpIp != null) {
                    isP2PSupported = true;
                    eth.setUpnpIp(upnpIp);
                    isNetworkChanged = true;
                }
                else {
                    isP2PSupported = false;
                }
            } catch (Exception e) {
            }

            try {
                String upnpPort = MyStaticObject.getValueStr("UPORT=", s, "+");
                if (upnpPort != null) {
                    eth.setUpnpPort(Integer.parseInt(upnpPort));
                    isNetworkChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                // APSSID= is also read by the wifi extender block below, where it becomes the
                // extender SSID.
                String networkName = MyStaticObject.getValueStr("APSSID=", s, "+");
                if (networkName != null) {
                    eth.setNetworkName(networkName);
                    isNetworkChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String strength = MyStaticObject.getValueStr("WIFI_STRENGTH=", s, "+");
                if (strength != null) {
                    eth.setStrength(Integer.parseInt(strength));
                    isNetworkChanged = true;
                }
            } catch (Exception e) {
            }

            // The ethernet object is attached before the network, so a newly created network never
            // gets attached without its ethernet part.
            if (isNetworkChanged) {
                network.setEthernet(eth);
            }
            if (isNetworkChanged) {
                setNetwork(network);
            }

            //
            // power status
            //
            boolean isPowerChanged = false;
            // Status is created unconditionally here, so after a parse that gets this far status
            // is never null, even when no power key was present.
            if(status==null) {
                status = new DeviceStatus();
            }
            if(status.getPower() == null)
                power = new DevicePower();
            else
                power = status.getPower();

            try {
                String sleepMode = MyStaticObject.getValueStr("PWR_SLEEP_MODE=", s, "+");
                if (sleepMode != null) {
                    power.setSleepMode(sleepMode);
                    isPowerChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String powerSourceString = MyStaticObject.getValueStr("PWR_SRC=", s, "+");
                if (powerSourceString != null) {
                    power.setPowerSource(powerSourceString);
                    isPowerChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String batteryLevelString = MyStaticObject.getValueStr("BATT_LV=", s, "+");
                if (batteryLevelString != null) {
                    power.setBatteryLevel(Integer.parseInt(batteryLevelString));
                    isPowerChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String batteryChargeMwString = MyStaticObject.getValueStr("BATT_CHRG_MW=", s, "+");
                if (batteryChargeMwString != null) {
                    power.setBatteryChargeMw(Integer.parseInt(batteryChargeMwString));
                    isPowerChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String solarPowerMwString = MyStaticObject.getValueStr("SOLAR_PWR_MW=", s, "+");
                if (solarPowerMwString != null) {
                    power.setSolarPowerMw(Integer.parseInt(solarPowerMwString));
                    isPowerChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String batteryLevelForFwBackupString = MyStaticObject.getValueStr("BATT_LV_TH_FW_UPG=", s, "+");
                if (batteryLevelForFwBackupString != null) {
                    power.setBatteryLevelThresholdForFirmwareUpgrade(Integer.parseInt(batteryLevelForFwBackupString));
                    isPowerChanged = true;
                }
            } catch (Exception e) {
            }
            // Power is attached only when at least one power key parsed; an existing power object
            // was already edited in place.
            if (isPowerChanged) {
                if(status != null)
                    status.setPower(power);
            }
            DeviceCapabilities capabilities = getCapabilities();
            // While the settings field is non-null, the local settings is that same object, so
            // getSettings() below and settings refer to one object.
            DeviceSettings settings = getSettings();
            if(capabilities == null)
                capabilities = new DeviceCapabilities();
            if(settings == null)
                settings = new DeviceSettings();

            boolean capabilitiesChanged = false;
            boolean settingsChanged = false;

            try {
                String displayName = MyStaticObject.getValueStr("display_name=", s, "+");
                if (displayName != null) {
                    // The display name arrives URL-encoded and is decoded as UTF-8, so "+" becomes
                    // a space and "%20" a space as well.
                    displayName = URLDecoder.decode(displayName, "UTF-8");
                    getSettings().setDisplayName(displayName);
                    settingsChanged = true;
                }
            } catch (Exception e) {
            }

            //timezone
            try {
                String timeZone = MyStaticObject.getValueStr("TZ=", s, "+");
                if (timeZone != null) {
                    getSettings().setTimezone(timeZone);
                    settingsChanged = true;
                }
            } catch (Exception e) {
            }

            //AES key
            try {
                String aesKey = MyStaticObject.getValueStr("AES=", s, "+");
                if (aesKey != null) {
                    // The AES= value is stored here on device settings and read again further down
                    // for the camera settings.
                    settings.setAesKey(aesKey);
                    settingsChanged = true;
                }
            } catch (Exception e) {
            }

            //camera

            CamCapabilities camCaps = capabilities.getCamCapabilities();
            // Camera capabilities and settings follow the same pattern: reuse existing or create
            // new, then attach through capabilities and settings only when a change flag is set.
            CamSettings camSettings = settings.getCamSettings();
            if(camCaps == null)
                camCaps = new CamCapabilities();
            if(camSettings == null)
                camSettings = new CamSettings();

            boolean camCapsChanged = false;
            boolean camSettingsChanged = false;

            try { // autoadjust
                String isAuto = MyStaticObject.getValueStr("AUT=", s, "+");
                // Presence of AUT= means the device supports auto adjust; the value "1" turns it
                // on and any other value turns it off.
                if (isAuto != null) {
                    //has it
                    camCaps.setVideoAutoAdjust(true);

                    //enabled
                    boolean veAutoAdjust = isAuto.equals("1");
                    camSettings.setVideoAutoAdjust(veAutoAdjust);
                    camSettingsChanged = true;
                }
                else {
                    // Without AUT= support is cleared, and camCapsChanged is still set below, so a
                    // parse always records whether auto adjust is supported.
                    camCaps.setVideoAutoAdjust(false);
                }
                camCapsChanged = true;
            } catch (Exception e) {
            }

            try { // supported resolutions WxH:WxH:...:selected index
                String resString = MyStaticObject.getValueStr("SIZE=", s, "+");
                if (resString != null) {
                    StringTokenizer st = new StringTokenizer(resString, ":");
                    List<Resolution> resList = null;
                    String rstr;
                    int w, h;
                    // Example "640x480:1280x720:1": three tokens, so two resolutions are built and
                    // the last token, 1, selects 1280x720. Each resolution token must split on 'x'
                    // into two integers or the whole block is skipped.
                    int tokenCount = st.countTokens();
                    if (tokenCount >= 2) { // at least one resolution and the selected index
                        resList = new ArrayList<Resolution>();
                        for (int i = 0; i < tokenCount - 1; i++) { // the last token is the selected index
                            rstr = st.nextToken();
                            String [] dims = rstr.split("x");
                            w = Integer.parseInt(dims[0]);
                            h = Integer.parseInt(dims[1]);
                            resList.add(new Resolution(rstr, rstr, w, h));
                        }
                        // A negative requested index picks the first resolution; an index below
                        // the resolution count is used as given.
                        int selectedResolution = tokenCount - 1;
                        int requestedResolution = Integer.parseInt(st.nextToken());
                        if(requestedResolution < 0)
                            selectedResolution = 0;
                        else if(requestedResolution < tokenCount - 1)
                            selectedResolution = requestedResolution;

                        // Both the selected resolution and the full list are set only after every
                        // token has parsed, so a bad token leaves the previous list and selection
                        // in place.
                        camSettings.setResolution(resList.get(selectedResolution));
                        camSettingsChanged = true;
                        camCaps.setResolutionList(resList);
                        camCapsChanged = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String fpsString = MyStaticObject.getValueStr("FPS=", s, "+");

                // Expects "min:max:recommended", for example "5:30:15" gives range 5 to 30 and a
                // setting of 15. A null value makes the tokenizer throw and any other token count
                // sets nothing.
                StringTokenizer st = new StringTokenizer(fpsString, ":");
                if(st.countTokens() == 3) {
                    double minFps = Double.parseDouble(st.nextToken().trim());
                    double maxFps = Double.parseDouble(st.nextToken().trim());
                    double recommendedFps = Double.parseDouble(st.nextToken().trim());

                    camCaps.setFpsMin(minFps);
                    camCaps.setFpsMax(maxFps);
                    camCapsChanged = true;

                    camSettings.setFps(recommendedFps);
                    camSettingsChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String qualityString = MyStaticObject.getValueStr("QTY=", s, "+");

                // Same min:max:recommended layout as FPS but parsed as integers, so a decimal
                // value throws and skips the whole key.
                StringTokenizer st = new StringTokenizer(qualityString, ":");
                if(st.countTokens() == 3) {
                    int minQ = Integer.parseInt(st.nextToken().trim());
                    int maxQ = Integer.parseInt(st.nextToken().trim());
                    int recommendedQ = Integer.parseInt(st.nextToken().trim());

                    camCaps.setQualityMin(minQ);
                    camCaps.setQualityMax(maxQ);
                    camCapsChanged = true;

                    camSettings.setQuality(recommendedQ);
                    camSettingsChanged = true;
                }
            } catch (Exception e) {
            }

            try { // supported rotations
                String rotStr = MyStaticObject.getValueStr("RTE=", s, "+");

                // Every ':'-separated token must be an integer; one bad token throws before the
                // list is stored, keeping the previous rotation list.
                StringTokenizer st = new StringTokenizer(rotStr, ":");
                List<Integer> rotationList = new ArrayList<Integer>();

                while (st.hasMoreTokens()) {
                    rotationList.add(Integer.parseInt(st.nextToken().trim()));
                }
                camCaps.setRotationList(rotationList);
                camCapsChanged = true;
            } catch (Exception e) {
            }

            try { // currently selected rotation
                String rotStr = MyStaticObject.getValueStr("ROTATE=", s, "+");
                if(rotStr != null) {
                    // The raw integer is mapped through Rotation.fromValue; the result is stored
                    // even if that method returns null for an unmatched value.
                    Rotation recommendedR = Rotation.fromValue(Integer.parseInt(rotStr));
                    camSettings.setRotation(recommendedR);
                    camSettingsChanged = true;
                }
            } catch (Exception e) {
            }

            try { // IR available
                String irStr = MyStaticObject.getValueStr("IRE=", s, "+");
                // Only the exact value "1" means IR is available, and the LED IR mode is read only
                // in that case; a missing IRE= sets availability to false.
                boolean isIrAvailable = "1".equals(irStr);
                camCaps.setIrAvailable(isIrAvailable);
                if(isIrAvailable) {
                    try {
                        String irLEDModeStr = MyStaticObject.getValueStr("LED_IR=", s, "+");
                        if (irLEDModeStr != null) {
                            IRMode irMode = IRMode.fromValue(Integer.parseInt(irLEDModeStr));
                            camSettings.setIrMode(irMode);
                            camSettingsChanged = true;
                        }
                    } catch (Exception e) {
                    }
                }
                camCapsChanged = true;

            } catch (Exception e) {
            }

            try {
                String rtpStr = MyStaticObject.getValueStr("RTP=", s, "+");
                boolean isRTPSupported = "1".equals(rtpStr);
                camCaps.setRtpSupported(isRTPSupported);
                // Combines RTP= with the flag derived from UIP= earlier; both are written on every
                // parse.
                camCaps.setP2PDirectSupported(isP2PSupported);
                camCapsChanged = true;
            } catch (Exception e) {
            }

            //AESkey for cam
            try {
                // The same AES= value as the device settings key, stored a second time on the
                // camera settings.
                String camAesKey = MyStaticObject.getValueStr("AES=", s, "+");
                if (camAesKey != null) {
                    camSettings.setAesKey(camAesKey);
                    camSettingsChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String motion_sensitivity = MyStaticObject.getValueStr("MD_SENS=", s, "+");
                if(motion_sensitivity != null) {
                    camCaps.setMotionSupported(true);
                    // A present MD_SENS= marks motion as supported with a fixed range of 1 to 5;
                    // the value itself is stored without checking it against that range.
                    camCaps.setMotionSensitivityMin(1);
                    camCaps.setMotionSensitivityMax(5);
                    camCapsChanged = true;

                    int recommendedMotionSensitivity = Integer.parseInt(motion_sensitivity);
                    camSettings.setMotionSensitivity(recommendedMotionSensitivity);
                    camSettingsChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String motionEnabled = MyStaticObject.getValueStr("MD_ENABLED=", s, "+");
                // Only "Y" enables motion detection; any other value or a missing key disables it,
                // so this setting is rewritten on every parse.
                boolean b = "Y".equals(motionEnabled);
                camSettings.setMotionEnabled(b);
                camSettingsChanged = true;
            } catch (Exception e) {
            }

            try {
                String motionZoneMaskWidth = MyStaticObject.getValueStr("MOTION_ZONE_MASK_W=", s, "+");
                if(motionZoneMaskWidth != null) {
                    int value = Integer.parseInt(motionZoneMaskWidth);
                    camCaps.setMotionZoneMaskWidth(value);
                    camCapsChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String motionZoneMaskHeight = MyStaticObject.getValueStr("MOTION_ZONE_MASK_H=", s, "+");
                if(motionZoneMaskHeight != null) {
                    int value = Integer.parseInt(motionZoneMaskHeight);
                    camCaps.setMotionZoneMaskHeight(value);
                    camCapsChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String motionZoneMask = MyStaticObject.getValueStr("MOTION_ZONE_MASK=", s, "+");
                if(motionZoneMask != null) {
                    camSettings.setMotionZoneMask(motionZoneMask);
                    camSettingsChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String burnInTimestampLiveSupported = MyStaticObject.getValueStr("TIMESTAMP_LIVE_C=", s, "+");
                if(burnInTimestampLiveSupported != null) {
                    // Boolean.valueOf gives true only for "true" in any letter case; "1" or "Y"
                    // give false. The same applies to the three timestamp keys below.
                    camCaps.setBurnInTimestampLive(Boolean.valueOf(burnInTimestampLiveSupported));
                    camCapsChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String burnInTimestampRecordingSupported = MyStaticObject.getValueStr("TIMESTAMP_REC_C=", s, "+");
                if(burnInTimestampRecordingSupported != null) {
                    camCaps.setBurnInTimestampRecording(Boolean.valueOf(burnInTimestampRecordingSupported));
                    camCapsChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String burnInTimestampLive = MyStaticObject.getValueStr("TIMESTAMP_LIVE=", s, "+");
                if(burnInTimestampLive != null) {
                    camSettings.setBurnInTimestampLive(Boolean.valueOf(burnInTimestampLive));
                    camSettingsChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String burnInTimestampRecording = MyStaticObject.getValueStr("TIMESTAMP_REC=", s, "+");
                if(burnInTimestampRecording != null) {
                    camSettings.setBurnInTimestampRecording(Boolean.valueOf(burnInTimestampRecording));
                    camSettingsChanged = true;
                }
            } catch (Exception e) {
            }

            //PTZ type
            try {
                String str = MyStaticObject.getValueStr("PTZ=", s, "+");
                // PTZ= wins; PTZTYPE= is read only when PTZ= is absent.
                if(str == null)
                    str = MyStaticObject.getValueStr("PTZTYPE=", s, "+");
                if(str != null) {
                    int ptzType = Integer.parseInt(str);
                    camCaps.setPtzType(ptzType);
                    camCapsChanged = true;
                }
            } catch (Exception e) {
            }

            //ViewModes
            try {
                ViewModes viewModes = null;
                // A VMODES= value is taken as JSON for ViewModes; otherwise a default is built
                // with one single camera viewport and one camera mode.
                String str = MyStaticObject.getValueStr("VMODES=", s, "+");
                if(str != null) { //we have view modes definition
                    Gson gson = JsonMapper.getDefaultGson();
                    viewModes = gson.fromJson(str, ViewModes.class);
                }
                else {
                    viewModes = new ViewModes();

                    List<ViewModes.ViewPortMode> viewPortModes = new ArrayList<>();
                    viewPortModes.add(ViewModes.ViewPortMode.SINGLE_CAM);
                    viewModes.setViewportModeList(viewPortModes);

                    viewModes.setCams(1);

                    int ptzType = camCaps.getPtzType();
                    String platform = hw.getPlatform();
                    // The step-relative mode is chosen for PTZ type 6, or for type 5 when the
                    // platform string starts with the fixed prefix; any other case gets the fixed
                    // view mode.
                    boolean usePtzStepRel = (ptzType == 6 || (ptzType == 5 && platform != null && platform.startsWith("Compro")));

                    //camera modes
                    String viewMode = usePtzStepRel ? "rotatePtzStepRel" : "fixedView";
                    List<List<String>> camModeList = new ArrayList<>();
                    List<String> camModes = new ArrayList<>();
                    camModes.add(viewMode);
                    camModeList.add(camModes);

                    viewModes.setCamModeList(camModeList);

                    //camera mode definitions
                    List<ViewMode> camModeDefinitionList = new ArrayList<>();
                    // The mode type comes from the same name string via fromSerialName, so the
                    // name and type stay paired.
                    ViewMode viewModeDefinition = new ViewMode();
                    viewModeDefinition.setName(viewMode);
                    viewModeDefinition.setType(ViewModes.ViewModeType.fromSerialName(viewMode));
                    camModeDefinitionList.add(viewModeDefinition);

                    viewModes.setCamModeDefinitionList(camModeDefinitionList);

                    // PTZ range: <zoomMax>/<zoom,pan,tilt>/...
                    str = MyStaticObject.getValueStr("PTZRANGE=", s, "+");
                    // Applies only to the default view modes, never to a VMODES= definition. At
                    // least two '/' tokens are needed: the zoom maximum and one or more
                    // zoom,pan,tilt triples.
                    if(str != null) {
                        StringTokenizer st = new StringTokenizer(str, "/");
                        if(st.countTokens() > 1) {
                            try {
                                // Example "2/1,90,45/2,60,30/4,30,15": zoom maximum 2, so the loop
                                // reads three triples, the zoom list becomes [1, 2, 4] and pan and
                                // tilt end at plus or minus 30 and 15. Fewer triples make
                                // nextToken throw, and the zoom list is then not stored.
                                int zoomMaxV30 = Integer.parseInt(st.nextToken().trim());
                                viewModeDefinition.setZoomMin(0);
                                viewModeDefinition.setZoomMax(zoomMaxV30);

                                List<Double> zoomList = new ArrayList<>();
                                for (int i=0;i<=zoomMaxV30;i++) {
                                    str = st.nextToken();

                                    StringTokenizer st1 = new StringTokenizer(str, ",");
                                    double zoom = Double.parseDouble(st1.nextToken().trim());
                                    double pan = Double.parseDouble(st1.nextToken().trim());
                                    double tilt = Double.parseDouble(st1.nextToken().trim());

                                    // Pan and tilt limits are overwritten on every pass, so only
                                    // the last triple's values remain, each used as a symmetric
                                    // range around zero.
                                    viewModeDefinition.setPanMin(-pan);
                                    viewModeDefinition.setPanMax(pan);

                                    viewModeDefinition.setTiltMin(-tilt);
                                    viewModeDefinition.setTiltMax(tilt);

                                    zoomList.add(zoom);
                                }
                                viewModeDefinition.setZoomList(zoomList);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The view modes are stored whether parsed or built, and the default view state
                // below reads them.
                camCaps.setViewModes(viewModes);
                camCapsChanged = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // A VSTATE= value is taken as JSON; otherwise a single camera state is built from
                // the first camera mode definition of the view modes just stored.
                String str = MyStaticObject.getValueStr("VSTATE=", s, "+");
                ViewState vstate = null;
                if(str != null) {
                    Gson gson = JsonMapper.getDefaultGson();
                    vstate = gson.fromJson(str, ViewState.class);
                }
                else {
                    vstate = new ViewState();
                    vstate.setMode(ViewModes.ViewPortMode.SINGLE_CAM);

                    vstate.setCam(1);

                    ViewStateForCam viewState = new ViewStateForCam();

                    // Needs view modes with at least one camera mode definition; if VMODES= JSON
                    // had none, this throws and no view state is set.
                    ViewMode viewMode = camCaps.getViewModes().getCamModeDefinitionList().get(0);
                    ViewModes.ViewModeType viewModeType = viewMode.getType();
                    viewState.setMode(viewModeType);
                    //set pan, tilt and zoom unless the mode is relative step PTZ
                    if(viewModeType != ViewModes.ViewModeType.ROTATE_PTZ_STEP_RELATIVE) {
                        // PTZSTATE= is "pan,tilt,zoom" in that order and is applied only when it
                        // has exactly three tokens and the mode is not step-relative.
                        str = MyStaticObject.getValueStr("PTZSTATE=", s, "+");
                        if(str != null) {
                            StringTokenizer st = new StringTokenizer(str, ",");
                            if(st.countTokens() == 3) {
                                viewState.setPan(Double.parseDouble(st.nextToken()));
                                viewState.setTilt(Double.parseDouble(st.nextToken()));
                                viewState.setZoom(Double.parseDouble(st.nextToken()));
                            }
                        }
                    }

                    List<ViewStateForCam> viewStateList = new ArrayList<ViewStateForCam>();
                    viewStateList.add(viewState);
                    vstate.setCamStateList(viewStateList);
                }

                camSettings.setViewState(vstate);
                camSettingsChanged = true;
            } catch (Exception e) {
            }
            // Motion service objects are nested under the camera objects: notification
            // capabilities and settings are attached to these, which are then attached to the
            // camera capabilities and settings.
            DeviceServiceCapabilitiesSimple dsc = camCaps.getMotionServiceCapabilities();
            DeviceServiceSettings dss = camSettings.getMotionServiceSettings();
            if(dsc == null)
                dsc = new DeviceServiceCapabilitiesSimple();
            if(dss == null)
                dss = new DeviceServiceSettings();

            boolean dscChanged = false;
            boolean dssChanged = false;
            try {
                String hdCloudExpire = MyStaticObject.getValueStr("CLOUD_EXPIRE=", s, "+");
                if(hdCloudExpire != null) {
                    // CLOUD_EXPIRE= is fourteen digits, year, month, day, hour, minute and second,
                    // read as UTC; a value that does not match throws and leaves the end time
                    // unchanged.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = sdf.parse(hdCloudExpire);

                    dsc.setStorageServiceEndTime(date);

                    dscChanged = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            NotificationCapabilities nc = dsc.getNotificationCapabilities();
            NotificationSettings ns = dss.getNotificationSettings();
            if(nc == null)
                nc = new NotificationCapabilities();
            if(ns == null)
                ns = new NotificationSettings();

            boolean ncChanged = false;
            boolean nsChanged = false;
            try {
                String notifyEmail = MyStaticObject.getValueStr("NOTIFY_EMAIL=", s, "+");
                // Presence of NOTIFY_EMAIL= means email notification is supported and "Y" means it
                // is on; with the key absent support is false and the enabled flag is left
                // untouched.
                nc.setEmailNotificationSupported(notifyEmail != null);
                ncChanged = true;
                if(nc.isEmailNotificationSupported()) {
                    ns.setEmailNotificationEnabled("Y".equals(notifyEmail));
                    nsChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String notifyPhone = MyStaticObject.getValueStr("NOTIFY_PHONE=", s, "+");
                nc.setPushNotificationSupported(notifyPhone != null);
                ncChanged = true;
                if(nc.isPushNotificationSupported()) {
                    ns.setPushNotificationEnabled("Y".equals(notifyPhone));
                    nsChanged = true;
                }
            } catch (Exception e) {
            }
            // ncChanged is set whenever either notification block ran without throwing, so
            // notification capabilities are normally attached on each parse.
            if(ncChanged) {
                dsc.setNotificationCapabilities(nc);
                dscChanged = true;
            }
            if(nsChanged) {
                dss.setNotificationSettings(ns);
                dssChanged = true;
            }
            if(dscChanged) {
                camCaps.setMotionServiceCapabilities(dsc);
                camCapsChanged = true;
            }
            if(dssChanged) {
                camSettings.setMotionServiceSettings(dss);
                camSettingsChanged = true;
            }

            // devices with auto adjust get their adjustable flags per model
            if(camCaps != null && camCaps.isVideoAutoAdjustSupported()) {
                // All three flags are cleared first, so any model name not in the list below ends
                // with all three false.
                camCaps.setQualityAutoAdjustable(false);
                camCaps.setResolutionAutoAdjustable(false);
                camCaps.setFpsAutoAdjustable(false);

                String modelName = getModelName();
                // Every listed model name sets all three flags to true; the names are only grouped
                // into separate branches.
                if(modelName != null) {
                    if(modelName.equals("Imogen-II")) {
                        camCaps.setQualityAutoAdjustable(true);
                        camCaps.setResolutionAutoAdjustable(true);
                        camCaps.setFpsAutoAdjustable(true);
                    }
                    else if(modelName.equals("Imogen-IV")) {
                        camCaps.setQualityAutoAdjustable(true);
                        camCaps.setResolutionAutoAdjustable(true);
                        camCaps.setFpsAutoAdjustable(true);
                    }
                    else if(modelName.equals("Imogen-V") || modelName.equals("Imogen-VII") || modelName.equals("Imogen-VI") || modelName.equals("Imogen-VIII") ||
                            modelName.equals("Imogen-IX") || modelName.equals("Imogen-XI")) {
                        camCaps.setQualityAutoAdjustable(true);
                        camCaps.setResolutionAutoAdjustable(true);
                        camCaps.setFpsAutoAdjustable(true);
                    }
                    else if(modelName.equals("Imogen-A5")) {
                        camCaps.setQualityAutoAdjustable(true);
                        camCaps.setResolutionAutoAdjustable(true);
                        camCaps.setFpsAutoAdjustable(true);
                    }
                    else if("Imogen-X860-I".equals(modelName) || "Imogen-X860-II".equals(modelName) ||
                            "Imogen-X860-III".equals(modelName) || "Imogen-X860-IV".equals(modelName) || "Imogen-A51".equals(modelName)) {
                        camCaps.setQualityAutoAdjustable(true);
                        camCaps.setResolutionAutoAdjustable(true);
                        camCaps.setFpsAutoAdjustable(true);
                    }
                    else if("Imogen-AIT8328-I".equals(modelName)) {
                        camCaps.setQualityAutoAdjustable(true);
                        camCaps.setResolutionAutoAdjustable(true);
                        camCaps.setFpsAutoAdjustable(true);
                    }
                    else if("Imogen-AIT8328-III".equals(modelName)) {
                        camCaps.setQualityAutoAdjustable(true);
                        camCaps.setResolutionAutoAdjustable(true);
                        camCaps.setFpsAutoAdjustable(true);
                    }
                }
            }

            // Attaches the camera objects only when something changed; if nothing did, a newly
            // created capabilities or settings object may never be attached.
            if(camCapsChanged) {
                capabilities.setCamCapabilities(camCaps);
                capabilitiesChanged = true;
            }

            if(camSettingsChanged) {
                settings.setCamSettings(camSettings);
                settingsChanged = true;
            }

            //microphone
            MicCapabilities micCaps = capabilities.getMicCapabilities();
            // Mic capabilities are not defaulted: null means no microphone, and only then are mic
            // settings skipped.
            MicSettings micSettings = settings.getMicSettings();

            if(micSettings == null)
                micSettings = new MicSettings();

            boolean micCapsChanged = false;
            boolean micSettingsChanged = false;
            try {
                String micCapsString = MyStaticObject.getValueStr("MIC_C=", s, "+");
                // A non-empty MIC_C= JSON replaces the capabilities whole; without it, WITHMIC=1
                // creates default capabilities, and any other WITHMIC value keeps whatever was
                // stored before.
                if(micCapsString != null && micCapsString.length() > 0) {
                    Gson gson = JsonMapper.getDefaultGson();
                    micCaps = gson.fromJson(micCapsString, MicCapabilities.class);
                    micCapsChanged = true;
                }
                else {
                    String withMic = MyStaticObject.getValueStr("WITHMIC=", s, "+");
                    if(withMic != null) {
                        if("1".equals(withMic)) {
                            micCaps = new MicCapabilities();
                            micCapsChanged = true;
                        }
                    }
                }
                // Settings are read when capabilities exist from this parse or an earlier one.
                // MIC_S= JSON wins over MICENABLED=, where only "1" turns the microphone on.
                if(micCaps != null) {
                    String micSettingsString = MyStaticObject.getValueStr("MIC_S=", s, "+");
                    if (micSettingsString != null) {
                        Gson gson = JsonMapper.getDefaultGson();
                        micSettings = gson.fromJson(micSettingsString, MicSettings.class);
                        micSettingsChanged = true;
                    } else {
                        String micEnabledString = MyStaticObject.getValueStr("MICENABLED=", s, "+");
                        if (micEnabledString != null) {
                            micSettings.setEnabled(micEnabledString.equals("1"));
                            micSettingsChanged = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(micCapsChanged) {
                capabilities.setMicCapabilities(micCaps);
                capabilitiesChanged = true;
            }
            if(micSettingsChanged) {
                settings.setMicSettings(micSettings);
                settingsChanged = true;
            }

            //speaker capabilities
            SpeakerCapabilities speakerCaps = capabilities.getSpeakerCapabilities();
            SpeakerSettings speakerSet = settings.getSpeakerSettings();
            if(speakerCaps == null)
                speakerCaps = new SpeakerCapabilities();
            if(speakerSet == null)
                speakerSet = new SpeakerSettings();

            boolean speakerCapsChanged = false;
            boolean speakerSetChanged = false;
            try { // talk back
                // The exact value "1" means talk back is supported; anything else present means it
                // is not, and an absent key changes nothing.
                String atb = MyStaticObject.getValueStr("ATB=", s, "+");
                if (atb != null) {
                    boolean isTalkBackSupported = atb.equals("1");
                    speakerCaps.setTalkbackSupported(isTalkBackSupported);
                    speakerCapsChanged = true;
                }
            } catch (Exception e) {
            }

            try { // volume: current:min:max
                String volSpecs = MyStaticObject.getValueStr("VOL=", s, "+");

                // The order is current:min:max, unlike FPS and quality. Example "5:0:10" gives
                // volume 5 within the range 0 to 10.
                StringTokenizer st = new StringTokenizer(volSpecs, ":");
                if(st.countTokens() == 3) {
                    int recommendedVol = Integer.parseInt(st.nextToken().trim());
                    int minVol = Integer.parseInt(st.nextToken().trim());
                    int maxVol = Integer.parseInt(st.nextToken().trim());

                    speakerCaps.setVolumeMin(minVol);
                    speakerCaps.setVolumeMax(maxVol);
                    speakerCapsChanged = true;

                    speakerSet.setVolume(recommendedVol);
                    speakerSetChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                // Runs after ATB= and VOL=, so SPK_C= JSON replaces the talk back and volume range
                // set above.
                String speakerCapsString = MyStaticObject.getValueStr("SPK_C=", s, "+");
                if (speakerCapsString != null) {
                    Gson gson = JsonMapper.getDefaultGson();
                    speakerCaps = gson.fromJson(speakerCapsString, SpeakerCapabilities.class);
                    speakerCapsChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String speakerSettingsString = MyStaticObject.getValueStr("SPK_S=", s, "+");
                if (speakerSettingsString != null) {
                    Gson gson = JsonMapper.getDefaultGson();
                    speakerSet = gson.fromJson(speakerSettingsString, SpeakerSettings.class);
                    // Settings parsed from SPK_S= replace any volume set from VOL= and are marked
                    // as modified.
                    speakerSet.markModified();
                    speakerSetChanged = true;
                }
            } catch (Exception e) {
            }
            if(speakerCapsChanged) {
                capabilities.setSpeakerCapabilities(speakerCaps);
                capabilitiesChanged = true;
            }
            if(speakerSetChanged) {
                settings.setSpeakerSettings(speakerSet);
                settingsChanged = true;
            }

            //wifi AP
            WifiExtenderCapabilities wifiExtendCaps = capabilities.getWifiExtendCapabilities();
            WifiExtenderSettings wifiExtendSet = settings.getWifiExtenderSettings();
            if(wifiExtendCaps == null)
                wifiExtendCaps = new WifiExtenderCapabilities();
            if(wifiExtendSet == null)
                wifiExtendSet = new WifiExtenderSettings();

            boolean wifiExtendCapsChanged = false;
            boolean wifiExtendSetChanged = false;
            try { // wifi extender enabled
                // The SSID is read only when WRX= is present; only the value "1" enables the
                // extender.
                String wrx = MyStaticObject.getValueStr("WRX=", s, "+");
                if (wrx != null) {
                    wifiExtendSet.setEnabled(wrx.equals("1"));
                    wifiExtendSetChanged = true;
                    try {
                        String apssid = MyStaticObject.getValueStr("APSSID=", s, "+");
                        if(apssid != null) {
                            wifiExtendCaps.setSSID(apssid);
                            wifiExtendCapsChanged = true;
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }

            if(wifiExtendCapsChanged) {
                capabilities.setWifiExtendCapabilities(wifiExtendCaps);
                capabilitiesChanged = true;
            }
            if(wifiExtendSetChanged) {
                settings.setWifiExtenderSettings(wifiExtendSet);
                settingsChanged = true;
            }

            //doorbell
            DoorbellCapabilities doorbellCaps = null;
            // Doorbell objects come only from JSON under DOORBELL_C= and DOORBELL_S=; each one
            // replaces the stored value only when its key is present.
            DoorbellSettings doorbellSet = null;
            boolean doorbellCapsChanged = false;
            boolean doorbellSetChanged = false;

            try {
                String doorbellCapsString = MyStaticObject.getValueStr("DOORBELL_C=", s, "+");
                if (doorbellCapsString != null) {
                    Gson gson = JsonMapper.getDefaultGson();
                    doorbellCaps = gson.fromJson(doorbellCapsString, DoorbellCapabilities.class);
                    doorbellCapsChanged = true;
                }

            } catch (Exception e) {
            }

            try {
                String doorbellSettingsString = MyStaticObject.getValueStr("DOORBELL_S=", s, "+");
                if (doorbellSettingsString != null) {
                    Gson gson = JsonMapper.getDefaultGson();
                    doorbellSet = gson.fromJson(doorbellSettingsString, DoorbellSettings.class);
                    doorbellSetChanged = true;
                }
            } catch (Exception e) {
            }
            if(doorbellCapsChanged) {
                capabilities.setDoorbellCapabilities(doorbellCaps);
                capabilitiesChanged = true;
            }
            if(doorbellSetChanged) {
                settings.setDoorbellSettings(doorbellSet);
                settingsChanged = true;
            }

            //lights
            List<LightCapabilities> lightCapsList = new ArrayList<>();
            // Only light index 0 is read; a present key replaces the whole stored list with a
            // one-element list.
            List<LightSettings> lightSetList = new ArrayList<>();
            boolean lightsCapsChanged = false;
            boolean lightsSetChanged = false;
            try {
                String lightCapsString = MyStaticObject.getValueStr("LIGHT0_C=", s, "+");
                if (lightCapsString != null) {
                    Gson gson = JsonMapper.getDefaultGson();
                    LightCapabilities lightCaps = gson.fromJson(lightCapsString, LightCapabilities.class);
                    lightCapsList.add(lightCaps);
                    lightsCapsChanged = true;
                }
            } catch (Exception e) {
            }

            try {
                String lightSettingsString = MyStaticObject.getValueStr("LIGHT0_S=", s, "+");
                if (lightSettingsString != null) {
                    Gson gson = JsonMapper.getDefaultGson();
                    LightSettings lightSet = gson.fromJson(lightSettingsString, LightSettings.class);
                    lightSetList.add(lightSet);
                    lightsSetChanged = true;
                }
            } catch (Exception e) {
            }
            if(lightsCapsChanged) {
                capabilities.setLightCapabilities(lightCapsList);
                capabilitiesChanged = true;
            }
            if(lightsSetChanged) {
                settings.setLightsSettings(lightSetList);
                settingsChanged = true;
            }

            // The local capabilities may be the same object as the field, in which case this just
            // sets it again.
            if(capabilitiesChanged)
                setCapabilities(capabilities);
            if(settingsChanged) {
                // Copies this instance's sharing onto the settings object about to be stored, so
                // the share list and hidden flag from setStatus and share survive when a new
                // settings object was created.
                if(this.settings != null && this.settings.getSharing() != null)
                    settings.setSharing(this.settings.getSharing());
                setSettings(settings);
            }

            // Logs the whole device as JSON through the default Gson; the parsed mark right after
            // is reached only if nothing escaped the per-key catches.
            LogUtils.println("------ ****** -------\n" + JsonMapper.getDefaultGson().toJson(this, DeviceInfo.class));

            //mark device as info parsed
            setDeviceInfoParsed();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
