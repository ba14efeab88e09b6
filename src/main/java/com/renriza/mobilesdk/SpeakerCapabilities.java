/*
 * Describes what a device speaker can do, as read from JSON. The boolean and int getters turn a
 * missing field into false or 0, so callers cannot tell an unsupported feature from a missing one.
 * volAdjustCapable is the exception and needs both volume bounds to be present. The track list is
 * returned as stored and may be null.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SpeakerCapabilities {
	@Expose @SerializedName("talkback") private Boolean talkback;
	@Expose @SerializedName("fullDuplex") private Boolean fullDuplex;
	@Expose @SerializedName("volMin") private Integer volMin;
	@Expose @SerializedName("volMax") private Integer volMax;
	@Expose @SerializedName("playback") private Boolean playback;
	@Expose @SerializedName("playbackRepeat") private Boolean playbackRepeat;
	@Expose @SerializedName("playbackTrackList") private List<AudioTrack> playbackTrackList;
	@Expose @SerializedName("playbackSleepTimer") private Boolean playbackSleepTimer;
	
	public boolean isTalkbackSupported() {
		if (talkback == null) return false;
		return talkback;
	}
	
	/**
	 * Package-private setters let SDK code fill in talkback support and the volume bounds without
	 * JSON.
	 */
	void setTalkbackSupported(boolean val) {
		talkback = val;
	}
	
	public boolean isFullDuplex() {
		if (fullDuplex == null) return false;
		return fullDuplex;
	}
	
	public int getVolumeMin() {
		if (volMin == null) return 0;
		return volMin;
	}
	
	void setVolumeMin(int val) {
		volMin = val;
	}
	
	public int getVolumeMax() {
		if (volMax == null) return 0;
		return volMax;
	}
	
	void setVolumeMax(int val) {
		volMax = val;
	}
	
	public boolean isPlaybackSupported() {
		if (playback == null) return false;
		return playback;
	}
	
	/**
	 * 
	 * @return true if volume adjustment is supported; false otherwise
	 */
	public boolean volAdjustCapable() {
		// Reads the raw fields, not the getters, so volMin and volMax must both be set to give true. Example:
		// min 0, max 10 gives true; min 5, max 5 gives false.
		return volMin != null && volMax != null && volMin >= 0 && volMax > volMin;
	}
	
	public boolean isPlaybackRepeatSupported() {
		if (playbackRepeat == null) return false;
		return playbackRepeat;
	}
	
	/**
	 * Returns the stored list itself, which is null when the JSON had no track list.
	 */
	public List<AudioTrack> getPlaybackTrackList() {
		return playbackTrackList;
	}

	public boolean isPlaybackSleepTimerSupported() {
		if (playbackSleepTimer == null) return false;
		return playbackSleepTimer;
	}
}
