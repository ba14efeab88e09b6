/*
 * Stores a user's clock preference as the number 12 or 24, under the JSON key "clock". getClock
 * converts the number back to a UiSettingClockType and gives null when it is unset or
 * unrecognised.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UiSettingsForUser {
	@Expose @SerializedName("clock") private Integer clock;

	public UiSettingClockType getClock() {
		if (clock == null) return null;
		return UiSettingClockType.clockTypeForIntValue(clock);
	}

	/**
	 * A null clockType makes the switch throw NullPointerException. Both constants store their
	 * number before falling through to the default break.
	 */
	public void setClock(UiSettingClockType clockType) {
		switch (clockType) {
			case CLOCK_12HR:
			case CLOCK_24HR:
				this.clock = clockType.getIntValue();
			default:
				break;
		}
	}
	
	/**
	 * Values other than 12 and 24 are ignored, leaving the previous setting; for example, 25
	 * changes nothing. A null argument throws NullPointerException when it is unboxed.
	 */
	public void setClock(Integer clockValue) {
		if (UiSettingClockType.clockTypeForIntValue(clockValue) != null) {
			this.clock = clockValue;
		}
	}
}
