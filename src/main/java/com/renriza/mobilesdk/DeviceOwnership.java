package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Information about ownership and sharing for the device.
 */
public class DeviceOwnership {
    /**
     * All fields come from JSON and stay null when the JSON omits them.
     */
    @Expose
    @SerializedName("ownerId")
    private String ownerId;

    @Expose
    @SerializedName("ownerDisplayName")
    private String ownerDisplayName;

    @Expose
    @SerializedName("ownerUsername")
    private String ownerUsername;

    /**
     * Integer so an omitted count stays null instead of reading as zero.
     */
    @Expose
    @SerializedName("shareCount")
    private Integer shareCount;

    @Expose
    @SerializedName("groupId")
    private String groupId;

    @Expose
    @SerializedName("groupName")
    private String groupName;

    /**
     * The account ID of the owner.
     */
    public String getOwnerId() {
        return ownerId;
    }

    /**
     * A human-readable display name for the owner.
     */
    public String getOwnerDisplayName() {
        return ownerDisplayName;
    }

    /**
     * The username of the owner.
     */
    public String getOwnerUsername() {
        return ownerUsername;
    }

    public Integer getShareCount() {
        return shareCount;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * The owner username is the only field with a setter here; protected limits it to this package
     * and subclasses.
     */
    protected void setOwnerUsername(String ownerUsername) {
        this.ownerUsername = ownerUsername;
    }
}
