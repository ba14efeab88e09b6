package com.renriza.mobilesdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renriza.im.TalkbackManager;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Handles UI settings for the user and for devices. Every update is done as a GET of the current
 * cloud settings, then a local merge of the caller's non-null values, then an update request
 * carrying the merged JSON. The merged settings are cached only once the update returns 200.
 */
class UiSettingsRequestHandler implements ResponseCallback {
    private HashMap<String, UiSettingsForUser> pendingUserSettings;             //<requestId, original UiSettings> In case of updating settings, we are sending a GET request first. Upon response we would then send another request to update settings. This holds the original settings.
    private HashMap<String, UiSettingsForDevice> pendingDeviceSettings;          //<requestId, original UiSettings> In case of updating settings, we are sending a GET request first. Upon response we would then send another request to update settings. This holds the original settings.

    UiSettingsRequestHandler()
    {
        pendingUserSettings = new HashMap<>();
        pendingDeviceSettings = new HashMap<>();
    }

    /**
     * Retrieve the UiSettings associated with the user that maps to sessionId.
     * @param sessionId
     */
    void getUiSettingsForUser(String sessionId, final UiSettingsManager.UiSettingsForUserRetrievalListener listener)
    {
        // A plain fetch stores no pending settings, so the response is treated as retrieval only.
        PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.UI_SETTINGS_GET_USER, listener);
        PendingRequestRegistry.getInstance().addPending(sessionId, pendingRequest);
        try {
            RequestSender.sendJsonRequest(sessionId, ApiUrls.ApiEndpoint.UI_SETTINGS_GET_USER, (String[])null, (JsonObject)null, this);
        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Save the UiSettings for the user. It will replace the existing cloud-stored settings for the user (but note that if UiSettingsForUser has properties that are null, these properties will be ignored. In other words, setting a property to null indicates you are not changing the value for that particular property.)
     * @param sessionId
     * @param settings represents data to be uploaded to the cloud.
     */
    void updateUiSettingsForUser(String sessionId, UiSettingsForUser settings, final UiSettingsManager.UiSettingsForUserUpdateListener listener)
    {
        // The map is keyed by the session ID because that is also the request id the GET goes out
        // under. onResponseReceived treats the presence of an entry as "this GET is part of an
        // update". An empty filler merges nothing, so the update re-sends the fetched settings
        // unchanged.
        if (settings == null) {
            pendingUserSettings.put(sessionId, new UiSettingsForUser());        //Filler so that onResponseReceived(...) knows to update rather than to fetch
        } else {
            pendingUserSettings.put(sessionId, settings);
        }
        // The update still starts as a GET, so the entry type is UI_SETTINGS_GET_USER while the
        // listener is an update listener. onResponseReceived picks the listener cast from whether
        // pending settings exist.
        PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.UI_SETTINGS_GET_USER, listener);
        PendingRequestRegistry.getInstance().addPending(sessionId, pendingRequest);
        try {
            RequestSender.sendJsonRequest(sessionId, ApiUrls.ApiEndpoint.UI_SETTINGS_GET_USER, (String[])null, (JsonObject)null, this);
        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
            pendingUserSettings.remove(sessionId);
            PendingRequestRegistry.getInstance().removePending(sessionId);
        }
    }

    /**
     * Get the UiSettings for a device.
     * @param sessionId
     * @param deviceId the device of interest.
     */
    void getUiSettingsForDevice(String sessionId, String deviceId, final UiSettingsManager.UiSettingsForDeviceRetrievalListener listener)
    {
        PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.UI_SETTINGS_GET_DEVICE, listener);
        pendingRequest.putParam("deviceId", deviceId);
        PendingRequestRegistry.getInstance().addPending(sessionId, pendingRequest);
        String[] params = { deviceId };
        try {
            RequestSender.sendJsonRequest(sessionId, ApiUrls.ApiEndpoint.UI_SETTINGS_GET_DEVICE, params, (JsonObject)null, this);
        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saved the UiSettings for a given device. It will replace the existing cloud-stored settings for the device (but note that if UiSettingsForDevice has properties that are null, these properties will be ignored. In other words, setting a property to null indicates you are not changing the value for that particular property.)
     * @param sessionId
     * @param deviceId
     * @param settings represents data to be uploaded to the cloud.
     */
    void updateUiSettingsForDevice(String sessionId, String deviceId, UiSettingsForDevice settings, final UiSettingsManager.UiSettingsForDeviceUpdateListener listener)
    {
        if (settings == null) {
            pendingDeviceSettings.put(sessionId, new UiSettingsForDevice());        //Filler so that onResponseReceived(...) knows to update rather than to fetch
        } else {
            pendingDeviceSettings.put(sessionId, settings);
        }
        PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.UI_SETTINGS_GET_DEVICE, listener);
        pendingRequest.putParam("deviceId", deviceId);
        PendingRequestRegistry.getInstance().addPending(sessionId, pendingRequest);
        String[] params = { deviceId };
        try {
            RequestSender.sendJsonRequest(sessionId, ApiUrls.ApiEndpoint.UI_SETTINGS_GET_DEVICE, params, (JsonObject)null, this);
        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
            pendingDeviceSettings.remove(sessionId);
            PendingRequestRegistry.getInstance().removePending(sessionId);
        }
    }

    @Override
    public void onResponseReceived(String requestId, JsonServerResponse serverResponse)
    {
        PendingRequest pendingRequest = PendingRequestRegistry.getInstance().removePending(requestId);
        // A request with no listener is dropped here entirely, so its response is neither cached
        // nor, for an update, followed by the update request.
        if (serverResponse == null || pendingRequest == null || pendingRequest.getType() == null || pendingRequest.getListener() == null) {
            pendingUserSettings.remove(requestId);
            pendingDeviceSettings.remove(requestId);
            return;
        }
        int responseCode = serverResponse.getResponseCode();
        switch(pendingRequest.getType()) {
            case UI_SETTINGS_GET_USER: {
                // Removed whatever the outcome, so a stale entry cannot turn a later plain fetch
                // under the same id into an update.
                UiSettingsForUser pendingSettings = pendingUserSettings.remove(requestId);       //If this is not null, it means we are doing a "GET followed by POST"
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (pendingSettings == null) {
                        //pending settings is null...which means we are not updating anything.
                        UiSettingsForUser settingsForUser = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody(), UiSettingsForUser.class);
                        UiSettingsManager.getInstance().setUserSettings(settingsForUser);
                        ((UiSettingsManager.UiSettingsForUserRetrievalListener)pendingRequest.getListener()).onUiSettingsForUserRetrievalSucceeded();
                    } else {
                        String newRequestId = UiSettingsManager.generateRequestId();
                        try {
                            //GET successful -> now send an update request with pendingSettings merged in.
                            JsonObject json = new JsonParser().parse(serverResponse.getResponse()).getAsJsonObject();
                            if (json == null)
                                json = new JsonObject();
                            UiSettingsManager.getInstance();
                            // The update is a separate request under a fresh id. Its registry
                            // entry and merged settings are stored under that id before sending,
                            // so the UPDATE case finds them.
                            PendingRequest newPendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.UI_SETTINGS_UPDATE_USER, pendingRequest.getListener());
                            PendingRequestRegistry.getInstance().addPending(newRequestId, newPendingRequest);
                            // The merge changes json itself and returns it, so modifiedJson and
                            // json are the same object.
                            JsonObject modifiedJson = applyUserSettingsToJson(pendingSettings, json);
                            // Deserializing the merged JSON gives the full resulting settings,
                            // which the UPDATE case caches on success instead of the caller's
                            // partial object.
                            UiSettingsForUser updatedRemoteSettings = JsonMapper.getDefaultGson().fromJson(modifiedJson, UiSettingsForUser.class);
                            if (updatedRemoteSettings != null)
                                pendingUserSettings.put(newRequestId, updatedRemoteSettings);
                            RequestSender.sendJsonRequest(newRequestId, ApiUrls.ApiEndpoint.UI_SETTINGS_UPDATE_USER, null, modifiedJson, this);
                        } catch (Exception e) {
                            e.printStackTrace();
                            PendingRequestRegistry.getInstance().removePending(newRequestId);
                            pendingUserSettings.remove(newRequestId);
                            ((UiSettingsManager.UiSettingsForUserUpdateListener)pendingRequest.getListener()).onUiSettingsForUserUpdateFailed(responseCode, null);
                        }
                    }
                }
                else {
                    if (pendingSettings == null) {
                        ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody(), ErrorResponse.class);
                        ((UiSettingsManager.UiSettingsForUserRetrievalListener)pendingRequest.getListener()).onUiSettingsForUserRetrievalFailed(responseCode, errorResponse);
                    } else {
                        // A failed GET during an update is reported through the update listener,
                        // because that is the listener registered for this flow.
                        ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody(), ErrorResponse.class);
                        ((UiSettingsManager.UiSettingsForUserUpdateListener)pendingRequest.getListener()).onUiSettingsForUserUpdateFailed(responseCode, errorResponse);
                    }
                }
                break;
            }
            case UI_SETTINGS_UPDATE_USER: {
                UiSettingsForUser pendingSettings = pendingUserSettings.remove(requestId);       //If this is not null, it means we are doing a "GET followed by POST"
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Caches the merged settings stored at the GET step, so the local copy matches
                    // what was sent.
                    UiSettingsManager.getInstance().setUserSettings(pendingSettings);
                    ((UiSettingsManager.UiSettingsForUserUpdateListener)pendingRequest.getListener()).onUiSettingsForUserUpdateSucceeded();
                }
                else {
                    ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody(), ErrorResponse.class);
                    ((UiSettingsManager.UiSettingsForUserUpdateListener)pendingRequest.getListener()).onUiSettingsForUserUpdateFailed(responseCode, errorResponse);
                }
                break;
            }
            case UI_SETTINGS_GET_DEVICE: {
                UiSettingsForDevice pendingSettings = pendingDeviceSettings.remove(requestId);
                String  deviceId = pendingRequest.getParam("deviceId");
                // A missing deviceId is handled like an error response, since settings cannot be
                // cached without a key.
                if (responseCode == HttpURLConnection.HTTP_OK && deviceId != null) {
                    if (pendingSettings == null) {
                        //pending settings is null...which means we are not updating anything.
                        UiSettingsForDevice settingsForDevice = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody(), UiSettingsForDevice.class);
                        UiSettingsManager.getInstance().cacheDeviceSettings(deviceId, settingsForDevice);
                        ((UiSettingsManager.UiSettingsForDeviceRetrievalListener)pendingRequest.getListener()).onUiSettingsForDeviceRetrievalSucceeded(deviceId);
                    } else {
                        //GET successful -> now send an update request with pendingSettings merged in.
                        JsonObject json = new JsonParser().parse(serverResponse.getResponse()).getAsJsonObject();
                        if (json == null)
                            json = new JsonObject();
                        UiSettingsManager.getInstance();
                        String newRequestId = UiSettingsManager.generateRequestId();
                        PendingRequest newPendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.UI_SETTINGS_UPDATE_DEVICE, pendingRequest.getListener());
                        // The device ID is carried to the update request so its response can cache
                        // under it.
                        newPendingRequest.putParam("deviceId", deviceId);
                        PendingRequestRegistry.getInstance().addPending(newRequestId, newPendingRequest);
                        String[] params = { deviceId };
                        try {
                            JsonObject modifiedJson = applyDeviceSettingsToJson(pendingSettings, json);
                            UiSettingsForDevice updatedRemoteSettings = JsonMapper.getDefaultGson().fromJson(modifiedJson, UiSettingsForDevice.class);
                            if (updatedRemoteSettings != null)
                                pendingDeviceSettings.put(newRequestId, updatedRemoteSettings);
                            RequestSender.sendJsonRequest(newRequestId, ApiUrls.ApiEndpoint.UI_SETTINGS_UPDATE_DEVICE, params, modifiedJson, this);
                        } catch (RequestSender.RequestException e) {
                            e.printStackTrace();
                            PendingRequestRegistry.getInstance().removePending(newRequestId);
                            pendingDeviceSettings.remove(newRequestId);
                        }
                    }
                }
                else {
                    if (pendingSettings == null) {
                        ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody(), ErrorResponse.class);
                        ((UiSettingsManager.UiSettingsForDeviceRetrievalListener)pendingRequest.getListener()).onUiSettingsForDeviceRetrievalFailed(deviceId, responseCode, errorResponse);
                    } else {
                        ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody(), ErrorResponse.class);
                        ((UiSettingsManager.UiSettingsForDeviceUpdateListener)pendingRequest.getListener()).onUiSettingsForDeviceUpdateFailed(deviceId, responseCode, errorResponse);
                    }
                }
                break;
            }
            case UI_SETTINGS_UPDATE_DEVICE: {
                String deviceId = pendingRequest.getParam("deviceId");
                UiSettingsForDevice pendingSettings = pendingDeviceSettings.remove(requestId);
                if (responseCode == HttpURLConnection.HTTP_OK && deviceId != null) {
                    UiSettingsManager.getInstance().cacheDeviceSettings(deviceId, pendingSettings);
                    ((UiSettingsManager.UiSettingsForDeviceUpdateListener)pendingRequest.getListener()).onUiSettingsForDeviceUpdateSucceeded(deviceId);
                }
                else {
                    ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody(), ErrorResponse.class);
                    ((UiSettingsManager.UiSettingsForDeviceUpdateListener)pendingRequest.getListener()).onUiSettingsForDeviceUpdateFailed(deviceId, responseCode, errorResponse);
                }
                break;
            }
        }
    }
    
    /**
     * Only the clock is merged. A null clock leaves the fetched value as is; otherwise its int
     * value replaces it.
     */
    private JsonObject applyUserSettingsToJson(UiSettingsForUser pendingSettings, JsonObject json)
    {
        //We are not to mess with existing values that are asked to be set as null (i.e. we are to ignore them). This is achieved by simply not calling for json.add(...)
        UiSettingClockType clockType = pendingSettings.getClock();
        if (clockType != null)
            json.addProperty("clock", clockType.getIntValue());
        return json;
    }

    /**
     * Each field has three states: null keeps the fetched value, an empty string or list removes
     * the key, and a non-empty value replaces it. A group object left with no keys is removed from
     * the JSON altogether. Example: a highlight with music "" and null lists deletes "music" and,
     * if nothing else remains, the whole "highlight" object.
     */
    private JsonObject applyDeviceSettingsToJson(UiSettingsForDevice pendingSettings, JsonObject json)
    {
        //We are not to mess with existing values that are asked to be set as null (i.e. we are to ignore them). This is achieved by simply not calling for json.add(...)
        HighlightUiSettings highlightUiSettings = pendingSettings.getHighlightUiSettings();
        if (highlightUiSettings != null) {
            // getAsJsonObject returns null when the key is absent, so a fresh object is started
            // and only attached below if it ends up non-empty.
            JsonObject pendingJson = json.getAsJsonObject("highlight");
            if (pendingJson == null)
                pendingJson = new JsonObject();
            //We are not to mess with existing values that are asked to be set as null (i.e. we are to ignore them). This is achieved by simply not calling for pendingJson.add(...)
            String music = highlightUiSettings.getMusic();
            if (music != null) {
                if (music.isEmpty()) {
                    pendingJson.remove("music");
                } else {
                    pendingJson.addProperty("music", music);
                }
            }
            List<String> requiredDetectionList = highlightUiSettings.getRequiredDetectionList();
            if (requiredDetectionList != null) {
                if (requiredDetectionList.isEmpty()) {
                    pendingJson.remove("reqDetect");
                } else {
                    JsonElement requiredDetectionJson = JsonMapper.getDefaultGson().toJsonTree(requiredDetectionList);
                    pendingJson.add("reqDetect", requiredDetectionJson);
                }
            }
            List<String> excludedDetectionList = highlightUiSettings.getExcludedDetectionList();
            if (excludedDetectionList != null) {
                if (excludedDetectionList.isEmpty()) {
                    pendingJson.remove("excDetect");
                } else {
                    JsonElement excludedDetectionJson = JsonMapper.getDefaultGson().toJsonTree(excludedDetectionList);
                    pendingJson.add("excDetect", excludedDetectionJson);
                }
            }
            if (pendingJson.entrySet().isEmpty())
                json.remove("highlight");
            else
                json.add("highlight", pendingJson);
        }

        TalkbackUiSettings talkbackUiSettings = pendingSettings.getTalkbackUiSettings();
        if (talkbackUiSettings != null) {
            JsonObject pendingJson = json.getAsJsonObject("talkback");
            if (pendingJson == null)
                pendingJson = new JsonObject();
            //We are not to mess with existing values that are asked to be set as null (i.e. we are to ignore them). This is achieved by simply not calling for pendingJson.add(...)
            TalkbackManager.TalkbackEffect talkbackEffect = talkbackUiSettings.getEffect();
            if (talkbackEffect != null) {
                // Any effect other than MINION is written as an empty string rather than removing
                // the key, so a set effect always keeps the talkback group present.
                switch(talkbackEffect) {
                    case MINION:
                        pendingJson.addProperty("effect", "minion");
                        break;
                    default:
                        pendingJson.addProperty("effect", "");
                        break;
                }
            }
            if (pendingJson.entrySet().isEmpty())
                json.remove("talkback");
            else
                json.add("talkback", pendingJson);
        }

        FirmwareUiSettings firmwareUiSettings = pendingSettings.getFirmwareUiSettings();
        if (firmwareUiSettings != null) {
            JsonObject pendingJson = json.getAsJsonObject("fw");
            if (pendingJson == null)
                pendingJson = new JsonObject();
            //We are not to mess with existing values that are asked to be set as null (i.e. we are to ignore them). This is achieved by simply not calling for pendingJson.add(...)
            Date impRmdDttm = firmwareUiSettings.getImpRmdDttm();
            if (impRmdDttm != null) {
                // The date is stored as the default Gson's JSON value of the date.
                pendingJson.add("impRmdDttm", JsonMapper.getDefaultGson().toJsonTree(impRmdDttm));
            }
            if (pendingJson.entrySet().isEmpty())
                json.remove("fw");
            else
                json.add("fw", pendingJson);
        }

        return json;
    }


}
