/*
 * Sends device-related REST requests and routes their responses to caller listeners, keeping the
 * device cache in DevicesManager and the access data in AccessControlManager up to date. Most
 * request methods first register a PendingRequest under the requestId in the
 * PendingRequestRegistry singleton, holding the endpoint, the listener and string params such as
 * deviceId, and then pass the request to RequestSender with this handler as callback.
 * onResponseReceived takes the entry back out by requestId and switches on its endpoint. On code
 * 200 it updates cached state and then calls the success method; on any other code it parses an
 * ErrorResponse and calls the failure method. Device list and device info responses are parsed on
 * AsyncTask worker threads, and their listeners are called from onPostExecute.
 */
package com.renriza.mobilesdk;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Patterns;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.renriza.mobilesdk.RequestSender.RequestException;
import com.renriza.mobilesdk.ApiUrls.ApiEndpoint;
import com.renriza.util.MyStaticObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no fields of its own. All context a response branch needs travels in the PendingRequest
 * params stored under the requestId, so a value read in onResponseReceived must be put there
 * before the request is sent.
 */
class DevicesRequestHandler implements ResponseCallback {

	/**
	 * Gson target for the device list body. Only the "items" array is read, and its entries are
	 * built as DeviceInfo objects.
	 */
	private class DeviceListResponse {
		
		/**
		 * Stays null when Gson finds no value for "items", which is why getCount checks for null.
		 */
		@Expose
		@SerializedName("items")
		private List<DeviceInfo> items;
		
		/**
		 * The index must be below getCount(). The element is returned typed as Device, and
		 * parseDeviceList casts it back to DeviceInfo.
		 */
		Device getDevice(int index) {
			return items.get(index);
		}
		
		/**
		 * Returning 0 for a null list makes the loop in parseDeviceList run zero times instead of
		 * throwing.
		 */
		int getCount() {
			return items == null ? 0 : items.size();
		}
	}
	
	/**
	 * The result does not come back from this method: on code 200 the response branch parses the
	 * list into the DevicesManager cache on a background thread and then calls
	 * onDeviceListRetrievalSucceeded with no arguments, so the listener has to read the devices
	 * from the cache.
	 */
	void getDeviceList(String requestId, StateFlags stateFlags, DevicesManager.DeviceListListener listener) {
		try {
			// The entry is registered before sending so that onResponseReceived can find the
			// listener for this requestId; without it the response would be dropped.
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_LIST, listener);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			JsonObject jsonParams = new JsonObject();
			
			// A null stateFlags is replaced by a default StateFlags, so the three filter flags are
			// sent with whatever that default object returns.
			if (stateFlags == null) {
				stateFlags = new StateFlags();
			}
			// getLoaded, getSaved and getDirty map to the onlineOnly, mineOnly and friendsOnly
			// body fields, in that order.
			jsonParams.add("onlineOnly", new JsonPrimitive(stateFlags.getLoaded()));
			jsonParams.add("mineOnly", new JsonPrimitive(stateFlags.getSaved()));
			jsonParams.add("friendsOnly", new JsonPrimitive(stateFlags.getDirty()));
			
			// The null URL params mean the endpoint path gets no substitutions; the filters travel
			// only in the JSON body.
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_LIST, null, jsonParams, this);
		} catch (RequestException e) {
			// Removing the entry keeps a stale listener out of the registry once the send has
			// failed.
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
			// The failure code 0 tells the listener that no HTTP status exists because the request
			// never got a response.
			if (listener != null)
				listener.onDeviceListRetrievalFailed(0, null);
		}
	}
	
	/**
	 * Uses the same DEVICES_LIST endpoint as getDeviceList. The apiSubType param is what sends the
	 * response to the lightweight branch, which passes the raw JSON body to the listener and does
	 * not touch the device cache.
	 */
	void getLightweightDeviceList(String requestId, DevicesManager.OnDevicesLightweightInfoRetrievalFinishedListener listener) {
		try {
			JsonObject jsonParams = new JsonObject();
			// The body flag lightweight=true is what asks the server for the reduced listing.
			jsonParams.add("lightweight", new JsonPrimitive(true));
			
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_LIST, listener);
			// onResponseReceived compares this value with "lightweight"; if the key is missing,
			// the response would be cast to DeviceListListener.
			pendingRequest.putParam("apiSubType", "lightweight");
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_LIST, null, jsonParams, this);
		} catch (RequestException e) {
			// On a send failure this listener is not told; the registry entry is only cleaned up.
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
		}
	}
	
	/**
	 * Nothing is registered here and the caller's callback goes to RequestSender, so the response
	 * reaches that callback instead of this handler's onResponseReceived, and the cache is not
	 * updated.
	 */
	void getDeviceInfo(String requestId, String deviceId, ResponseCallback callback) {
		try {
			String[] urlParams = new String[] {deviceId};
			// The (JsonObject) cast on null picks the sendJsonRequest overload that takes a
			// JsonObject body, as in the other GET-style calls below.
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_GET_INFO, urlParams, (JsonObject)null, callback);
		} catch (RequestException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reuses the DEVICES_GET_INFO endpoint with this handler as callback. On code 200 the parsed
	 * DeviceInfo is merged into the cache by alias on a background thread, and then
	 * onDeviceUpdated gets the device id.
	 */
	void refreshDeviceInfo(String requestId, String deviceId, DevicesManager.DeviceUpdateListener listener) {
		try {
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_GET_INFO, listener);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			// The device id is the only path parameter. It is not stored as a param because the
			// response branch reads the id from the parsed body.
			String[] urlParams = new String[] {deviceId};
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_GET_INFO, urlParams, (JsonObject)null, this);
		} catch (RequestException e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
			if (listener != null)
				listener.onDeviceUpdateFailed(0, null);
		}
	}
	
	/**
	 * deviceId is stored with the pending request because the response branch needs it to find the
	 * cached device whose settings it replaces. This catch takes any Exception, does not remove
	 * the entry, and does not call the listener.
	 */
	void getDeviceSettings(String requestId, String deviceId, DevicesManager.SettingsRetrievalListener listener) {
		try {
			String[] urlParams = new String[] {deviceId};
			
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_GET_SETTINGS, listener);
			// Read back through getParam("deviceId") in the DEVICES_GET_SETTINGS case. A null
			// value there makes the response count as a failure.
			pendingRequest.putParam("deviceId", deviceId);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_GET_SETTINGS, urlParams, (JsonObject)null, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On code 200 the response fills in the motion service capabilities and settings of the cached
	 * device, which is found through the deviceId param stored here.
	 */
	void getServiceInfo(String requestId, String deviceId, DevicesManager.ServiceInfoListener listener) {
		try {
			String[] urlParams = new String[] {deviceId};
			
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_SERVICE_INFO, listener);
			pendingRequest.putParam("deviceId", deviceId);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_SERVICE_INFO, urlParams, (JsonObject)null, this);
		} catch (RequestException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The response branch takes only cam.motionService from the capabilities body and stores it on
	 * the cached device named by this deviceId param.
	 */
	void getServiceCapabilities(String requestId, String deviceId, DevicesManager.ServiceCapabilitiesListener listener) {
		try {
			String[] urlParams = new String[] {deviceId};
			
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_SERVICE_CAPABILITIES, listener);
			pendingRequest.putParam("deviceId", deviceId);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_SERVICE_CAPABILITIES, urlParams, (JsonObject)null, this);
		} catch (RequestException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends only the settings that differ from the cached copy. The diff is validated, serialized
	 * to the body, and the device is put back into the cache right after sending, without waiting
	 * for the response. For example, if only the display name changed, the difference holds just
	 * that name, the request carries only it, and the events reload flag is set.
	 */
	void updateDevice(String requestId, Device device, DevicesManager.DeviceUpdateListener listener) {
		try {
			// Created before the null check so that its getErrorResponse() can go with the 400
			// failure for a missing device or device id.
			DeviceSettingsValidation settingsValidation = new DeviceSettingsValidation();
			// A null device or null id ends here with code 400. No request is registered or sent.
			if (device == null || device.getDeviceId() == null) {
				if (listener != null) {
					listener.onDeviceUpdateFailed(400, settingsValidation.getErrorResponse());
				}
				return;
			}

			String deviceId = device.getDeviceId();
			// The cached device may be absent. Then originalSettings is null, and the whole new
			// settings object is compared against null.
			Device originalDevice = DevicesManager.getInstance().getDeviceById(deviceId);
			DeviceSettings originalSettings = originalDevice != null ? originalDevice.getSettings() : null;
			DeviceSettings newSettings = device.getSettings();
			
			// viewState is taken out before diffing and put back afterwards. It is never part of
			// this update (updateViewState sends it separately), and the caller's settings object
			// ends up as it was. This step also requires getSettings() and getCamSettings() to be
			// non-null; otherwise the NullPointerException reaches the catch below and is reported
			// as failure code 0.
			ViewState originalViewState = newSettings.getCamSettings().getViewState();
			newSettings.getCamSettings().setViewState(null);
			DeviceSettings difference = (DeviceSettings) ObjectDiffer.difference(originalSettings, newSettings);
			newSettings.getCamSettings().setViewState(originalViewState);
			
			// A null difference is treated as "nothing changed": the listener gets success at once
			// and no request is made.
			if (difference == null) {
				if (listener != null)
					listener.onDeviceUpdated(deviceId);
				return;
			}
			
			// Validation runs on the difference only, so fields that did not change are not
			// checked. An invalid diff gives code 400 with a null error body.
			if (!settingsValidation.isSettingsValid(deviceId, difference)) {
				if (listener != null)
					listener.onDeviceUpdateFailed(400, null);
				return;
			}
			
			Gson gson = JsonMapper.getDefaultGson();
			// The same JSON string is kept as the deviceSettings param and then parsed back into
			// the JsonObject that becomes the request body.
			String settingsJson = gson.toJson(difference);
			String[] urlParams = new String[] {deviceId};
			
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_UPDATE, listener);
			pendingRequest.putParam("deviceId", deviceId);
			pendingRequest.putParam("deviceSettings", settingsJson);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			JsonParser parser = new JsonParser();
			JsonObject settingsJsonObject = parser.parse(settingsJson).getAsJsonObject();
		
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_UPDATE, urlParams, settingsJsonObject, this);
			
			// The cache receives device.clone() right after the send call returns, before the
			// server answers. The DEVICES_UPDATE response branch does not revert it on failure.
			// The cast requires the caller's Device to be a DeviceInfo.
			DeviceInfo newDeviceInfo = (DeviceInfo)device;
			DevicesManager.getInstance().addDevice(newDeviceInfo.clone());
			
			// A non-null display name in the difference means the name changed, which raises the
			// shared reload flag on MyStaticObject.
			if (difference.getDisplayName() != null)
				MyStaticObject.setNeedToReloadEventsFragment(true);
		} catch (Exception e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
			if (listener != null)
				listener.onDeviceUpdateFailed(0, null);
		}
	}
	
	/**
	 * Sends a settings object whose only content is camSettings.viewState. The apiSubType
	 * "viewState" param makes the DEVICES_UPDATE branch call ViewStateUpdateListener instead of
	 * DeviceUpdateListener. The device cache is not changed here or in the response branch.
	 */
	void updateViewState(String requestId, String deviceId, ViewState viewState, DevicesManager.ViewStateUpdateListener listener) {
		try {
			// The nested DeviceSettings to CamSettings wrapper gives the body the same shape as a
			// full settings update, with every other field left unset.
			DeviceSettings deviceSettings = new DeviceSettings();
			
			CamSettings camSettings = new CamSettings();
			deviceSettings.setCamSettings(camSettings);
			
			camSettings.setViewState(viewState);
			
			Gson gson = JsonMapper.getDefaultGson();
			String deviceSettingsJson = gson.toJson(deviceSettings);
			String[] urlParams = new String[] {deviceId};
			
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_UPDATE, listener);
			pendingRequest.putParam("deviceId", deviceId);
			pendingRequest.putParam("deviceSettings", deviceSettingsJson);
			pendingRequest.putParam("apiSubType", "viewState");
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			JsonParser parser = new JsonParser();
			JsonObject viewStateJsonObject = parser.parse(deviceSettingsJson).getAsJsonObject();
			// Logs the exact body that is about to be sent.
			LogUtils.println("viewStateJsonObject: " + viewStateJsonObject.toString());
		
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_UPDATE, urlParams, viewStateJsonObject, this);
		} catch (RequestException e) {
			e.printStackTrace();
			if (listener != null)
				listener.onViewStateUpdateFailed(0, null);
		}
	}
	
	/**
	 * device must be non-null, because its id is read before the try can catch anything. On code
	 * 200 the response branch marks the cached device's status as having a firmware update in
	 * progress.
	 */
	void upgradeFirmware(String requestId, Device device, DevicesManager.FirmwareUpgradeListener listener) {
		try {
			String deviceId = device.getDeviceId();
			String[] urlParams = new String[] { deviceId };
			
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_FIRMWARE_UPGRADE, listener);
			pendingRequest.putParam("deviceId", deviceId);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_FIRMWARE_UPGRADE, urlParams, (JsonObject)null,  this);
		} catch (RequestException e) {
			e.printStackTrace();
			if (listener != null) {
				// Reads the id from device again for the failure callback, so the listener can
				// tell which device failed.
				listener.onFirmwareUpgradeFailed(device.getDeviceId(), 0, null);
			}
		}
	}

	/**
	 * On code 200 the response branch looks the device up by the stored id and removes it from the
	 * cache by its alias. The listener then receives the removed Device object, or null if it was
	 * not cached.
	 */
	void deleteDevice(String requestId, String deviceId, DevicesManager.DeviceDeleteListener listener) {
		try {
			String[] urlParams = new String[] {deviceId};
			
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_DELETE_DEVICE, listener);
			pendingRequest.putParam("deviceId", deviceId);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_DELETE_DEVICE, urlParams, (JsonObject)null, this);
		} catch (RequestException e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses executeJsonAsync instead of sendJsonRequest, and no deviceId param is stored. On
	 * success the listener receives the bytes of a BinaryResponse, or null if the response came
	 * back as another JsonServerResponse type.
	 */
	void getCameraFrame(String requestId, String deviceId, DevicesManager.CameraFrameRetrievalListener listener) {
		try {
			String[] urlParams = new String[] {deviceId};
			
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_CAM_FRAME, listener);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			RequestSender.executeJsonAsync(requestId, ApiEndpoint.DEVICES_CAM_FRAME, urlParams, null, this);
		} catch (RequestException e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
		}	
	}
	
	/**
	 * On code 200 the "items" array of the response becomes the cached device's audio track list,
	 * and the listener gets the deviceId stored here.
	 */
	void getAudioTrackList(String requestId, String deviceId, DevicesManager.AudioTrackListListener listener) {
		try {
			String[] urlParams = new String[] {deviceId};
			
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_GET_AUDIO_TRACK_LIST, listener);
			pendingRequest.putParam("deviceId", deviceId);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_GET_AUDIO_TRACK_LIST, urlParams, (JsonObject)null, this);
		} catch (RequestException e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
		}
	}
	
	/**
	 * The track id goes only into the JSON body, and the device id into the path. A 200 response
	 * is reported as AudioTrackStatus.STARTED for the stored deviceId.
	 */
	void playAudioTrack(String requestId, String deviceId, String trackId, DevicesManager.AudioTrackStatusListener listener) {
		try {
			String[] urlParams = new String[] {deviceId};
			
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_PLAY_AUDIO_TRACK, listener);
			pendingRequest.putParam("deviceId", deviceId);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			JsonObject jsonParams = new JsonObject();
			jsonParams.addProperty("trackId", trackId);
			
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_PLAY_AUDIO_TRACK, urlParams, jsonParams, this);
		} catch (RequestException e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
		}
	}
	
	/**
	 * On code 200 the "privacyList" array of the response replaces the cached device's privacy
	 * list.
	 */
	void getPrivacyList(String requestId, String deviceId, DevicesManager.PrivacyListListener listener) {
		try {
			String[] urlParams = new String[] {deviceId};
			
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_GET_PRIVACY_LIST, listener);
			pendingRequest.putParam("deviceId", deviceId);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_GET_PRIVACY_LIST, urlParams, (JsonObject)null, this);
		} catch (RequestException e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the new privacy entry locally with status "Active". Its JSON string is stored as
	 * privacy_json_str so that the 200 branch can rebuild it and merge it into the cached device
	 * without reading the response body.
	 */
	void addPrivacy(String requestId, String deviceId, DevicePrivacyLevel privacyLevel, DeviceAccessType accessType, DevicesManager.PrivacyAddListener listener) {
		try {
			String[] urlParams = new String[] {deviceId};
			
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_ADD_PRIVACY, listener);
			pendingRequest.putParam("deviceId", deviceId);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			DevicePrivacy devicePrivacy = new DevicePrivacy();
			devicePrivacy.setDeviceId(deviceId);
			devicePrivacy.setPrivacyLevel(privacyLevel);
			devicePrivacy.setAccessType(accessType);
			devicePrivacy.setStatus("Active");
			
			Gson gson = JsonMapper.getDefaultGson();
			// The body is built from the same Gson instance and object as the stored string, so
			// the cached copy matches what was sent.
			JsonObject jsonObject = gson.toJsonTree(devicePrivacy).getAsJsonObject();
			
			pendingRequest.putParam("privacy_json_str", gson.toJson(devicePrivacy));
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_ADD_PRIVACY, urlParams, jsonObject, this);
		} catch (RequestException e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
		}
	}
	
	/**
	 * A null devicePrivacy fails at once with code 0. Otherwise its id becomes the second path
	 * parameter after deviceId, and the sent JSON is stored so the 200 branch can merge it into
	 * the cache.
	 */
	void updatePrivacy(String requestId, String deviceId, DevicePrivacy devicePrivacy, DevicesManager.PrivacyUpdateListener listener) {
		try {
			if (devicePrivacy == null) {
				if (listener != null)
					listener.onPrivacyUpdateFailed(0,  null);
				return;
			}
			
			String privacyId = devicePrivacy.getId();
			String[] urlParams = new String[] {deviceId, privacyId};
			
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_UPDATE_PRIVACY, listener);
			pendingRequest.putParam("deviceId", deviceId);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			Gson gson = JsonMapper.getDefaultGson();
			JsonObject jsonObject = gson.toJsonTree(devicePrivacy).getAsJsonObject();
			
			pendingRequest.putParam("privacy_json_str", gson.toJson(devicePrivacy));
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_UPDATE_PRIVACY, urlParams, jsonObject, this);
		} catch (RequestException e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
		}
	}

	/**
	 * Both ids go into the path. On success the listener gets the deviceId, and the cached privacy
	 * list is not changed.
	 */
	void deletePrivacy(String requestId, String deviceId, String privacyId, DevicesManager.PrivacyDeleteListener listener) {
		try {
			String[] urlParams = new String[] {deviceId, privacyId};
			
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_DELETE_PRIVACY, listener);
			pendingRequest.putParam("deviceId", deviceId);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_DELETE_PRIVACY, urlParams, (JsonObject)null, this);
		} catch (RequestException e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
		}
	}

	/**
	 * On code 200 the "userAccessList" array of the response replaces the cached device's user
	 * access list.
	 */
	void getUserAccessList(String requestId, String deviceId, DevicesManager.UserAccessListListener listener) {
		try {
			String[] urlParams = new String[] {deviceId};
			
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_GET_USER_ACCESS_LIST, listener);
			pendingRequest.putParam("deviceId", deviceId);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);

			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_GET_USER_ACCESS_LIST, urlParams, (JsonObject)null, this);
		} catch (RequestException e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds an ACTIVE UserAccess for the device and stores its JSON as user_access_json_str. The
	 * 200 branch rebuilds it from there and passes it to updateUserAccess on the cached device.
	 */
	void addUserAccess(String requestId, String deviceId, DeviceAccessType accessType, DevicesManager.UserAccessAddListener listener) {
		try {
			String[] urlParams = new String[] {deviceId};
			
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_ADD_USER_ACCESS, listener);
			pendingRequest.putParam("deviceId", deviceId);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			UserAccess deviceAccess = new UserAccess();
			deviceAccess.setDeviceId(deviceId);
			deviceAccess.setAccessType(accessType);
			deviceAccess.setStatus(UserAccess.Status.ACTIVE);
			
			Gson gson = JsonMapper.getDefaultGson();
			JsonObject jsonObject = gson.toJsonTree(deviceAccess).getAsJsonObject();
			
			pendingRequest.putParam("user_access_json_str", gson.toJson(deviceAccess));
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_ADD_USER_ACCESS, urlParams, jsonObject, this);
		} catch (RequestException e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
		}
	}
	
	/**
	 * A null deviceAccess fails at once with code 0. Otherwise its id becomes the second path
	 * parameter, and its JSON is kept for the cache merge on success.
	 */
	void updateUserAccess(String requestId, String deviceId, UserAccess deviceAccess, DevicesManager.UserAccessUpdateListener listener) {
		try {
			if (deviceAccess == null) {
				if (listener != null)
					listener.onUserAccessUpdateFailed(0,  null);
				return;
			}
			
			String userAccessId = deviceAccess.getId();
			String[] urlParams = new String[] {deviceId, userAccessId};
			
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_UPDATE_USER_ACCESS, listener);
			pendingRequest.putParam("deviceId", deviceId);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			Gson gson = JsonMapper.getDefaultGson();
			JsonObject jsonObject = gson.toJsonTree(deviceAccess).getAsJsonObject();
			
			pendingRequest.putParam("user_access_json_str", gson.toJson(deviceAccess));
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_UPDATE_USER_ACCESS, urlParams, jsonObject, this);
		} catch (RequestException e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
		}
	}

	/**
	 * On success the cached user access list is not changed; only the listener is told.
	 */
	void deleteUserAccess(String requestId, String deviceId, String userAccessId, DevicesManager.UserAccessDeleteListener listener) {
		try {
			String[] urlParams = new String[] {deviceId, userAccessId};
			
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_DELETE_USER_ACCESS, listener);
			pendingRequest.putParam("deviceId", deviceId);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_DELETE_USER_ACCESS, urlParams, (JsonObject)null, this);
		} catch (RequestException e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes no path params. The 200 branch groups the returned entries by device id and writes
	 * them into the user's own cached devices.
	 */
	void getUserAccessForAllDevices(String requestId, DevicesManager.UserAccessForAllDevicesListener listener) {
		try {
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_GET_USER_ACCESS_FOR_ALL_DEVICES, listener);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_GET_USER_ACCESS_FOR_ALL_DEVICES, (String[])null, (JsonObject)null, this);
		} catch (RequestException e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
			if (listener != null) {
				listener.onUserAccessForAllDevicesRetrievalFailed(0, null);
			}
		}	
	}
	
	/**
	 * Call this method to get a list of access grants for all devices.
	 * */
	void getAccessGrantsForAllDevices(String requestId, DevicesManager.AccessGrantsForAllDevicesListener listener) {
		try {
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_GET_ACCESS_GRANTS_FOR_ALL_DEVICES, listener);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			// On code 200 the returned grants are sorted by username and stored in
			// AccessControlManager, replacing the previous grant list.
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_GET_ACCESS_GRANTS_FOR_ALL_DEVICES, (String[])null, (JsonObject)null, this);
		} catch (RequestException e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
			if (listener != null) {
				listener.onAccessGrantsForAllDevicesRetrievalFailed(0, null);
			}
		}
	}
	
	/**
	 * Addresses that fail Patterns.EMAIL_ADDRESS are dropped without notice. If none pass, the
	 * request still goes out with an empty "emails" array. emails must be non-null, because the
	 * loop runs before anything could catch a NullPointerException.
	 */
	void sendSharingInvitation(String requestId, List<String> emails, String note, String camAlias, DevicesManager.SharingInvitationListener listener) {
		try {
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.SHARE_INVITE, listener);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			JsonObject jsonParams = new JsonObject();
			JsonArray jsonArray = new JsonArray();
			for (String email : emails) {
				if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					jsonArray.add(email);
				}
			}
			jsonParams.add("emails", jsonArray);
			// A null note or camAlias is left out of the body rather than sent as a JSON null.
			if (note != null) {
				jsonParams.addProperty("note", note);
			}
			if (camAlias != null) {
				jsonParams.addProperty("camAlias", camAlias);
			}
			
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.SHARE_INVITE, null, jsonParams, this);
		} catch (RequestException e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
		}
	}
	
	/**
	 * No deviceId param is stored: on success the response branch reads the device id from the
	 * returned invitation body.
	 */
	void sendUserInvitation(String requestId, String deviceId, UserInvitation userInvitation, DevicesManager.UserInvitationListener listener) {
		try {
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_SEND_USER_INVITATION, listener);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			Gson gson = JsonMapper.getDefaultGson();
			JsonObject jsonObject = gson.toJsonTree(userInvitation).getAsJsonObject();
			
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_SEND_USER_INVITATION, new String[] {deviceId}, jsonObject, this);
		} catch (RequestException e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
		}
	}
	
	/**
	 * Both ids are stored because the 200 branch looks up the invitation by invitationId in the
	 * cached device's list and marks it INACTIVE.
	 */
	void deleteUserInvitation(String requestId, String deviceId, String userAccessId, DevicesManager.UserInvitationDeleteListener listener) {
		try {
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_DELETE_USER_INVITATION, listener);
			pendingRequest.putParam("deviceId", deviceId);
			pendingRequest.putParam("invitationId", userAccessId);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_DELETE_USER_INVITATION, new String[] {deviceId, userAccessId}, (JsonObject)null, this);
		} catch (RequestException e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
		}
	}
	
	/** Call this method to either grant new direct access or update existing one.<br/>
	 * If accessGrant.getId() returns null, it will grant new direct access to a specified user,<br/>
	 * otherwise it will try to update an existing direct access grant with the same id.
	 * @param requestId A unique identifier for tracking your request.
	 * @param accessGrant Set of parameters used for either granting a new access grant or updating existing one.
	 * @param listener A callback for tracking the request result.
	 */
	void grantDirectAccess(String requestId, AccessGrant accessGrant, DevicesManager.DirectAccessGrantListener listener) {
		try {
			// accessGrant must be non-null, because its fields are read inside the try, which
			// catches only RequestException.
			String[] urlParams = new String[] {accessGrant.getDeviceId()};
			ApiEndpoint endpoint = ApiEndpoint.DEVICES_GRANT_DIRECT_ACCESS;
			// Example: an id of null sends DEVICES_GRANT_DIRECT_ACCESS with one path parameter,
			// [deviceId]. An id of "g1" sends DEVICES_UPDATE_DIRECT_ACCESS with [deviceId, "g1"].
			// Both endpoints share one response case.
			if (accessGrant.getId() != null) {
				endpoint = ApiEndpoint.DEVICES_UPDATE_DIRECT_ACCESS;
				urlParams = new String[] {accessGrant.getDeviceId(), accessGrant.getId()};
			}
			
			PendingRequest pendingRequest = new PendingRequest(endpoint, listener);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			RequestSender.sendJsonRequest(requestId, endpoint, urlParams, JsonMapper.getDefaultGson().toJsonTree(accessGrant).getAsJsonObject(), this);
		} catch (RequestException e) {
			// Unlike the other methods, this one notifies the listener before it removes the
			// registry entry.
			if (listener != null)
				listener.onDirectAccessGrantFailed(0, null);
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
		}
	}
	
	/**
	 * On code 200 the "items" array becomes the access level list in AccessControlManager.
	 */
	void getMyAccessLevels(String requestId, DevicesManager.MyAccessLevelsListener listener) {
		try {
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_GET_MY_ACCESS_LEVELS, listener);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_GET_MY_ACCESS_LEVELS, (String[])null, (JsonObject)null, this);
		} catch (RequestException e) {
			if (listener != null)
				listener.onMyAccessLevelsRetrievalFailed(0, null);
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
		}
	}
	
	/**
	 * On code 200 each returned invitation is merged into its cached device by
	 * updateUserInvitation. Invitations for devices that are not cached are skipped.
	 */
	void getInvitationListForAllDevices(String requestId, DevicesManager.InvitationListForAllDevicesListener listener) {
		try {
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_GET_USER_INVITATION_FOR_ALL_DEVICES, listener);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_GET_USER_INVITATION_FOR_ALL_DEVICES, (String[])null, (JsonObject)null, this);
		} catch (RequestException e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
		}
	}
	
	/**
	 * On code 200 the response is parsed into FirmwareInfo, stored on the cached device's
	 * hardware, and used to set that device's firmware status.
	 */
	void getFirmwareInfo(String requestId, String deviceId, DevicesManager.FirmwareInfoListener listener) {
		try {
			PendingRequest pendingRequest = new PendingRequest(ApiEndpoint.DEVICES_RETRIEVE_FIRMWARE_INFO, listener);
			pendingRequest.putParam("deviceId", deviceId);
			PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);
			
			RequestSender.sendJsonRequest(requestId, ApiEndpoint.DEVICES_RETRIEVE_FIRMWARE_INFO, new String[] {deviceId}, (JsonObject)null, this);
		} catch (RequestException e) {
			PendingRequestRegistry.getInstance().removePending(requestId);
			e.printStackTrace();
		}
	}

	void activateFreeTrial(String requestId, String deviceId, DevicesManager.FreeTrialActivationListener listener) {
	}

	/**
	 * Called from the DEVICES_LIST branch on an AsyncTask worker thread. A body without "items"
	 * leaves the cache unchanged. Otherwise every parsed device goes through storeDeviceInfo,
	 * which merges it into the cache by alias.
	 */
	private void parseDeviceList(JsonObject jsonObject) {
		if (jsonObject == null || jsonObject.has("items") == false)
			return;
		
		// The per-device JSON dump is built only when logging is enabled, so the extra
		// serialization costs nothing otherwise.
		if (LogUtils.isLoggingEnabled()) {
			JsonArray devicesArray = jsonObject.getAsJsonArray("items");
			for (JsonElement deviceJson : devicesArray) {
				LogUtils.println("----- device info received through Device List API: " + JsonMapper.getDefaultGson().toJson(deviceJson));
			}
		}
		
		// Retrieve device list and update stored device info.
		DeviceListResponse devicesResponse = JsonMapper.getDefaultGson().fromJson(jsonObject, DeviceListResponse.class);
		// Gson can return null here, for example for an empty element, and that leaves the cache
		// unchanged.
		if (devicesResponse == null) {
			return;
		}
		
		// getCount() is 0 when items is null, so a JSON null items value adds no devices.
		for (int i = 0; i<devicesResponse.getCount(); i++) {
			DeviceInfo device = (DeviceInfo)devicesResponse.getDevice(i);
			storeDeviceInfo(device);
		}
	}
	
	/**
	 * Merges by alias, not by id. When a cached device has the same alias, the new data is
	 * overlaid onto it and that existing instance is stored again. Otherwise the new object itself
	 * is added.
	 */
	private void storeDeviceInfo(DeviceInfo device) {
		if (device == null)
			return;
		
		String deviceName = device.getDeviceAlias();
		
		try {
			// Check if we already have some device info for this particular device, then merge with new data.
			DeviceInfo existingDevice = (DeviceInfo)DevicesManager.getInstance().getOriginalDeviceByAlias(deviceName);
			if (existingDevice != null) {
				ObjectMerger.overlay(existingDevice, device);
				device = existingDevice;
			}
			
			if (device != null)
				DevicesManager.getInstance().addDevice(device);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The entry is removed before anything else, so a second response for the same requestId finds
	 * nothing and is ignored. A null response or a missing entry also returns without calling any
	 * listener. Only code 200 counts as success: any other code, 201 and 204 included, goes down
	 * the failure path, where the body is parsed as an ErrorResponse. The NewApi suppression
	 * covers executeOnExecutor, whose call is guarded by an SDK_INT check.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onResponseReceived(final String requestId, final JsonServerResponse jsonResponse) {
		PendingRequest pendingRequest = PendingRequestRegistry.getInstance().removePending(requestId);
		if (jsonResponse == null || pendingRequest == null || pendingRequest.getType() == null)
			return;
		
		// Read once here; every case below compares it against 200.
		int responseCode = jsonResponse.getResponseCode();
		
		// Each endpoint case casts the stored listener to the interface that the matching request
		// method registered. A mismatch would throw a ClassCastException here.
		switch (pendingRequest.getType()) {
		case DEVICES_LIST: {
			// Only the lightweight request sets apiSubType, so a missing value selects the full
			// list path.
			String apiSubType = pendingRequest.getParam("apiSubType");
			if (apiSubType != null && apiSubType.equals("lightweight")) {
				if (responseCode == 200) {
					if (pendingRequest.getListener() != null) {
						((DevicesManager.OnDevicesLightweightInfoRetrievalFinishedListener)pendingRequest.getListener()).onDevicesLightweightInfoRetrievalSucceeded(jsonResponse.getBody());
					}
				} else {
					ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
					if (pendingRequest.getListener() != null)
						((DevicesManager.OnDevicesLightweightInfoRetrievalFinishedListener)pendingRequest.getListener()).onDevicesLightweightInfoRetrievalFailed(responseCode, errorResponse);
				}
			} else {
				// The full list is parsed off the calling thread. The listener is called from
				// onPostExecute, so the cache already holds the parsed devices when
				// onDeviceListRetrievalSucceeded runs.
				if (responseCode == 200) {
					// Retrieve device list and update stored device info, do this on background thread.
					AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							parseDeviceList(jsonResponse.getBody());
							return null;
						};
						@Override
						protected void onPostExecute(Void result) {
							if (pendingRequest.getListener() != null) {
								((DevicesManager.DeviceListListener)pendingRequest.getListener()).onDeviceListRetrievalSucceeded();
							}
						};
					};
					
					// executeOnExecutor exists only from API level 11, so older platforms fall
					// back to execute(). The thread pool executor lets this task run alongside
					// other AsyncTasks.
					if (Build.VERSION.SDK_INT >= 11)
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
					else
						task.execute(new Void[] {});
					
				} else {
					ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
					if (pendingRequest.getListener() != null)
						((DevicesManager.DeviceListListener)pendingRequest.getListener()).onDeviceListRetrievalFailed(responseCode, errorResponse);
				}
			}
			break;
		}

		case DEVICES_GET_INFO:
			// Reached through refreshDeviceInfo, or through any caller that registered a
			// ResponseCallback under DEVICES_GET_INFO. The parsed device is stored in the
			// background, and onPostExecute then picks the callback by listener type.
			if (responseCode == 200) {
				// Retrieve device info and update stored device info, do this in background.
				AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						DeviceInfo device = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), DeviceInfo.class);
						storeDeviceInfo(device);
						// The device id returned here is what onPostExecute hands to the listener.
						// A body that parses to null gives no id.
						return device == null ? null : device.getDeviceId();
					};
					@Override
					protected void onPostExecute(String deviceId) {
						// A null id, meaning nothing was parsed, skips both callbacks, so neither
						// success nor failure is reported.
						if (pendingRequest.getListener() != null && deviceId != null) {
							if (pendingRequest.getListener() instanceof DevicesManager.DeviceUpdateListener) {
								((DevicesManager.DeviceUpdateListener)pendingRequest.getListener()).onDeviceUpdated(deviceId);
							}
							else if (pendingRequest.getListener() instanceof ResponseCallback) {
								((ResponseCallback)pendingRequest.getListener()).onResponseReceived(requestId, jsonResponse);
							}
						}
					};
				};
				
				if (Build.VERSION.SDK_INT >= 11)
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
				else
					task.execute(new Void[] {});
				
			} else {
				// The failure path casts straight to DeviceUpdateListener without the instanceof
				// check used on success.
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.DeviceUpdateListener)pendingRequest.getListener()).onDeviceUpdateFailed(responseCode, errorResponse);
			}
			break;

		case DEVICES_CAPABILITIES:
			// When capabilities can be stored, they are stored before the listener is told. A
			// missing deviceId param, an uncached device or a null body still ends in
			// onCapabilitiesRetrievalSucceeded.
			if (responseCode == 200) {
				String capabilityDeviceId = pendingRequest.getParam("deviceId");
				if (capabilityDeviceId != null) {
					final DeviceInfo device = (DeviceInfo)DevicesManager.getInstance().getOriginalDeviceById(capabilityDeviceId);
					// Capabilities are stored before the listener below is called.
					if (device != null && jsonResponse.getBody() != null) {
						applyCapabilities(jsonResponse, device);
					}
				}
				
				if (pendingRequest.getListener() != null)
					((DevicesManager.CapabilitiesListener)pendingRequest.getListener()).onCapabilitiesRetrievalSucceeded();
			} else {
				if (pendingRequest.getListener() != null)
					((DevicesManager.CapabilitiesListener)pendingRequest.getListener()).onCapabilitiesRetrievalFailed();
			}
			break;

		case DEVICES_GET_SETTINGS:
			String settingsDeviceId = pendingRequest.getParam("deviceId");
			// A 200 with no stored deviceId is handled as a failure, the same as a non-200 code.
			if (responseCode == 200 && settingsDeviceId != null) {
				DeviceInfo device = (DeviceInfo)DevicesManager.getInstance().getOriginalDeviceById(settingsDeviceId);
				// An uncached device or a null body makes the retrieval fail even with code 200,
				// because there is nowhere to store the settings.
				if (device != null && jsonResponse.getBody() != null) {
					// The raw response and the re-serialized object are both logged, so fields
					// that Gson dropped or renamed show up as a difference between the two.
					LogUtils.println("device settings from REST API: \n" + jsonResponse.getResponse());
					DeviceSettings deviceSettings = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), DeviceSettings.class);
					LogUtils.println("device settings in JSON from object: \n" + JsonMapper.getDefaultGson().toJson(deviceSettings));
					// The parsed settings replace the cached device's settings object, and the
					// same object is passed to the listener.
					device.setSettings(deviceSettings);
					
					if (pendingRequest.getListener() != null)
						((DevicesManager.SettingsRetrievalListener)pendingRequest.getListener()).onSettingsRetrievalSucceeded(settingsDeviceId, deviceSettings);
				} else {
					if (pendingRequest.getListener() != null)
						((DevicesManager.SettingsRetrievalListener)pendingRequest.getListener()).onSettingsRetrievalFailed();
				}
			} else {
				if (pendingRequest.getListener() != null)
					((DevicesManager.SettingsRetrievalListener)pendingRequest.getListener()).onSettingsRetrievalFailed();
			}
			break;

		// Reads cap.cam.motionService and settings.cam.motionService from the body. A missing
		// level makes getAsJsonObject return null, and the next call throws inside the try.
		case DEVICES_SERVICE_INFO: {
			String deviceId = pendingRequest.getParam("deviceId");
			if (responseCode == 200) {
				if (deviceId != null) {
					DeviceInfo device = (DeviceInfo)DevicesManager.getInstance().getOriginalDeviceById(deviceId);
					JsonObject deviceInfoJson = jsonResponse.getBody();
					if (device != null && deviceInfoJson != null) {
						LogUtils.println("device info from REST API: \n" + jsonResponse.getResponse());
						try {
							// If the device is not cached, or no deviceId was stored, parsing is
							// skipped and success is still reported with that deviceId.
							JsonObject capMotionService = deviceInfoJson.getAsJsonObject("cap").getAsJsonObject("cam").getAsJsonObject("motionService");
							JsonObject settingsMotionService = deviceInfoJson.getAsJsonObject("settings").getAsJsonObject("cam").getAsJsonObject("motionService");
							
							DeviceServiceCapabilitiesSimple motionServiceCapabilities = JsonMapper.getDefaultGson().fromJson(capMotionService, DeviceServiceCapabilitiesSimple.class);
							DeviceServiceSettings motionServiceSettings = JsonMapper.getDefaultGson().fromJson(settingsMotionService, DeviceServiceSettings.class);
							
							device.getCapabilities().getCamCapabilities().setMotionServiceCapabilities(motionServiceCapabilities);
							device.getSettings().getCamSettings().setMotionServiceSettings(motionServiceSettings);
						} catch (Exception e) {
							e.printStackTrace();
							if (pendingRequest.getListener() != null)
								((DevicesManager.ServiceInfoListener)pendingRequest.getListener()).onServiceInfoFailed(deviceId, 0, null);
							// This break leaves the whole switch, so the success callback below is
							// skipped after the failure callback.
							break;
						}
					}
				}
				
				if (pendingRequest.getListener() != null)
					((DevicesManager.ServiceInfoListener)pendingRequest.getListener()).onServiceInfoRetrievalSucceeded(deviceId);
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.ServiceInfoListener)pendingRequest.getListener()).onServiceInfoFailed(deviceId, responseCode, errorResponse);
			}
			break;
		}

		// The body here is rooted at "cam", not at "cap" as in the service info response. The
		// device is fetched with getDeviceById, not getOriginalDeviceById.
		case DEVICES_SERVICE_CAPABILITIES:
			if (responseCode == 200) {
					String capabilitiesDeviceId = pendingRequest.getParam("deviceId");
					if (capabilitiesDeviceId != null) {
						DeviceInfo device = (DeviceInfo)DevicesManager.getInstance().getDeviceById(capabilitiesDeviceId);
						JsonObject deviceCapabilitiesJson = jsonResponse.getBody();
						
						if (device != null && deviceCapabilitiesJson != null) {
							LogUtils.println("device capabilities from REST API: \n" + jsonResponse.getResponse());
							try {
								JsonObject capMotionService = deviceCapabilitiesJson.getAsJsonObject("cam").getAsJsonObject("motionService");
								DeviceServiceCapabilitiesSimple motionServiceCapabilities = JsonMapper.getDefaultGson().fromJson(capMotionService, DeviceServiceCapabilitiesSimple.class);
								device.getCapabilities().getCamCapabilities().setMotionServiceCapabilities(motionServiceCapabilities);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				
					if (pendingRequest.getListener() != null)
						((DevicesManager.ServiceCapabilitiesListener)pendingRequest.getListener()).onServiceCapabilitiesRetrievalSucceeded();
			} else {
				if (pendingRequest.getListener() != null)
					((DevicesManager.ServiceCapabilitiesListener)pendingRequest.getListener()).onServiceCapabilitiesRetrievalFailed();
			}
			break;

		// The cache is not touched here, because updateDevice already stored the new device when
		// it sent the request. apiSubType picks between the view state listener and the device
		// update listener, on success and on failure alike.
		case DEVICES_UPDATE:
			if (responseCode == 200) {
				// Device settings updated successfully!
				LogUtils.println("===== device updated!");
				String updatedDeviceId = pendingRequest.getParam("deviceId");
				// A null apiSubType, as sent by updateDevice, selects the DeviceUpdateListener
				// path.
				String apiSubTyep = pendingRequest.getParam("apiSubType");
				if (pendingRequest.getListener() != null) {
					if (apiSubTyep != null && apiSubTyep.equals("viewState"))
						((DevicesManager.ViewStateUpdateListener)pendingRequest.getListener()).onViewStateUpdateSucceeded(updatedDeviceId);
					else
						((DevicesManager.DeviceUpdateListener)pendingRequest.getListener()).onDeviceUpdated(updatedDeviceId);
				}
			}
			else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				String apiSubType = pendingRequest.getParam("apiSubType");
				if (pendingRequest.getListener() != null) {
					if (apiSubType != null && apiSubType.equals("viewState"))
						((DevicesManager.ViewStateUpdateListener)pendingRequest.getListener()).onViewStateUpdateFailed(responseCode, errorResponse);
					else
						((DevicesManager.DeviceUpdateListener)pendingRequest.getListener()).onDeviceUpdateFailed(responseCode, errorResponse);
				}
			}
			break;

		case DEVICES_FIRMWARE_UPGRADE:
			String upgradingDeviceId = pendingRequest.getParam("deviceId");
			// The upgrade counts as started, not finished: on 200 the cached device's status is
			// set to firmware update in progress.
			if (responseCode == 200) {
				// Device firmware upgrade succeeded!
				LogUtils.println("=========== firmware upgrade succeeded!");
				// If the device is not cached, the status is not set, but the listener is still
				// told of success with the stored id.
				Device upgradingDevice = DevicesManager.getInstance().getOriginalDeviceById(upgradingDeviceId);
				if (upgradingDevice != null) {
					upgradingDevice.getStatus().setFirmwareUpdateInProgress(true);
				}
				if (pendingRequest.getListener() != null)
					((DevicesManager.FirmwareUpgradeListener)pendingRequest.getListener()).onFirmwareUpgradeSucceeded(upgradingDeviceId);
			}
			else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.FirmwareUpgradeListener)pendingRequest.getListener()).onFirmwareUpgradeFailed(upgradingDeviceId, responseCode, errorResponse);
				LogUtils.println("=========== firmware upgrade Failed! responseCode = " + responseCode);
			}
			break;

		case DEVICES_DELETE_DEVICE:
			// The device is looked up before it is removed, so the listener can receive the
			// removed object. It receives null if the id was not cached.
			if (responseCode == 200) {
				// Device deleted successfully.
				String deletedDeviceId = pendingRequest.getParam("deviceId");
				Device deletedDevice = DevicesManager.getInstance().getDeviceById(deletedDeviceId);
				// Removal goes by alias, the same key storeDeviceInfo merges on.
				if (deletedDevice != null)
					DevicesManager.getInstance().removeDevice(deletedDevice.getDeviceAlias());
				
				if (pendingRequest.getListener() != null)
					((DevicesManager.DeviceDeleteListener)pendingRequest.getListener()).onDeviceDeleteSucceeded(deletedDevice);
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.DeviceDeleteListener)pendingRequest.getListener()).onDeviceDeleteFailed(responseCode, errorResponse);
			}
			break;

		case DEVICES_CAM_FRAME:
			// Only a BinaryResponse carries image bytes. Any other response object on code 200
			// gives the listener null data.
			if (responseCode == 200) {
				byte[] jpegData = null;
				if (jsonResponse instanceof BinaryResponse) {
					jpegData = ((BinaryResponse)jsonResponse).getData();
				}
				
				if (pendingRequest.getListener() != null)
					((DevicesManager.CameraFrameRetrievalListener)pendingRequest.getListener()).onCameraFrameRetrievalSucceeded(jpegData);
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.CameraFrameRetrievalListener)pendingRequest.getListener()).onCameraFrameRetrievalFailed(responseCode, errorResponse);
			}
			break;
			
		case DEVICES_GET_AUDIO_TRACK_LIST:
			if (responseCode == 200) {
				String trackListDeviceId = pendingRequest.getParam("deviceId");
				JsonObject audioTrackListJson = jsonResponse.getBody();
				// A TypeToken is needed because a plain ArrayList class would lose the AudioTrack
				// element type to erasure, and Gson would build untyped maps.
				Type audioTrackListType = new TypeToken<ArrayList<AudioTrack>>(){}.getType();
				List<AudioTrack> audioTrackList = null;
				// The listener gets success with the stored deviceId even when the body has no
				// "items" and the cache was left unchanged.
				if (audioTrackListJson != null && audioTrackListJson.get("items") != null) {
					audioTrackList = JsonMapper.getDefaultGson().fromJson(audioTrackListJson.get("items"), audioTrackListType);
					Device device = DevicesManager.getInstance().getOriginalDeviceById(trackListDeviceId);
					if (device != null) {
						((DeviceInfo)device).setAudioTrackList(audioTrackList);
					}
				}
				if (pendingRequest.getListener() != null)
					((DevicesManager.AudioTrackListListener)pendingRequest.getListener()).onAudioTrackListRetrievalSucceeded(trackListDeviceId);
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.AudioTrackListListener)pendingRequest.getListener()).onAudioTrackListRetrievalFailed(responseCode, errorResponse);
			}
			break;
			
		case DEVICES_PLAY_AUDIO_TRACK:
			if (responseCode == 200) {
				String playingDeviceId = pendingRequest.getParam("deviceId");
				if (pendingRequest.getListener() != null)
					((DevicesManager.AudioTrackStatusListener)pendingRequest.getListener()).onAudioTrackStatusChanged(playingDeviceId, AudioTrackStatus.STARTED);
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.AudioTrackStatusListener)pendingRequest.getListener()).onAudioTrackStatusChangeFailed(responseCode, errorResponse);
			}
			break;
			
		case DEVICES_GET_PRIVACY_LIST:
			// Same pattern as the audio track list, but read from the "privacyList" key. When the
			// key is present, the list replaces the cached device's privacy list.
			if (responseCode == 200) {
				String deviceId2 = pendingRequest.getParam("deviceId");
				JsonObject devicePrivacyListJson = jsonResponse.getBody();
				Type devicePrivacyListType = new TypeToken<ArrayList<DevicePrivacy>>(){}.getType();
				List<DevicePrivacy> devicePrivacyList = null;
				if (devicePrivacyListJson != null && devicePrivacyListJson.get("privacyList") != null) {
					devicePrivacyList = JsonMapper.getDefaultGson().fromJson(devicePrivacyListJson.get("privacyList"), devicePrivacyListType);
					Device device = DevicesManager.getInstance().getOriginalDeviceById(deviceId2);
					if (device != null) {
						((DeviceInfo)device).setDevicePrivacyList(devicePrivacyList);
					}
				}
				
				// Logs one line for each parsed privacy entry, showing only its privacy level.
				if (devicePrivacyList != null) {
					for (DevicePrivacy devicePrivacy : devicePrivacyList) {
						LogUtils.println("------ privacy level: " + devicePrivacy.getPrivacyLevel());
					}
				}
				
				if (pendingRequest.getListener() != null)
					((DevicesManager.PrivacyListListener)pendingRequest.getListener()).onPrivacyListRetrievalSucceeded(deviceId2);
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.PrivacyListListener)pendingRequest.getListener()).onPrivacyListRetrievalFailed(responseCode, errorResponse);
			}
			break;
			
		case DEVICES_ADD_PRIVACY:
			// The cached entry is rebuilt from the JSON saved when the request was sent, not from
			// the response body, so values the server adds in its response are not merged.
			if (responseCode == 200) {
				String deviceId3 = pendingRequest.getParam("deviceId");

				String privacyJson = pendingRequest.getParam("privacy_json_str");
				if (privacyJson != null) {
					DevicePrivacy devicePrivacy = JsonMapper.getDefaultGson().fromJson(privacyJson, DevicePrivacy.class);
					if (devicePrivacy != null) {
						Device device = DevicesManager.getInstance().getOriginalDeviceById(deviceId3);
						if (device != null)
							((DeviceInfo)device).updateDevicePrivacy(devicePrivacy);
					}
				}
				
				if (pendingRequest.getListener() != null)
					((DevicesManager.PrivacyAddListener)pendingRequest.getListener()).onPrivacyAddSucceeded(deviceId3);
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.PrivacyAddListener)pendingRequest.getListener()).onPrivacyAddFailed(responseCode, errorResponse);
			}
			break;

		case DEVICES_UPDATE_PRIVACY:
			// As with adding, the stored request JSON, not the response, is passed to
			// updateDevicePrivacy on the cached device.
			if (responseCode == 200) {
				String deviceId4 = pendingRequest.getParam("deviceId");
				
				String privacyJson = pendingRequest.getParam("privacy_json_str");
				if (privacyJson != null) {
					DevicePrivacy devicePrivacy = JsonMapper.getDefaultGson().fromJson(privacyJson, DevicePrivacy.class);
					if (devicePrivacy != null) {
						Device device = DevicesManager.getInstance().getOriginalDeviceById(deviceId4);
						if (device != null)
							((DeviceInfo)device).updateDevicePrivacy(devicePrivacy);
					}
				}

				if (pendingRequest.getListener() != null)
					((DevicesManager.PrivacyUpdateListener)pendingRequest.getListener()).onPrivacyUpdateSucceeded(deviceId4);
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.PrivacyUpdateListener)pendingRequest.getListener()).onPrivacyUpdateFailed(responseCode, errorResponse);
			}
			break;
			
		case DEVICES_DELETE_PRIVACY:
			// On success only the listener is told; the deleted entry stays in the cached privacy
			// list.
			if (responseCode == 200) {
				String deviceId5 = pendingRequest.getParam("deviceId");
				
				if (pendingRequest.getListener() != null)
					((DevicesManager.PrivacyDeleteListener)pendingRequest.getListener()).onPrivacyDeleteSucceeded(deviceId5);
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.PrivacyDeleteListener)pendingRequest.getListener()).onPrivacyDeleteFailed(responseCode, errorResponse);
			}
			break;
			
		case DEVICES_GET_USER_ACCESS_LIST:
			// Reads the "userAccessList" key. When present, the list replaces the cached device's
			// user access list, and each entry's access type is logged.
			if (responseCode == 200) {
				String deviceId2 = pendingRequest.getParam("deviceId");
				JsonObject userAccessListJson = jsonResponse.getBody();
				Type userAccessListType = new TypeToken<ArrayList<UserAccess>>(){}.getType();
				List<UserAccess> userAccessList = null;
				if (userAccessListJson != null && userAccessListJson.get("userAccessList") != null) {
					userAccessList = JsonMapper.getDefaultGson().fromJson(userAccessListJson.get("userAccessList"), userAccessListType);
					Device device = DevicesManager.getInstance().getOriginalDeviceById(deviceId2);
					if (device != null) {
						((DeviceInfo)device).setUserAccessList(userAccessList);
					}
				}
				
				if (userAccessList != null) {
					for (UserAccess userAccess : userAccessList) {
						LogUtils.println("------ user access type: " + userAccess.getAccessType());
					}
				}
				
				if (pendingRequest.getListener() != null)
					((DevicesManager.UserAccessListListener)pendingRequest.getListener()).onUserAccessListRetrievalSucceeded(deviceId2);
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.UserAccessListListener)pendingRequest.getListener()).onUserAccessListRetrievalFailed(responseCode, errorResponse);
			}
			break;
			
		case DEVICES_ADD_USER_ACCESS:
			// Merges the UserAccess rebuilt from user_access_json_str into the cached device
			// through updateUserAccess. The response body is not read.
			if (responseCode == 200) {
				String deviceId3 = pendingRequest.getParam("deviceId");

				String userAccessJson = pendingRequest.getParam("user_access_json_str");
				if (userAccessJson != null) {
					UserAccess userAccess = JsonMapper.getDefaultGson().fromJson(userAccessJson, UserAccess.class);
					if (userAccess != null) {
						Device device = DevicesManager.getInstance().getOriginalDeviceById(deviceId3);
						if (device != null)
							((DeviceInfo)device).updateUserAccess(userAccess);
					}
				}
				
				if (pendingRequest.getListener() != null)
					((DevicesManager.UserAccessAddListener)pendingRequest.getListener()).onUserAccessAddSucceeded(deviceId3);
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.UserAccessAddListener)pendingRequest.getListener()).onUserAccessAddFailed(responseCode, errorResponse);
			}
			break;

		case DEVICES_UPDATE_USER_ACCESS:
			// Same merge as adding access, using the JSON stored by updateUserAccess.
			if (responseCode == 200) {
				String deviceId4 = pendingRequest.getParam("deviceId");
				
				String userAccessJson = pendingRequest.getParam("user_access_json_str");
				if (userAccessJson != null) {
					UserAccess userAccess = JsonMapper.getDefaultGson().fromJson(userAccessJson, UserAccess.class);
					if (userAccess != null) {
						Device device = DevicesManager.getInstance().getOriginalDeviceById(deviceId4);
						if (device != null)
							((DeviceInfo)device).updateUserAccess(userAccess);
					}
				}

				if (pendingRequest.getListener() != null)
					((DevicesManager.UserAccessUpdateListener)pendingRequest.getListener()).onUserAccessUpdateSucceeded(deviceId4);
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.UserAccessUpdateListener)pendingRequest.getListener()).onUserAccessUpdateFailed(responseCode, errorResponse);
			}
			break;
			
		case DEVICES_DELETE_USER_ACCESS:
			// On success the cached access list is not changed; only the listener is told.
			if (responseCode == 200) {
				String deviceId5 = pendingRequest.getParam("deviceId");
				
				if (pendingRequest.getListener() != null)
					((DevicesManager.UserAccessDeleteListener)pendingRequest.getListener()).onUserAccessDeleteSucceeded(deviceId5);
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.UserAccessDeleteListener)pendingRequest.getListener()).onUserAccessDeleteFailed(responseCode, errorResponse);
			}
			break;

		case DEVICES_GET_USER_ACCESS_FOR_ALL_DEVICES: {
			// Groups the returned entries by device id. Example: entries for devices A, A and B
			// give the map {A: 2 entries, B: 1 entry}. Null entries are skipped.
			if (responseCode == 200) {
				JsonObject userAccessListJson = jsonResponse.getBody();
				Type userAccessListType = new TypeToken<ArrayList<UserAccess>>(){}.getType();
				List<UserAccess> userAccessList = null;
				Map<String, List<UserAccess>> deviceAccessLists = new HashMap<>();
				
				if (userAccessListJson != null && userAccessListJson.get("items") != null) {
					userAccessList = JsonMapper.getDefaultGson().fromJson(userAccessListJson.get("items"), userAccessListType);
				}
				// When "items" is missing, the list stays null and no cached device is changed,
				// but success is still reported.
				if (userAccessList != null) {
					for (UserAccess userAccess : userAccessList) {
						if (userAccess == null)
							continue;
						
						String userAcessDeviceId = userAccess.getDeviceId();
						List<UserAccess> accessListForDevice = deviceAccessLists.get(userAcessDeviceId);
						if (accessListForDevice == null) {
							accessListForDevice = new ArrayList<UserAccess>();
							deviceAccessLists.put(userAcessDeviceId, accessListForDevice);
						}
						accessListForDevice.add(userAccess);
					}
					
					// Save the access lists into the locally stored devices.
					List<String> deviceIdList = DevicesManager.getInstance().getDeviceIdList(DevicesManager.DeviceOwner.MINE, false);
					// Only the user's own devices (DeviceOwner.MINE) are written. One of them with
					// no returned entries gets null from map.get, so its cached list is cleared to
					// null. Entries for other devices are discarded.
					for(String deviceId : deviceIdList) {
						Device device = DevicesManager.getInstance().getOriginalDeviceById(deviceId);
						if (device != null) {
							((DeviceInfo)device).setUserAccessList(deviceAccessLists.get(deviceId));
						}
					}
				}
				
				if (pendingRequest.getListener() != null)
					((DevicesManager.UserAccessForAllDevicesListener)pendingRequest.getListener()).onUserAccessForAllDevicesRetrievalSucceeded();
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.UserAccessForAllDevicesListener)pendingRequest.getListener()).onUserAccessForAllDevicesRetrievalFailed(responseCode, errorResponse);
			}
			break;
		}
		
		case DEVICES_GET_ACCESS_GRANTS_FOR_ALL_DEVICES: {
			// Grants are sorted by username with String.compareTo, which compares characters by
			// code, so case matters: "Bob" comes before "alice" because 'B' is 66 and 'a' is 97.
			if (responseCode == 200) {
				JsonObject listJson = jsonResponse.getBody();
				Type listType = new TypeToken<ArrayList<AccessGrant>>(){}.getType();
				List<AccessGrant> accessGrantList = null;
				
				if (listJson != null && listJson.get("items") != null) {
					accessGrantList = JsonMapper.getDefaultGson().fromJson(listJson.get("items"), listType);
				}
				
				// A null list or a null username throws inside the sort. The exception is ignored,
				// and a non-null list is still stored in whatever order the sort left it.
				try {
					Collections.sort(accessGrantList, new Comparator<AccessGrant>() {
						@Override
						public int compare(AccessGrant a1, AccessGrant a2) {
							return a1.getUsername().compareTo(a2.getUsername());
						};
					});
				}
				catch (Exception e) {}
				
				// A null list leaves the grant list in AccessControlManager as it was, but success
				// is still reported.
				if (accessGrantList != null)
					AccessControlManager.getInstance().setAccessGrantList(accessGrantList);				
				if (pendingRequest.getListener() != null)
					((DevicesManager.AccessGrantsForAllDevicesListener)pendingRequest.getListener()).onAccessGrantsForAllDevicesRetrievalSucceeded();
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.AccessGrantsForAllDevicesListener)pendingRequest.getListener()).onAccessGrantsForAllDevicesRetrievalFailed(responseCode, errorResponse);
			}
			break;
		}
		
		case DEVICES_GET_MY_ACCESS_LEVELS: {
			// A response without "items" keeps the previously stored access levels and still
			// reports success.
			if (responseCode == 200) {
				JsonObject listJson = jsonResponse.getBody();
				Type listType = new TypeToken<ArrayList<AccessLevel>>(){}.getType();
				List<AccessLevel> accessLevels = null;
				
				if (listJson != null && listJson.get("items") != null) {
					accessLevels = JsonMapper.getDefaultGson().fromJson(listJson.get("items"), listType);
				}
				
				if (accessLevels != null) {
					AccessControlManager.getInstance().setAccessLevelList(accessLevels);
				}

				if (pendingRequest.getListener() != null)
					((DevicesManager.MyAccessLevelsListener)pendingRequest.getListener()).onMyAccessLevelsRetrievalSucceeded();
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.MyAccessLevelsListener)pendingRequest.getListener()).onMyAccessLevelsRetrievalFailed(responseCode, errorResponse);
			}
			break;
		}
		
		case DEVICES_GET_USER_INVITATION_FOR_ALL_DEVICES: {
			// Each non-null invitation whose device is cached is merged into that device through
			// updateUserInvitation. The others are skipped.
			if (responseCode == 200) {
				JsonObject devicesAAInvitationListJson = jsonResponse.getBody();
				Type devicesAAInvitationListType = new TypeToken<ArrayList<UserInvitation>>(){}.getType();
				List<UserInvitation> devicesAAInvitationList = null;
				
				if (devicesAAInvitationListJson != null && devicesAAInvitationListJson.get("items") != null) {
					devicesAAInvitationList = JsonMapper.getDefaultGson().fromJson(devicesAAInvitationListJson.get("items"), devicesAAInvitationListType);
				}
				
				if (devicesAAInvitationList != null) {
					for (UserInvitation devicesAAInvitation : devicesAAInvitationList) {
						if (devicesAAInvitation == null)
							continue;
						
						String aainvitationDeviceId = devicesAAInvitation.getDeviceId();
						Device device = DevicesManager.getInstance().getOriginalDeviceById(aainvitationDeviceId);
						
						if (device == null)
							continue;
						
						if (devicesAAInvitation.getExpirationDttm() != null)
							LogUtils.println("SFFF - devicesAAInvitation expirationDate = " + devicesAAInvitation.getExpirationDttm().toString());
						else
							LogUtils.println("SFFF - devicesAAInvitation expirationDate = null");
						LogUtils.println("SFFF - devicesAAInvitation getDeviceId = " + devicesAAInvitation.getDeviceId());
						LogUtils.println("SFFF - devicesAAInvitation getEmailAddress = " + devicesAAInvitation.getEmailAddress());
						// getStatus() is dereferenced for logging, so an invitation without a
						// status throws here and ends the whole response handling before the
						// listener is called.
						LogUtils.println("SFFF - devicesAAInvitation getStatus = " + devicesAAInvitation.getStatus().getValue());

						// Save the invitation into the locally stored device.
						((DeviceInfo)device).updateUserInvitation(devicesAAInvitation);
					}
				}
				
				if (pendingRequest.getListener() != null)
					((DevicesManager.InvitationListForAllDevicesListener)pendingRequest.getListener()).onInvitationListForAllDevicesRetrievalSucceeded();
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.InvitationListForAllDevicesListener)pendingRequest.getListener()).onInvitationListForAllDevicesRetrievalFailed(responseCode, errorResponse);
			}
			break;
		}

		case SHARE_INVITE: {
			// Invitations sent by email change no local state; only the listener is told.
			if (responseCode == 200) {
				if (pendingRequest.getListener() != null)
					((DevicesManager.SharingInvitationListener)pendingRequest.getListener()).onSharingInvitationSendSucceeded();
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.SharingInvitationListener)pendingRequest.getListener()).onSharingInvitationSendFailed(responseCode, errorResponse);
			}
			break;
		}
		
		case DEVICES_SEND_USER_INVITATION: {
			// The device id is read from the returned invitation. Any parse or lookup failure is
			// ignored, and success is still reported.
			if (responseCode == 200) {
				try {
					UserInvitation invitation = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), UserInvitation.class);
					String invitationDeviceId = invitation.getDeviceId();
					Device device = DevicesManager.getInstance().getOriginalDeviceById(invitationDeviceId);
					
					// If successful, we need to update local user invitation list.
					if (device != null)
						((DeviceInfo)device).updateUserInvitation(invitation);
				}
				catch (Exception e) {}
				if (pendingRequest.getListener() != null)
					((DevicesManager.UserInvitationListener)pendingRequest.getListener()).onUserInvitationSendSucceeded();
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.UserInvitationListener)pendingRequest.getListener()).onUserInvitationSendFailed(responseCode, errorResponse);
			}
			break;
		}

		case DEVICES_DELETE_USER_INVITATION: {
			// Finds the invitation by the stored invitationId in the cached device's list and
			// marks it INACTIVE rather than removing it. An uncached device, a null list or a null
			// id throws inside the try and is ignored.
			if (responseCode == 200) {
				String deviceId6 = pendingRequest.getParam("deviceId");
				String invitationId = pendingRequest.getParam("invitationId");
				
				try {
					// Set status to INACTIVE for the deleted invitation.
					UserInvitation invitation = null;
					Device device = DevicesManager.getInstance().getDeviceById(deviceId6);
					List<UserInvitation> invitationList = device.getUserInvitationList();
					for (UserInvitation invitationInList : invitationList) {
						if (invitationId.equals(invitationInList.getId())) {
							invitation = invitationInList;
							break;
						}
					}
					if (invitation != null)
						invitation.setStatus(UserInvitation.Status.INACTIVE);
				}
				catch (Exception e) {}
				if (pendingRequest.getListener() != null)
					((DevicesManager.UserInvitationDeleteListener)pendingRequest.getListener()).onUserInvitationDeleteSucceeded();
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.UserInvitationDeleteListener)pendingRequest.getListener()).onUserInvitationDeleteFailed(responseCode, errorResponse);
			}
			break;
		}
		
		// The grant and update endpoints share this branch. The returned grant is added to
		// AccessControlManager, or replaces the entry it matches there.
		case DEVICES_UPDATE_DIRECT_ACCESS:
		case DEVICES_GRANT_DIRECT_ACCESS: {
			if (responseCode == 200) {
				JsonObject responseJson = jsonResponse.getBody();
				AccessGrant accessGrant = JsonMapper.getDefaultGson().fromJson(responseJson, AccessGrant.class);
				AccessControlManager.getInstance().addOrReplaceAccessGrant(accessGrant);
				if (pendingRequest.getListener() != null)
					((DevicesManager.DirectAccessGrantListener)pendingRequest.getListener()).onDirectAccessGrantSucceeded();
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.DirectAccessGrantListener)pendingRequest.getListener()).onDirectAccessGrantFailed(responseCode, errorResponse);
			}
			break;
		}
		
		case DEVICES_RETRIEVE_FIRMWARE_INFO:
			String firmwareInfoDeviceId = pendingRequest.getParam("deviceId");
			// An uncached device or a null body skips parsing, and success is still reported for
			// the stored deviceId.
			if (responseCode == 200) {
				if (firmwareInfoDeviceId != null) {
					DeviceInfo device = (DeviceInfo)DevicesManager.getInstance().getDeviceById(firmwareInfoDeviceId);
					JsonObject firmwareInfoJson = jsonResponse.getBody();
					if (device != null && firmwareInfoJson != null) {
						LogUtils.println("firmware info from REST API: \n" + jsonResponse.getResponse());
						try {
							FirmwareInfo firmwareInfo = JsonMapper.getDefaultGson().fromJson(firmwareInfoJson, FirmwareInfo.class);
							device.getHardware().setFirmwareInfo(firmwareInfo);
							
							// Only whether getUpgradeAvailable() is null is tested, so any
							// non-null parsed value marks the device out of date and null marks it
							// up to date.
							if (firmwareInfo != null && firmwareInfo.getUpgradeAvailable() != null)
								device.setFirmwareStatus(Device.FirmwareStatusType.FIRMWARE_STATUS_OUT_OF_DATE);
							else
								device.setFirmwareStatus(Device.FirmwareStatusType.FIRMWARE_STATUS_UP_TO_DATE);
						} catch (Exception e) {
							e.printStackTrace();
							if (pendingRequest.getListener() != null)
								((DevicesManager.FirmwareInfoListener)pendingRequest.getListener()).onFirmwareInfoRetrievalFailed(firmwareInfoDeviceId, 0, null);
							// Leaves the switch, so the success callback is not called after a
							// parse or store failure.
							break;
						}
					}
				}
				
				if (pendingRequest.getListener() != null)
					((DevicesManager.FirmwareInfoListener)pendingRequest.getListener()).onFirmwareInfoRetrievalSucceeded(firmwareInfoDeviceId);
			} else {
				ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), ErrorResponse.class);
				if (pendingRequest.getListener() != null)
					((DevicesManager.FirmwareInfoListener)pendingRequest.getListener()).onFirmwareInfoRetrievalFailed(firmwareInfoDeviceId, responseCode, errorResponse);
			}
			break;

		// Endpoints without a case end here. Their registry entry has already been removed and no
		// listener is called.
		default:
			break;
		}
	}

	/**
	 * Replaces the device's capabilities object as a whole. The one exception: when the response
	 * has no WifiExtend capabilities, the stored ones are carried over. For example, a response
	 * holding only cam capabilities keeps the WifiExtend data the device already had. If the body
	 * parses to null, the device's capabilities become null.
	 */
	private static void applyCapabilities(JsonServerResponse jsonResponse, DeviceInfo device) {
		LogUtils.println("device capabilities from REST API: \n" + jsonResponse.getResponse());
		DeviceCapabilities capabilities = JsonMapper.getDefaultGson().fromJson(jsonResponse.getBody(), DeviceCapabilities.class);
		// Keep the stored WifiExtend capabilities when the response has none.
		if (capabilities != null && capabilities.getWifiExtendCapabilities() == null && device.getCapabilities() != null
				&& device.getCapabilities().getWifiExtendCapabilities() != null) {
			capabilities.setWifiExtendCapabilities(device.getCapabilities().getWifiExtendCapabilities());
		}
		LogUtils.println("device capabilities in JSON from object: \n" + JsonMapper.getDefaultGson().toJson(capabilities));
		device.setCapabilities(capabilities);
	}
}
