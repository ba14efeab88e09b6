/*
 * Maps the one-letter status codes "A", "I" and "S" to constants. The constructor stores any other
 * code as "__UNKNOWN". UNKNOWN has no @SerializedName, so Gson writes it under its constant name.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.SerializedName;

public enum Status {
	@SerializedName("A") ACTIVE("A"),
	@SerializedName("I") INACTIVE("I"),
	@SerializedName("S") SINGLE_RUN("S"),
	UNKNOWN("__UNKNOWN");
	
	private String value;
	
	private Status(String statusChar) {
		if ("A".equals(statusChar) 
				|| "I".equals(statusChar) 
				|| "S".equals(statusChar)) {
			this.value = statusChar;
		} else {
			this.value = "__UNKNOWN";
		}
	}
	
	public String getValue() {
		return this.value;
	}
}
