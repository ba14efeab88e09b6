/*
 * Describes a request for an activity highlight: a device, detections to require or exclude,
 * background music, and integer duration and speedup settings, all mapped to JSON by Gson through
 * @SerializedName. Detection maps JSON strings to constants, and fromValue does the same lookup
 * for plain strings. Values are filled in through setters after the no-arg constructor.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Highlight {
	/**
	 * A request for generating activity highlights
	 */
	
        public enum Detection {
		@Expose @SerializedName("catCount")
		CAT_COUNT("catCount"),
		@Expose @SerializedName("dogCount")
		DOG_COUNT("dogCount"),
		@Expose @SerializedName("peopleCount")
		PEOPLE_COUNT("peopleCount");
		
		private String value;
		private Detection(String value) {
			this.value = value;
		}

		/**
		 * Scans constants in declaration order and returns the first whose value equals the
		 * argument exactly and case-sensitively; unknown text or null gives null, so "dogCount"
		 * yields DOG_COUNT while "DogCount" yields null.
		 */
		public static Detection fromValue(String value) {
			for (Detection detection: values()) {
				if (detection.value.equals(value)) {
					return detection;
				}
			}
			return null;
		}
	};
	
	@Expose
	@SerializedName("deviceId")
	private String deviceId;
	
	@Expose
	@SerializedName("requiredDetections")
	private Detection[] requiredDetections;
	
	@Expose
	@SerializedName("excludedDetections")
	private Detection[] excludedDetections;
	
	@Expose
	@SerializedName("bgMusic")
	private String bgMusic;
	
	/**
	 * The JSON key is spelled targetDuraitonSec, as are this field's getter and setter, so
	 * renaming any of them changes the JSON key or the public methods. This int and the three
	 * below default to 0 when never set, and Gson writes primitives out even then.
	 */
	@Expose
	@SerializedName("targetDuraitonSec")
	private int targetDurationSec;
	
	@Expose
	@SerializedName("sourceDurationHours")
	private int sourceDurationHours;
	
	@Expose
	@SerializedName("baselineSpeedup")
	private int baselineSpeedup;
	
	@Expose
	@SerializedName("secondarySpeedup")
	private int secondarySpeedup;
	
	public Highlight() {}
	
	public String getDeviceId() {
		return this.deviceId;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public Detection[] getRequiredDtections() {
		return this.requiredDetections;
	}
	
	public void setRequiredDtections(Detection[] detections) {
		this.requiredDetections = detections;
	}
	
	public Detection[] getExcludedDetections() {
		return this.excludedDetections;
	}
	
	public void setExcludedDetections(Detection[] detections) {
		this.excludedDetections = detections;
	}
	
	public String getBgMusic() {
		return this.bgMusic;
	}
	
	public void setBgMusic(String bgMusic) {
		this.bgMusic = bgMusic;
	}
	
	public int getTargetDuraitonSec() {
		return this.targetDurationSec;
	}
	
	public void setTargetDuraitonSec(int targetDuraitonSec) {
		this.targetDurationSec = targetDuraitonSec;
	}
	
	public int getSourceDurationHours() {
		return this.sourceDurationHours;
	}
	
	public void setSourceDurationHours(int sourceDurationHours) {
		this.sourceDurationHours = sourceDurationHours;
	}
	
	public int getBaselineSpeedup() {
		return this.baselineSpeedup;
	}
	
	public void setBaselineSpeedup(int baselineSpeedup) {
		this.baselineSpeedup = baselineSpeedup;
	}
	
	public int getSecondarySpeedup() {
		return this.secondarySpeedup;
	}
	
	public void setSecondarySpeedup(int secondarySpeedup) {
		this.secondarySpeedup = secondarySpeedup;
	}
}
