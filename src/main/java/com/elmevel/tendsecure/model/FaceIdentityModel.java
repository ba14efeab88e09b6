/*
 * Holds one face identity as JSON-mapped fields plus a viewType that has no Gson annotations.
 * cloneByFaceIndentity builds one from the SDK's FaceIdentity, converting its notification through
 * FaceIdentityNotificationModel and giving the copy its own image id list. A Gson instance that
 * requires @Expose leaves viewType untouched; the clone sets it to 0.
 */
package com.elmevel.tendsecure.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.renriza.mobilesdk.FaceIdentity;

import java.util.ArrayList;
import java.util.List;

public class FaceIdentityModel {

    @SerializedName("label")
    @Expose
    private String label;

    @SerializedName("primaryImageId")
    @Expose
    private String primaryImageId;

    @SerializedName("imageIds")
    @Expose
    private List<String> imageIds;

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("notification")
    @Expose
    private FaceIdentityNotificationModel notification;

    private int viewType;

    /**
     * The only constructor, so every instance built in code starts with a chosen viewType.
     */
    public FaceIdentityModel(int type) {
        viewType = type;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int type) {
        viewType = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPrimaryImageId() {
        return primaryImageId;
    }

    public void setPrimaryImageId(String primaryImageId) {
        this.primaryImageId = primaryImageId;
    }

    public List<String> getImageIds() {
        return imageIds;
    }

    public void setImageIds(List<String> imageIds) {
        this.imageIds = imageIds;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public FaceIdentityNotificationModel getNotification() {
        return notification;
    }

    public void setNotification(FaceIdentityNotificationModel notification) {
        this.notification = notification;
    }

    /**
     * Returns null for null input; otherwise copies id, label and primary image id, and the
     * notification becomes null when the source has none.
     */
    public static FaceIdentityModel cloneByFaceIndentity(FaceIdentity faceIdentity) {
        if (faceIdentity == null) {
            return null;
        } else {
            FaceIdentityModel faceIdentityModel = new FaceIdentityModel(0);
            faceIdentityModel.setId(faceIdentity.getId());
            faceIdentityModel.setLabel(faceIdentity.getLabel());
            faceIdentityModel.setPrimaryImageId(faceIdentity.getPrimaryImageId());
            faceIdentityModel.setNotification(FaceIdentityNotificationModel.cloneByFaceIndentityNotification(faceIdentity.getNotification()));
            // Requires the SDK to return an ArrayList, or the cast throws ClassCastException; the
            // shallow clone gives a separate list of the same Strings, and a null source list
            // becomes an empty list.
            faceIdentityModel.setImageIds(faceIdentity.getImageIds() != null ? (List) ((ArrayList) faceIdentity.getImageIds()).clone() : new ArrayList());
            return faceIdentityModel;
        }
    }
}
