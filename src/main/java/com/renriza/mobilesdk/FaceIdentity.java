package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Fields mirror the JSON keys. Any key missing from a response stays null, including imageIds and
 * notification.
 */
public class FaceIdentity {
	/**
	 * A representation of a face identity, which is usually a person known to the system
	 */
	
	@Expose
	@SerializedName("id")
	private String faceIdentityId;

	@Expose
	@SerializedName("label")
	private String label;
	
	@Expose
	@SerializedName("primaryImageId")
	private String primaryImageId;
	
	@Expose
	@SerializedName("notification")
	private FaceIdentityNotification notification;
	
	@Expose
	@SerializedName("imageIds")
	private List<String> imageIds;

	public FaceIdentity() {
		
	}
	
	/**
	 * Sets only the ID, leaving label, images and notification null.
	 */
	public FaceIdentity(String faceIdentityId) {
		this.faceIdentityId = faceIdentityId;
	}
	
	public String getId() {
		return this.faceIdentityId;
	}
	
	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getPrimaryImageId() {
		return this.primaryImageId;
	}
	
	public void setPrimaryImageId(String primaryImageId) {
		this.primaryImageId = primaryImageId;
	}
	
	public FaceIdentityNotification getNotification() {
		return this.notification;
	}
	
	public void setNotification(FaceIdentityNotification notification) {
		this.notification = notification;
	}
	
	/**
	 * Returns the list of imageIds, which can be used to display or manipulate images
	 * associated with this faceIdentity. They can be retrieved, stored, and deleted.
	 */
	public List<String> getImageIds() {
		// Returns the stored list itself, not a copy, so changes made by the caller alter this
		// identity.
		return this.imageIds;
	}
}
