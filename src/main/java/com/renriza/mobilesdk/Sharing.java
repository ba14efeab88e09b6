/*
 * Holds a device's sharing state: the ids of users it is shared with and a hidden flag. The share
 * list has no @Expose, so a Gson instance that requires @Expose ignores it. clone gives the copy
 * its own list, so changing the share list of one copy does not affect the other.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Sharing implements Cloneable {
	/**
	 * The user ids this device is shared with.
	 */
	@SerializedName("sharedWith") private List<String> shareList;
	
	@Expose @SerializedName("hidden") private Boolean hidden;
	
	@Override
	protected Sharing clone() {
		Sharing copy = null;
		try {
			copy = (Sharing)super.clone();
			if (this.shareList != null) {
				copy.shareList = new ArrayList<String>();
				copy.shareList.addAll(this.shareList);
			}
		} catch (CloneNotSupportedException ex) {
			ex.printStackTrace();
			return null;
		}
		return copy;
	}
	
	public List<String> getShareList() {
		return shareList;
	}
	
	/**
	 * The list is created on first add, and an id already present is not added again.
	 */
	public void addToShareList(String userId) {
		LogUtils.println("addToShareList -----");
		if (shareList == null) {
			shareList = new ArrayList<String>();
		}
		if (!shareList.contains(userId)) {
			shareList.add(userId);
		}
	}
	
	public void removeFromShareList(String userId) {
		if (shareList == null) return;
		// List.remove drops only the first match, so it loops until none is left and all
		// duplicates go.
		while (shareList.remove(userId)) {}
	}
	
	public boolean isSharedWith(String userId) {
		if (shareList == null) return false;
		return shareList.contains(userId);
	}
	
	public Boolean isHidden() {
		return hidden;
	}
	
	public void setHidden(Boolean newVal) {
		hidden = newVal;
	}
	
	/**
	 * Sets hidden to true when the tested bit is set in flags and to false otherwise, so the field
	 * is never null afterwards. For example, flags 0 gives false.
	 */
	void updateHiddenFromFlags(int flags) {
		if ((flags & 0x0040000) != 0) {
			hidden = true;
		} else {
			hidden = false;
		}
	}
}
