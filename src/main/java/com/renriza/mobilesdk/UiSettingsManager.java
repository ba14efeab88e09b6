/*
 * Keeps one process-wide store of UI settings for the current user and for each device, and
 * forwards retrieval and update requests to a shared UiSettingsRequestHandler. Every request
 * method first takes a fresh id from generateRequestId, inherited from PendingStateStore, then
 * hands that id, its arguments and the listener to the handler. The success callbacks carry no
 * settings object, so callers read results through getUiSettingsForUser and
 * getUiSettingsForDevice. Those getters return whatever the package-private setters last stored.
 */
package com.renriza.mobilesdk;

import java.util.Hashtable;

public class UiSettingsManager extends PendingStateStore
{
 /*
     * Events
     */

    public interface UiSettingsForUserRetrievalListener extends ApiMarker
    {
        void onUiSettingsForUserRetrievalSucceeded();

        void onUiSettingsForUserRetrievalFailed(
            int responseCode,
            ErrorResponse errorResponse);
    }

    public interface UiSettingsForUserUpdateListener extends ApiMarker
    {
        void onUiSettingsForUserUpdateSucceeded();

        void onUiSettingsForUserUpdateFailed(
            int responseCode,
            ErrorResponse errorResponse);
    }

    public interface UiSettingsForDeviceRetrievalListener extends ApiMarker
    {
        void onUiSettingsForDeviceRetrievalSucceeded(
            String deviceId);

        void onUiSettingsForDeviceRetrievalFailed(
            String deviceId,
            int responseCode,
            ErrorResponse errorResponse);
    }

    public interface UiSettingsForDeviceUpdateListener extends ApiMarker
    {
        void onUiSettingsForDeviceUpdateSucceeded(
            String deviceId);

        void onUiSettingsForDeviceUpdateFailed(
            String deviceId,
            int responseCode,
            ErrorResponse errorResponse);
    }

    /*
     * Static values.
     */

    private static UiSettingsManager instance = new UiSettingsManager();
    /**
     * Static, so every use of the manager shares this one handler.
     */
    private static UiSettingsRequestHandler requestSender = new UiSettingsRequestHandler();


    /*
     * Attributes
     */

    private Hashtable<String, UiSettingsForDevice> uiSettingsByDevice = new Hashtable<String, UiSettingsForDevice>();
    /**
     * Stays null until setUserSettings is called, and the getter returns it unchanged, so callers
     * must handle null.
     */
    private UiSettingsForUser userSettings = null;



    /*
     * Methods
     */

    private UiSettingsManager()
    {
    }


    public static UiSettingsManager getInstance()
    {
        return instance;
    }


    public void retrieveUiSettingsForUser(UiSettingsForUserRetrievalListener listener)
    {
        String requestId = generateRequestId();
        requestSender.getUiSettingsForUser(requestId, listener);
    }


    public void updateUiSettingsForUser(
            UiSettingsForUser uiSettingsForUser,
            UiSettingsForUserUpdateListener listener)
    {
        String requestId = generateRequestId();
        requestSender.updateUiSettingsForUser(requestId, uiSettingsForUser, listener);
    }


    public UiSettingsForUser getUiSettingsForUser()
    {
        return userSettings;
    }


    void setUserSettings(UiSettingsForUser sessionSettings)
    {
        userSettings = sessionSettings;
    }


    public void retrieveUiSettingsForDevice(
            String deviceId,
            UiSettingsForDeviceRetrievalListener listener)
    {
        String requestId = generateRequestId();
        requestSender.getUiSettingsForDevice(requestId, deviceId, listener);
    }


    public void updateUiSettingsForDevice(
            String deviceId,
            UiSettingsForDevice uiSettingsForDevice,
            UiSettingsForDeviceUpdateListener listener)
    {
        String requestId = generateRequestId();
        requestSender.updateUiSettingsForDevice(requestId, deviceId, uiSettingsForDevice, listener);
    }


    public UiSettingsForDevice getUiSettingsForDevice(String deviceId)
    {
        // Hashtable rejects null keys, so a null deviceId throws NullPointerException here, while
        // an unknown id simply returns null.
        return uiSettingsByDevice.get(deviceId);
    }


    void cacheDeviceSettings(
            String deviceId,
            UiSettingsForDevice deviceSettings)
    {
        // Hashtable also rejects null values, so skipping null keeps any settings already cached
        // for that device instead of throwing.
        if (deviceSettings == null)
        {
            return;
        }

        // A second call with the same deviceId replaces the earlier entry.
        uiSettingsByDevice.put(deviceId, deviceSettings);
    }
}
