/*
 * Lists the three playback states a track can be in.
 */
package com.renriza.mobilesdk;

public enum AudioTrackStatus{ 
	STARTED,  		
	PAUSED,
	STOPPED
	}
