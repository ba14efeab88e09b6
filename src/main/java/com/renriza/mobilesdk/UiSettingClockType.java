/*
 * Links the 12-hour and 24-hour clock formats to the numbers 12 and 24. clockTypeForIntValue
 * returns null for any other number, for example 25.
 */
package com.renriza.mobilesdk;

public enum UiSettingClockType {
	CLOCK_12HR(12),
	CLOCK_24HR(24);
	
	private final int intValue;
	
	private UiSettingClockType(int value) {
		this.intValue = value;
	}
	
	public static UiSettingClockType clockTypeForIntValue(int value) {
		switch (value) {
			case 12:
				return CLOCK_12HR;
			case 24:
				return CLOCK_24HR;
			default:
				break;
		}
		return null;
	}
	
	public int getIntValue() {
		return intValue;
	}
}
