/*
 * Holds the highlight music choice and the required and excluded detection lists as plain strings
 * under the JSON keys music, reqDetect and excDetect; each stays null until set or read.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HighlightUiSettings {
	@Expose
	@SerializedName("music")
	private String music;
	
	@Expose
	@SerializedName("reqDetect")
	private List<String> requiredDetectionList;
	
	@Expose
	@SerializedName("excDetect")
	private List<String> excludedDetectionList;
	
	public HighlightUiSettings() {}
	
	public String getMusic() {
		return this.music;
	}
	
	public void setMusic(String music) {
		this.music = music;
	}
	
	/**
	 * Returns the stored list itself, so changes the caller makes show up in this object.
	 */
	public List<String> getRequiredDetectionList() {
		return this.requiredDetectionList;
	}
	
	public void setRequiredDetectionList(List<String> requiredDetectionList) {
		this.requiredDetectionList = requiredDetectionList;
	}

	public List<String> getExcludedDetectionList() {
		return this.excludedDetectionList;
	}
	
	public void setExcludedDetectionList(List<String> excludedDetectionList) {
		this.excludedDetectionList = excludedDetectionList;
	}
}
