/*
 * Keeps one process-wide cache of devices keyed by alias and sends the device, privacy, access and
 * invitation requests through a DevicesRequestHandler. Callers run init once; it builds the single
 * instance, runs ContactManager.init and creates the handler, and getInstance returns null until
 * then. Each remote call reads the token through the inherited getToken and passes it, the
 * arguments and the caller's listener to the matching handler method. Devices enter the cache
 * through addDevice or parseDeviceInfo. Each stores the device, files its alias in the mine or
 * friends list, indexes its id and fires the list-change listener, and parseDeviceInfo also
 * notifies the update listeners. Most query methods read those alias lists and return copies made
 * by getDeviceByAlias.
 */
package com.renriza.mobilesdk;

import com.google.gson.JsonObject;
import com.renriza.im.ContactManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DevicesManager extends PendingStateStore
{
    /**
     * Set only by init and null until then, so any caller of getInstance depends on init having
     * run first.
     */
    private static DevicesManager instance;
    /**
     * Created in the listener constructor and used by every remote call in this class.
     */
    private DevicesRequestHandler api;

    /**
     * Main cache from alias to the stored device. Hashtable rejects null keys and values, which is
     * why addDevice drops a null device or a null alias before putting.
     */
    private final Hashtable<String, Device> devicesByAlias = new Hashtable<>();
    /**
     * Aliases of the user's own devices, in the order they were first stored. The contains check
     * before each add keeps every alias in here at most once.
     */
    private final List<String> myDeviceAliases = new ArrayList<>();
    /**
     * Aliases of devices owned by others, kept the same way. The query methods walk these two
     * lists to decide ownership and order, then look each alias up in devicesByAlias.
     */
    private final List<String> friendDeviceAliases = new ArrayList<>();
    /**
     * Index from device id to alias. It is filled only when the id is non-empty, so id lookups
     * find a device only once its id has been known at store or update time.
     */
    private final Hashtable<String, String> aliasById = new Hashtable<>();

    /**
     * Receives onDeviceUpdated for every device passed to notifyDeviceUpdated, before the
     * owner-specific listener is called.
     */
    private DeviceUpdateListener deviceUpdateListener;
    /**
     * Called as well, after the general listener, when the updated device reports isMyDevice as
     * true.
     */
    private DeviceUpdateListener myDeviceUpdateListener;
    /**
     * Called as well, after the general listener, when the updated device reports isMyDevice as
     * false.
     */
    private DeviceUpdateListener friendDeviceUpdateListener;
    /**
     * Told of additions by addDevice and by parseDeviceInfo when it creates a new entry. It may be
     * null; every call site checks it first.
     */
    private DeviceListChangeListener deviceListChangeListener;
    /**
     * Only stored and returned by the accessors below. retrieveDeviceList takes its own listener
     * argument instead of using this field.
     */
    private DeviceListListener deviceListListener;

    /**
     * Chooses which alias lists the DeviceOwner overloads read. ALL joins mine and then friends,
     * so owned devices come first in its results.
     */
    public enum DeviceOwner
    {
        ALL,
        MINE,
        FRIENDS
    }

    private DevicesManager()
    {

    }

    /**
     * ContactManager.init runs each time a manager is built, so calling init again repeats that
     * step too.
     */
    private DevicesManager(DeviceUpdateListener deviceUpdateListener, DeviceListChangeListener deviceListChangeListener) {
        ContactManager.init();
        this.deviceUpdateListener = deviceUpdateListener;
        this.deviceListChangeListener = deviceListChangeListener;
        api = new DevicesRequestHandler();
    }

    /**
     * Returns null before init. After a later init it returns the new instance, whose device cache
     * starts empty.
     */
    public static DevicesManager getInstance() {
        return instance;
    }

    public static void init(DeviceUpdateListener deviceUpdateListener)
    {
        // Same as the two-argument init with no list-change listener.
        init(deviceUpdateListener, null);
    }

    public static void init(DeviceUpdateListener deviceUpdateListener, DeviceListChangeListener deviceListChangeListener)
    {
        // Replaces any previous instance outright, so devices cached in the old one are no longer
        // reachable through getInstance.
        instance = new DevicesManager(deviceUpdateListener, deviceListChangeListener);
    }

    public void setDeviceUpdateListener(DeviceUpdateListener listener)
    {
        this.deviceUpdateListener = listener;
    }

    public DeviceUpdateListener getDeviceUpdateListener()
    {
        return this.deviceUpdateListener;
    }

    public void setMyDeviceUpdateListener(DeviceUpdateListener listener)
    {
        this.myDeviceUpdateListener = listener;
    }

    public void setFriendDeviceUpdateListener(DeviceUpdateListener listener)
    {
        this.friendDeviceUpdateListener = listener;
    }

    public void setDeviceListChangeListener(DeviceListChangeListener deviceListChangeListener)
    {
        this.deviceListChangeListener = deviceListChangeListener;
    }

    public DeviceListChangeListener getDeviceListChangeListener()
    {
        return this.deviceListChangeListener;
    }

    public void setDeviceListListener(DeviceListListener deviceListListener)
    {
        this.deviceListListener = deviceListListener;
    }

    public DeviceListListener getDeviceListListener()
    {
        return this.deviceListListener;
    }

    /**
     * The result comes only through the listener passed here. This method returns nothing and does
     * not change the cache itself.
     */
    public void retrieveDeviceList(StateFlags request, DeviceListListener listener)
    {
        String token = getToken();

        api.getDeviceList(token, request, listener);
    }

    public void retrieveDeviceInfoById(final String deviceId, final ResponseCallback listener)
    {
        // Goes through getDeviceInfo and reports to a ResponseCallback. The DeviceUpdateListener
        // overload below uses refreshDeviceInfo instead.
        String token = getToken();

        api.getDeviceInfo(token, deviceId, listener);
    }

    /**
     * Calling with a bare null listener is ambiguous between this overload and the
     * ResponseCallback one, so it needs a cast to compile.
     */
    public void retrieveDeviceInfoById(final String deviceId, final DeviceUpdateListener listener)
    {
        String token = getToken();

        // Same device lookup as above, but sent through refreshDeviceInfo with an update listener.
        api.refreshDeviceInfo(token, deviceId, listener);
    }

    public void retrieveDevicesLightweight(OnDevicesLightweightInfoRetrievalFinishedListener listener)
    {
        String token = getToken();

        // The lightweight result reaches the listener as a raw Gson JsonObject keyed by whatever
        // the handler returns.
        api.getLightweightDeviceList(token, listener);
    }

    public void retrieveSettings(final String deviceId, SettingsRetrievalListener listener)
    {
        String token = getToken();

        api.getDeviceSettings(token, deviceId, listener);
    }

    public void retrieveServiceInfo(final String deviceId, ServiceInfoListener listener)
    {
        String token = getToken();

        api.getServiceInfo(token, deviceId, listener);
    }

    public void retrieveServiceCapabilities(final String deviceId, ServiceCapabilitiesListener listener)
    {
        String token = getToken();

        api.getServiceCapabilities(token, deviceId, listener);
    }

    public void updateDevice(Device device, DeviceUpdateListener listener)
    {
        // A null device or a null device id is rejected before any request is sent:
        // onDeviceUpdateFailed gets 400 and no ErrorResponse. An empty id is not rejected here.
        if (device == null || device.getDeviceId() == null)
        {
            if (listener != null)
                listener.onDeviceUpdateFailed(400, null);

            return;
        }

        // An exception from getToken or the handler call is printed and swallowed. The listener
        // gets no callback on this path.
        try
        {
            String token = getToken();

            api.updateDevice(token, device, listener);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void updateViewState(String deviceId, ViewState viewState, ViewStateUpdateListener listener)
    {
        String token = getToken();

        api.updateViewState(token, deviceId, viewState, listener);
    }

    public void upgradeFirmware(Device device, FirmwareUpgradeListener listener)
    {
        try
        {
            // The upgrade goes ahead when either source hints at one: the firmware info has a
            // non-null upgradeAvailable, or isNewFirmwareAvailable is true. Only the nullness of
            // upgradeAvailable is checked, not its value. For example, a device with no hardware
            // but the flag true passes, while null firmware info with the flag false fails.
            if ((device == null || device.getHardware() == null || device.getHardware().getFirmwareInfo() == null || device.getHardware().getFirmwareInfo().getUpgradeAvailable() == null)
                    && (device == null || !device.isNewFirmwareAvailable()))
            {
                // Failure is reported with error code 0 and a null ErrorResponse. The device id is
                // included when a device was given.
                if (listener != null)
                    listener.onFirmwareUpgradeFailed(device != null ? device.getDeviceId() : null, 0, null);

                return;
            }

            String token = getToken();

            api.upgradeFirmware(token, device, listener);
        }
        catch (Exception e)
        {
            // Unlike updateDevice, an exception here also reaches the listener, as the same code-0
            // failure.
            e.printStackTrace();

            if (listener != null)
            {
                listener.onFirmwareUpgradeFailed(device != null ? device.getDeviceId() : null, 0, null);
            }
        }
    }

    public void deleteDevice(String deviceId, DeviceDeleteListener listener)
    {
        String token = getToken();

        // Only sends the request. Dropping a cached entry is done separately by removeDevice.
        api.deleteDevice(token, deviceId, listener);
    }

    public void retrieveCameraFrame(String deviceId, CameraFrameRetrievalListener listener)
    {
        String token = getToken();

        api.getCameraFrame(token, deviceId, listener);
    }

    public void retrieveAudioTrackList(String deviceId, AudioTrackListListener listener)
    {
        String token = getToken();

        api.getAudioTrackList(token, deviceId, listener);
    }

    public void playAudioTrack(String deviceId, String trackId, AudioTrackStatusListener listener)
    {
        String token = getToken();

        api.playAudioTrack(token, deviceId, trackId, listener);
    }

    // PRIVACY CALLS:
    public void retrievePrivacyList(String deviceId, PrivacyListListener listener)
    {
        String token = getToken();

        api.getPrivacyList(token, deviceId, listener);
    }

    public void addPrivacy(final String deviceId, DevicePrivacyLevel level, DeviceAccessType accessType, PrivacyAddListener listener)
    {
        String token = getToken();

        // The level and access type are passed to the handler unchanged; no local check is made on
        // them.
        api.addPrivacy(token, deviceId, level, accessType, listener);
    }

    public void updatePrivacy(String deviceId, DevicePrivacy devicePrivacy, PrivacyUpdateListener listener)
    {
        String token = getToken();

        api.updatePrivacy(token, deviceId, devicePrivacy, listener);
    }

    public void deletePrivacy(final String deviceId, final String accessId, PrivacyDeleteListener listener)
    {
        final String token = getToken();

        api.deletePrivacy(token, deviceId, accessId, listener);
    }

    public void retrieveUserAccessList(final String deviceId, UserAccessListListener listener)
    {
        String token = getToken();

        api.getUserAccessList(token, deviceId, listener);
    }

    public void addUserAccess(String deviceId, DeviceAccessType accessType, UserAccessAddListener listener)
    {
        String token = getToken();

        api.addUserAccess(token, deviceId, accessType, listener);
    }

    public void updateUserAccess(String deviceId, UserAccess userAccess, UserAccessUpdateListener listener)
    {
        String token = getToken();

        api.updateUserAccess(token, deviceId, userAccess, listener);
    }

    public void deleteUserAccess(final String deviceId, final String accessId, UserAccessDeleteListener listener)
    {
        final String token = getToken();

        api.deleteUserAccess(token, deviceId, accessId, listener);
    }

    public void retrieveUserAccessListForAllDevices(UserAccessForAllDevicesListener listener)
    {
        final String token = getToken();

        api.getUserAccessForAllDevices(token, listener);
    }

    public void retrieveAccessGrantsForAllDevices(AccessGrantsForAllDevicesListener listener)
    {
        final String token = getToken();

        api.getAccessGrantsForAllDevices(token, listener);
    }

    public void sendSharingInvitation(List<String> deviceIds, String message, String fromContactMethod, SharingInvitationListener listener)
    {
        String token = getToken();

        // The id list is handed over as given, in one request, with the chosen contact method of
        // the sender.
        api.sendSharingInvitation(token, deviceIds, message, fromContactMethod, listener);
    }

    public void sendUserInvitation(String deviceId, UserInvitation invitation, UserInvitationListener listener)
    {
        String token = getToken();

        api.sendUserInvitation(token, deviceId, invitation, listener);
    }

    public void deleteUserInvitation(String deviceId, String invitationId, UserInvitationDeleteListener listener)
    {
        final String token = getToken();

        api.deleteUserInvitation(token, deviceId, invitationId, listener);
    }

    public void grantDirectAccess(final AccessGrant grant, DirectAccessGrantListener listener)
    {
        String token = getToken();

        api.grantDirectAccess(token, grant, listener);
    }

    public void retrieveMyAccessLevels(MyAccessLevelsListener listener)
    {
        String token = getToken();

        api.getMyAccessLevels(token, listener);
    }

    public void retrieveUserInvitationListForAllDevices(InvitationListForAllDevicesListener listener)
    {
        String token = getToken();

        api.getInvitationListForAllDevices(token, listener);
    }

    public void addDevice(Device device)
    {
        // A null device, or a null or empty alias, is ignored without telling any listener.
        if (device == null)
            return;

        String deviceAlias = device.getDeviceAlias();
        if (deviceAlias == null || deviceAlias.isEmpty())
            return;

        // This overwrites any device already stored under the alias, and onDeviceAdded below still
        // fires in that case.
        devicesByAlias.put(deviceAlias, device);
        // Ownership here comes from the device's own isMyDevice flag. parseDeviceInfo derives it
        // from the alias prefix instead.
        boolean isMine = device.isMyDevice();

        if (isMine && !myDeviceAliases.contains(deviceAlias))
        {
            myDeviceAliases.add(deviceAlias);
        }
        else if (!isMine && !friendDeviceAliases.contains(deviceAlias))
        {
            friendDeviceAliases.add(deviceAlias);
        }

        String deviceId = device.getDeviceId();
        // A null or empty id leaves aliasById unchanged, so getDeviceById cannot find this device
        // until an id is indexed.
        if (deviceId != null && !deviceId.isEmpty())
        {
            aliasById.put(deviceId, deviceAlias);
        }

        if (deviceListChangeListener != null)
        {
            deviceListChangeListener.onDeviceAdded(deviceAlias);
        }
    }

    public void removeDevice(String alias)
    {
        // The device is looked up before the map entry is removed, because the id needed to clear
        // aliasById is read from the stored entry. An alias that is not cached makes each removal
        // a no-op.
        Device device = getDeviceByAlias(alias);
        if (device != null)
        {
            String id = device.getDeviceId();
            if (id != null)
            {
                aliasById.remove(id);
            }
        }

        myDeviceAliases.remove(alias);
        friendDeviceAliases.remove(alias);
        devicesByAlias.remove(alias);
    }

    public void activateFreeTrial(final String deviceId, FreeTrialActivationListener activationListener)
    {
        String token = getToken();
        api.activateFreeTrial(token, deviceId, activationListener);
    }

    public void retrieveFirmwareInfo(String deviceId, FirmwareInfoListener listener)
    {
        String token = getToken();

        api.getFirmwareInfo(token, deviceId, listener);
    }

    public void parseDeviceInfo(String alias, String deviceJson)
    {
        boolean isNew = false;
        // An existing entry is parsed in place, so holders of the stored object from
        // getOriginalDeviceByAlias see the new values. A missing alias gets a fresh DeviceInfo
        // that carries the alias before parsing.
        DeviceInfo deviceInfo = (DeviceInfo)this.devicesByAlias.get(alias);

        if (deviceInfo == null)
        {
            deviceInfo = new DeviceInfo();
            deviceInfo.setDeviceAlias(alias);
            isNew = true;
        }

        deviceInfo.parseDeviceInfo(deviceJson, false);

        if (isNew)
        {
            // ADD DEVICE
            RenrizaUser user = AuthenticationManager.getInstance().getCurrentUser();
            // With no current user, a new device is parsed and then dropped. It is not stored, no
            // list, index or listener is touched, and no update is sent.
            if (user == null)
                return;

            devicesByAlias.put(alias, deviceInfo);

            // The part of the alias before ':' is the owner's alias
            String userAlias = user.getAlias();
            // The part before the first ':' is compared to the user's alias, ignoring case.
            // Example: alias User1:kitchen with user alias user1 gives split[0] User1; both lower
            // to user1, so the device is filed as mine. An alias with no ':' compares as a whole.
            String[] split = alias.split(":");
            boolean isMine = userAlias.toLowerCase().equals(split[0].toLowerCase());
            if (isMine && !myDeviceAliases.contains(alias))
            {
                myDeviceAliases.add(alias);
            }
            else if (!isMine && !friendDeviceAliases.contains(alias))
            {
                friendDeviceAliases.add(alias);
            }

            String id = deviceInfo.getDeviceId();
            if (id != null && !id.isEmpty())
            {
                aliasById.put(id, alias);
            }

            if (deviceListChangeListener != null)
            {
                // Fires only for newly created entries. The update branch below sends no
                // list-change event.
                deviceListChangeListener.onDeviceAdded(alias);
            }
        }
        else
        {
            // UPDATE DEVICE
            String id = deviceInfo.getDeviceId();
            // Re-indexes under the id as just parsed, so a device first stored without an id
            // becomes findable by id after this update.
            if (id != null && !id.isEmpty())
            {
                aliasById.put(id, alias);
            }
        }

        // Both branches end here, so update listeners hear about new and existing devices alike.
        // The early return for a missing user is the only path that skips this call.
        notifyDeviceUpdated(deviceInfo);
    }

    public void handleDeviceStatusChange(String alias)
    {
        // Only re-announces a device that is already cached. An unknown alias produces no
        // callback, and the stored data is not changed.
        DeviceInfo deviceInfo = (DeviceInfo)this.devicesByAlias.get(alias);

        if (deviceInfo != null)
        {
            notifyDeviceUpdated(deviceInfo);
        }
    }

    private void notifyDeviceUpdated(Device device)
    {
        if (device == null)
            return;

        if (deviceUpdateListener != null)
        {
            // The general listener always runs first. After it, at most one of the mine or friends
            // listeners runs, chosen by isMyDevice, and each receives the device id.
            deviceUpdateListener.onDeviceUpdated(device.getDeviceId());
        }

        boolean isMine = device.isMyDevice();

        if (myDeviceUpdateListener != null && isMine)
        {
            myDeviceUpdateListener.onDeviceUpdated(device.getDeviceId());
        }
        else if (friendDeviceUpdateListener != null && !isMine)
        {
            friendDeviceUpdateListener.onDeviceUpdated(device.getDeviceId());
        }
    }

    // RETRIEVE DEVICES FROM MEMORY
    public List<Device> getDevices(boolean isMine, boolean onlyOnlineDevice)
    {
        // Returns a new list of copies from getDeviceByAlias, in the order the aliases were first
        // stored. Changing the returned devices leaves the cache untouched.
        final List<Device> deviceList = new ArrayList<>();
        final List<String> aliasList;

        if (isMine)
        {
            aliasList = myDeviceAliases;
        }
        else
        {
            aliasList = friendDeviceAliases;
        }

        for (String alias : aliasList)
        {
            Device device = getDeviceByAlias(alias);

            // An alias with no stored device is skipped rather than added as null.
            if (device == null)
                continue;

            if (!onlyOnlineDevice)
            {
                deviceList.add(device);
            }
            else
            {
                // A device with no status counts as offline.
                if (device.getStatus() != null && device.getStatus().isOnline())
                    deviceList.add(device);
            }
        }

        return deviceList;
    }

    public List<String> getDeviceAliasList(boolean isMine, boolean onlyOnlineDevice)
    {
        final List<String> aliasList;

        if (isMine)
        {
            aliasList = myDeviceAliases;
        }
        else
        {
            aliasList = friendDeviceAliases;
        }

        // Without filtering, this returns the manager's own alias list rather than a copy, so
        // adding to or removing from it changes the ownership lists. The filtered path returns a
        // new list.
        if (!onlyOnlineDevice)
            return aliasList;

        final List<String> creationList = new ArrayList<>();
        for (String alias : aliasList)
        {
            Device device = getDeviceByAlias(alias);
            if (device != null)
            {
                if (device.getStatus() != null && device.getStatus().isOnline())
                {
                    creationList.add(alias);
                }
            }
        }

        return creationList;
    }

    public List<String> getDeviceIdList(boolean isMine, boolean onlyOnlineDevice)
    {
        final List<String> aliasList;

        if (isMine)
        {
            aliasList = myDeviceAliases;
        }
        else
        {
            aliasList = friendDeviceAliases;
        }

        final List<String> creationList = new ArrayList<>();

        for (String alias : aliasList)
        {
            Device device = getDeviceByAlias(alias);

            if (device == null)
                continue;

            if (!onlyOnlineDevice)
            {
                // Ids are added as the device reports them, so a device with no id puts a null
                // entry in the result.
                String id = device.getDeviceId();
                creationList.add(id);
            }
            else
            {
                if (onlyOnlineDevice && device.getStatus() != null && device.getStatus().isOnline())
                {
                    String id = device.getDeviceId();
                    creationList.add(id);
                }
            }
        }

        return creationList;
    }

    public List<Device> getDevices(DeviceOwner owner, boolean onlyOnlineDevice)
    {
        List<Device> deviceList = new ArrayList<>();
        List<String> aliasList = new ArrayList<>();

        // A null owner makes the switch throw NullPointerException. ALL copies mine and then
        // friends into a new list, while MINE and FRIENDS reuse the stored list, which this method
        // only reads.
        switch (owner)
        {
            case ALL:
                aliasList.addAll(myDeviceAliases);
                aliasList.addAll(friendDeviceAliases);
                break;
            case MINE:
                aliasList = myDeviceAliases;
                break;
            case FRIENDS:
                aliasList = friendDeviceAliases;
                break;
        }

        for (String alias : aliasList)
        {
            Device device = getDeviceByAlias(alias);

            if (device == null)
                continue;

            if (!onlyOnlineDevice)
            {
                deviceList.add(device);
            }
            else
            {
                if (device.getStatus() != null && device.getStatus().isOnline())
                    deviceList.add(device);
            }
        }

        return deviceList;
    }

    public List<String> getDeviceAliasList(DeviceOwner owner, boolean onlyOnlineDevice)
    {
        List<String> aliasList = new ArrayList<>();

        switch (owner)
        {
            case ALL:
                aliasList.addAll(myDeviceAliases);
                aliasList.addAll(friendDeviceAliases);
                break;
            case MINE:
                aliasList = myDeviceAliases;
                break;
            case FRIENDS:
                aliasList = friendDeviceAliases;
                break;
        }

        // For MINE or FRIENDS without filtering, this returns the stored list itself, as the
        // boolean overload does. For ALL it returns the new combined list.
        if (!onlyOnlineDevice)
            return aliasList;

        final List<String> creationList = new ArrayList<>();
        for (String alias : aliasList)
        {
            Device device = getDeviceByAlias(alias);
            if (device != null)
            {
                if (device.getStatus() != null && device.getStatus().isOnline())
                {
                    creationList.add(alias);
                }
            }
        }

        return creationList;
    }

    public List<String> getDeviceIdList(DeviceOwner owner, boolean onlyOnlineDevice)
    {
        List<String> aliasList = new ArrayList<>();

        switch (owner)
        {
            // Every case copies the aliases into the new list first, so iteration never runs over
            // the stored lists directly.
            case ALL:
                aliasList.addAll(myDeviceAliases);
                aliasList.addAll(friendDeviceAliases);
                break;
            case MINE:
                aliasList.addAll(myDeviceAliases);
                break;
            case FRIENDS:
                aliasList.addAll(friendDeviceAliases);
                break;
        }

        final List<String> creationList = new ArrayList<>();

        for (String alias : aliasList)
        {
            Device device = getDeviceByAlias(alias);

            if (device == null)
                continue;

            if (!onlyOnlineDevice)
            {
                String id = device.getDeviceId();
                creationList.add(id);
            }
            else
            {
                DeviceStatus status = device.getStatus();
                if (status != null && status.isOnline())
                {
                    String id = device.getDeviceId();
                    creationList.add(id);
                }
            }
        }

        return creationList;
    }

    /**
     * Returns a copy of the stored device, or null if there is none for the alias.
     */
    public Device getDeviceByAlias(String alias)
    {
        // Null and empty aliases return null before the map is touched. This matters because
        // Hashtable.containsKey throws on a null key.
        if (alias == null || alias.equals(""))
            return null;

        if (this.devicesByAlias.containsKey(alias))
        {
            DeviceInfo oldDevice = (DeviceInfo) this.devicesByAlias.get(alias);
            // Changes to the returned copy are not seen by the cache or by other callers.
            // getOriginalDeviceByAlias gives the stored instance itself.
            Device clone = oldDevice.clone();
            return clone;
        }

        return null;
    }

    public Device getDeviceById(String id)
    {
        try
        {
            // A null id makes Hashtable.get throw NullPointerException, and the catch turns that
            // into a null result. An unknown id maps to a null alias and also yields null.
            String alias = this.aliasById.get(id);
            return this.getDeviceByAlias(alias);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public Device getOriginalDeviceById(String deviceId)
    {
        // Precondition: deviceId must be non-null. There is no catch here, so Hashtable.get would
        // throw on null.
        String alias = this.aliasById.get(deviceId);
        return getOriginalDeviceByAlias(alias);
    }

    public Device getOriginalDeviceByAlias(String alias)
    {
        if (alias == null || alias.equals(""))
            return null;

        if (this.devicesByAlias.containsKey(alias))
        {
            // Returns the cached object itself. Edits to it change what every later lookup and
            // copy sees.
            return devicesByAlias.get(alias);
        }

        return null;
    }

    public boolean isDeviceMine(Device device)
    {
        if (device == null)
            return false;

        // Ownership is judged by membership in myDeviceAliases, not by the isMyDevice flag. The
        // device passed in only needs to share the alias of a cached one.
        String alias = device.getDeviceAlias();

        return myDeviceAliases.contains(alias);
    }

    void clearDevices()
    {
        // All four collections are emptied together, so the id index never points to aliases that
        // are gone. Listeners and the instance itself are kept.
        devicesByAlias.clear();
        myDeviceAliases.clear();
        friendDeviceAliases.clear();
        aliasById.clear();
    }

    // ////////////////////////// LISTENERS ///////////////////////////////////////////////////////
    public interface OnDevicesLightweightInfoRetrievalFinishedListener extends ApiMarker
    {
        void onDevicesLightweightInfoRetrievalSucceeded(JsonObject devicesMap);

        void onDevicesLightweightInfoRetrievalFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface DeviceListListener extends ApiMarker
    {
        void onDeviceListRetrievalSucceeded();

        void onDeviceListRetrievalFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface DeviceUpdateListener extends ApiMarker
    {
        /**
         * notifyDeviceUpdated calls onDeviceUpdated with the device id. updateDevice calls
         * onDeviceUpdateFailed with 400 and a null ErrorResponse when the device or its id is
         * null.
         */
        void onDeviceUpdated(String deviceId);

        void onDeviceUpdateFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface ViewStateUpdateListener extends ApiMarker
    {
        void onViewStateUpdateSucceeded(String deviceId);

        void onViewStateUpdateFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface FirmwareUpgradeListener extends ApiMarker
    {
        void onFirmwareUpgradeSucceeded(String deviceId);

        /**
         * upgradeFirmware calls this itself with code 0 and a null ErrorResponse, both when no
         * upgrade is indicated and when an exception occurs.
         */
        void onFirmwareUpgradeFailed(String deviceId, int errorCode, ErrorResponse errorResponse);
    }

    public interface SettingsRetrievalListener extends ApiMarker
    {
        void onSettingsRetrievalSucceeded(String deviceId, DeviceSettings deviceSettings);

        void onSettingsRetrievalFailed();
    }

    public interface CapabilitiesListener extends ApiMarker
    {
        void onCapabilitiesRetrievalSucceeded();

        void onCapabilitiesRetrievalFailed();
    }

    public interface ServiceCapabilitiesListener extends ApiMarker
    {
        void onServiceCapabilitiesRetrievalSucceeded();

        void onServiceCapabilitiesRetrievalFailed();
    }

    public interface ServiceInfoListener extends ApiMarker
    {
        void onServiceInfoRetrievalSucceeded(String deviceId);

        void onServiceInfoFailed(String deviceId, int errorCode, ErrorResponse errorResponse);
    }

    /**
     * Notified when devices are added to or removed from the devices list.
     */
    public interface DeviceListChangeListener
    {
        /**
         * Called by addDevice for each accepted device and by parseDeviceInfo for new entries. It
         * receives the alias, not the device id.
         */
        void onDeviceAdded(String deviceAlias);

        void onDeviceRemoved(String deviceAlias);
    }

    public interface FirmwareInfoListener extends ApiMarker
    {
        void onFirmwareInfoRetrievalSucceeded(String deviceId);

        void onFirmwareInfoRetrievalFailed(String deviceId, int errorCode, ErrorResponse errorResponse);
    }

    public interface FreeTrialActivationListener extends ApiMarker
    {
        void onFreeTrialSucceeded(String deviceId);

        void onFreeTrialFailed(String message);
    }

    public interface DeviceDeleteListener extends ApiMarker
    {
        void onDeviceDeleteSucceeded(Device removedDevice);

        void onDeviceDeleteFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface CameraFrameRetrievalListener extends ApiMarker
    {
        void onCameraFrameRetrievalSucceeded(byte[] frameData);

        void onCameraFrameRetrievalFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface AudioTrackListListener extends ApiMarker
    {
        void onAudioTrackListRetrievalSucceeded(String deviceId);

        void onAudioTrackListRetrievalFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface AudioTrackStatusListener extends ApiMarker
    {
        void onAudioTrackStatusChanged(String trackId, AudioTrackStatus status);

        void onAudioTrackStatusChangeFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface PrivacyListListener extends ApiMarker
    {
        void onPrivacyListRetrievalSucceeded(String deviceId);

        void onPrivacyListRetrievalFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface PrivacyAddListener extends ApiMarker
    {
        void onPrivacyAddSucceeded(String privacyId);

        void onPrivacyAddFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface PrivacyUpdateListener extends ApiMarker
    {
        void onPrivacyUpdateSucceeded(String deviceId);

        void onPrivacyUpdateFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface PrivacyDeleteListener extends ApiMarker
    {
        void onPrivacyDeleteSucceeded(String privacyId);

        void onPrivacyDeleteFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface UserAccessListListener extends ApiMarker
    {
        void onUserAccessListRetrievalSucceeded(String deviceId);

        void onUserAccessListRetrievalFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface UserAccessAddListener extends ApiMarker
    {
        void onUserAccessAddSucceeded(String id);

        void onUserAccessAddFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface UserAccessUpdateListener extends ApiMarker
    {
        void onUserAccessUpdateSucceeded(String id);

        void onUserAccessUpdateFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface UserAccessDeleteListener extends ApiMarker
    {
        void onUserAccessDeleteSucceeded(String accessId);

        void onUserAccessDeleteFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface UserAccessForAllDevicesListener extends ApiMarker
    {
        void onUserAccessForAllDevicesRetrievalSucceeded();

        void onUserAccessForAllDevicesRetrievalFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface AccessGrantsForAllDevicesListener extends ApiMarker
    {
        void onAccessGrantsForAllDevicesRetrievalSucceeded();

        void onAccessGrantsForAllDevicesRetrievalFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface SharingInvitationListener extends ApiMarker
    {
        void onSharingInvitationSendSucceeded();

        void onSharingInvitationSendFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface UserInvitationListener extends ApiMarker
    {
        void onUserInvitationSendSucceeded();

        void onUserInvitationSendFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface UserInvitationDeleteListener extends ApiMarker
    {
        void onUserInvitationDeleteSucceeded();

        void onUserInvitationDeleteFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface DirectAccessGrantListener extends ApiMarker
    {
        void onDirectAccessGrantSucceeded();

        void onDirectAccessGrantFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface MyAccessLevelsListener extends ApiMarker
    {
        void onMyAccessLevelsRetrievalSucceeded();

        void onMyAccessLevelsRetrievalFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface InvitationListForAllDevicesListener extends ApiMarker
    {
        void onInvitationListForAllDevicesRetrievalSucceeded();

        void onInvitationListForAllDevicesRetrievalFailed(int errorCode, ErrorResponse errorResponse);
    }
}
