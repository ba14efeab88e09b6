package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Either field is null when the response omits it. getUpgradeAvailable returns null when there is
 * no upgradeAvailable object.
 */
public class FirmwareInfo {
	/**
	 * A representation of firmware info consisting of a firmware versions and an upgrade available
	 * object
	 */

	@Expose
	@SerializedName("currentVersion")
	private String currentVersion;

    @Expose
    @SerializedName("upgradeAvailable")
    private FirmwareUpgradeAvailable upgradeAvailable;
	
    /**
     * Returns the current firmware version
     */
	public String getCurrentVersion() {
    	return this.currentVersion;
    }

	/**
	 * The setters are package-private, so only code in this package can change these values.
	 */
	void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}
	
    /**
     * Returns the available firmware upgrade, if any.
     */
	public FirmwareUpgradeAvailable getUpgradeAvailable() {
    	return this.upgradeAvailable;
    }
	
	void setUpgradeAvailable(FirmwareUpgradeAvailable upgradeAvailable) {
		this.upgradeAvailable = upgradeAvailable;
	}
}
