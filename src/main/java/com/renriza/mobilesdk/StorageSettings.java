/*
 * Stores whether a device's storage is encrypted, read from the JSON key "encryption". clone is a
 * plain field copy, which is enough because Boolean values are immutable.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StorageSettings implements Cloneable {
	@Expose @SerializedName("encryption") private Boolean encrypted;
	
	@Override
	protected StorageSettings clone() {
		StorageSettings copy = null;
		try {
			copy = (StorageSettings)super.clone();
		} catch (CloneNotSupportedException ex) {
			ex.printStackTrace();
			return null;
		}
		return copy;
	}
	
	/**
	 * Returns false when the field is unset, so the result is never null despite the Boolean
	 * return type.
	 */
	public Boolean isEncrypted() {
		if (encrypted == null) return false;
		return encrypted;
	}
	
	public void setEncryption(boolean val) {
		encrypted = val;
	}
}
