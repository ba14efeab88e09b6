/*
 * Keeps the full service status of one device, read from a JSON object. The object's "deviceId"
 * string is stored first. Its "current" object holds per-service entries under "HIGHLIGHT_VIDEO"
 * and "CAM_FD_CLOUD_FR", which Gson turns into status objects; an absent entry gives null.
 */
package com.renriza.mobilesdk;

import com.google.gson.JsonObject;

public class ServiceStatusFull {
	private String deviceId;
	private HighlightServiceStatus highlightServiceStatus;
	private FdfrServiceStatus fdfrServiceStatus;
	
	void updateFromJson(JsonObject jobj) {
		if (jobj == null) return;
		// A missing "deviceId" makes get return null, and the resulting exception is caught and
		// printed, leaving all fields as they were. A failure after deviceId is set leaves a
		// partial update.
		try {
			deviceId = jobj.get("deviceId").getAsString();
			JsonObject otherServices = jobj.getAsJsonObject("current");
			if (otherServices != null) {
				highlightServiceStatus = JsonMapper.getDefaultGson().fromJson(otherServices.get("HIGHLIGHT_VIDEO"), HighlightServiceStatus.class);
				fdfrServiceStatus = JsonMapper.getDefaultGson().fromJson(otherServices.get("CAM_FD_CLOUD_FR"), FdfrServiceStatus.class);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String getDeviceId() {
		return deviceId;
	}

	public HighlightServiceStatus getHighlightServiceStatus() {
		return highlightServiceStatus;
	}

	public FdfrServiceStatus getFdfrServiceStatus() {
		return fdfrServiceStatus;
	}
}
