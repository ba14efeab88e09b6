/*
 * Holds a face identity's push notification flag from JSON; an absent flag reads as disabled.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FaceIdentityNotification {
	/**
	 * Notification settings for a face identity.
	 */
	
	@Expose
	@SerializedName("push")
	private Boolean push;

	public boolean isPushEnabled() {
		if (this.push == null) return false;
		return this.push;
	}
	
	public void setPushEnabled(boolean enableFlag) {
		// Assigns only when unset or different, and either way the stored flag equals enableFlag
		// afterward.
		if (this.push == null || this.push != enableFlag) {
			this.push = enableFlag;
		}
	}
}
