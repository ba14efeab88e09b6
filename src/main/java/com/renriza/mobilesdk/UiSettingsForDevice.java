/*
 * Groups a device's UI settings for highlights, talkback and firmware under the JSON keys
 * "highlight", "talkback" and "fw". Each getter returns null when its part was absent from the
 * JSON. Each setter stores the given object itself, so later changes to it show through this
 * holder.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UiSettingsForDevice {
	@Expose @SerializedName("highlight") private HighlightUiSettings highlightUiSettings;
	@Expose @SerializedName("talkback") private TalkbackUiSettings talkbackUiSettings;
	@Expose @SerializedName("fw") private FirmwareUiSettings firmwareUiSettings;

	public HighlightUiSettings getHighlightUiSettings() {
		return highlightUiSettings;
	}

	public void setHighlightUiSettings(HighlightUiSettings highlightUiSettings) {
		this.highlightUiSettings = highlightUiSettings;
	}

	public TalkbackUiSettings getTalkbackUiSettings() {
		return talkbackUiSettings;
	}

	public void setTalkbackUiSettings(TalkbackUiSettings talkbackUiSettings) {
		this.talkbackUiSettings = talkbackUiSettings;
	}

	public FirmwareUiSettings getFirmwareUiSettings() {
		return firmwareUiSettings;
	}

	public void setFirmwareUiSettings(FirmwareUiSettings firmwareUiSettings) {
		this.firmwareUiSettings = firmwareUiSettings;
	}
}
