/*
 * Holds a speaker's playback state and volume in fields that map to JSON keys. Setters assign only
 * when the value differs, except setPlaybackSleepTimer, which always assigns. clone copies the
 * sleep timer as well, so the copy's timer can change without touching the original.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SpeakerSettings implements Cloneable {
	/**
	 * The constants read from and write to JSON as "play", "pause" and "stop", and getValue
	 * returns the same strings.
	 */
	public enum PlaybackStatus {
		/**
		 * Playback is currently playing.
		 */
		@SerializedName("play") PLAY("play"),
		
		/**
		 * Playback is currently paused.
		 */
		@SerializedName("pause") PAUSE("pause"),
		
		/**
		 * Playback is currently stopped.
		 */
		@SerializedName("stop") STOP("stop");
		
		private final String value;
		
		private PlaybackStatus(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return this.value;
		}
	}
	@Expose @SerializedName("vol") private Integer volume;
	@Expose @SerializedName("playbackTrack") private String playbackTrack;
	@Expose @SerializedName("playbackStatus") private PlaybackStatus playbackStatus;
	@Expose @SerializedName("playbackPositionSec") private Integer playbackPositionSec;
	@Expose @SerializedName("playbackRepeat") private Boolean playbackRepeat;
	@Expose @SerializedName("playbackSleepTimer") private Scheduler playbackSleepTimer;
	
	/**
	 * If modified, this flag will be set to true.
	 */
	private boolean modified = false;
	
	/**
	 * markModified is the only code here that sets the modified flag. The setters leave it alone,
	 * and nothing here resets it.
	 */
	void markModified() {
		modified = true;
	}

	/**
	 * When no timer is set, this returns a new Scheduler that is not stored, so changes to it are
	 * lost unless it is passed to setPlaybackSleepTimer.
	 */
	public Scheduler getPlaybackSleepTimer() {
		if (playbackSleepTimer == null) {
			return new Scheduler();
		}
		return playbackSleepTimer;
	}
	
	public void setPlaybackSleepTimer(Scheduler playbackSleepTimer) {
		this.playbackSleepTimer = playbackSleepTimer;
	}

	public boolean isPlaybackRepeatEnabled() {
		if (playbackRepeat == null) return false;
		return playbackRepeat;
	}

	public void setPlaybackRepeat(boolean val) {
		if (playbackRepeat == null || playbackRepeat != val) {
			this.playbackRepeat = val;
		}
	}

	@Override
	protected SpeakerSettings clone() {
		SpeakerSettings copy = null;
		try {
			copy = (SpeakerSettings)super.clone();
			if (this.playbackSleepTimer != null) {
				copy.playbackSleepTimer = this.playbackSleepTimer.clone();
			}
		} catch (CloneNotSupportedException ex) {
			ex.printStackTrace();
			return null;
		}
		return copy;
	}
	
	public Integer getVolume() {
		return volume;
	}
	
	public void setVolume(int val) {
		if (volume == null || volume != val) {
			volume = val;
		}
	}
	
	public String getPlaybackTrack() {
		return playbackTrack;
	}
	
	/**
	 * A null name is ignored, so this setter cannot clear a track that has been set.
	 */
	public void setPlaybackTrack(String name) {
		if (name != null && !name.equals(playbackTrack)) {
			this.playbackTrack = name;
		}
	}
	
	public PlaybackStatus getPlaybackStatus() {
		return playbackStatus;
	}
	
	/**
	 * Null is accepted and clears the status.
	 */
	public void setPlaybackStatus(PlaybackStatus status) {
		if (playbackStatus != status) {
			playbackStatus = status;
		}
	}

	public Integer getPlaybackPositionSec() {
		return playbackPositionSec;
	}
	
	public void setPlaybackPositionSec(int val) {
		if (playbackPositionSec == null || playbackPositionSec != val) {
			playbackPositionSec = val;
		}
	}
}
