/*
 * Holds one notification-settings row in memory: ids, a headline, enabled and checked flags, a
 * bitmap and an integer view type. Only the model id is fixed at construction; every other field
 * is read and written through a getter and setter pair.
 */
package com.elmevel.tendsecure.model;

import android.graphics.Bitmap;

public class NotificationSettingsModel {

    /**
     * Has no setter, so it stays null when the no-argument constructor is used.
     */
    private String modelId;
    private String identityId;
    private String primaryImageId;
    private String headline;
    /**
     * Both flags start false until a setter changes them.
     */
    private boolean isEnabled;
    private boolean isChecked;
    /**
     * Holds the decoded image itself, so the bitmap stays in memory for as long as the model is
     * referenced.
     */
    private Bitmap bitmap;
    private int viewType;


    public NotificationSettingsModel() { }

    public NotificationSettingsModel(String modelId) {
        this.modelId = modelId;
    }

    public String getModelId() {
        return modelId;
    }

    public String getIdentityId() {
        return identityId;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    public String getPrimaryImageId() {
        return primaryImageId;
    }

    public void setPrimaryImageId(String primaryImageId) {
        this.primaryImageId = primaryImageId;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
