/*
 * Holds a face identity's push setting, keeping null for a value absent from JSON while reading it
 * as a plain boolean.
 */
package com.elmevel.tendsecure.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.renriza.mobilesdk.FaceIdentityNotification;

public class FaceIdentityNotificationModel {

    @SerializedName("push")
    @Expose
    private Boolean push;

    /**
     * A missing push value reads as false.
     */
    public boolean isPushEnabled() {
        if (this.push == null) {
            return false;
        } else {
            return this.push;
        }
    }

    public void setPushEnabled(boolean push) {
        // Writes only when unset or different; either way push ends equal to the argument.
        if (this.push == null || this.push != push) {
            this.push = push;
        }
    }

    /**
     * Null input gives null; otherwise a new model with push copied from the SDK object.
     */
    public static FaceIdentityNotificationModel cloneByFaceIndentityNotification(FaceIdentityNotification faceIdentityNotification) {
        if (faceIdentityNotification == null) {
            return null;
        } else {
            FaceIdentityNotificationModel faceIdentityNotificationModel = new FaceIdentityNotificationModel();
            faceIdentityNotificationModel.setPushEnabled(faceIdentityNotification.isPushEnabled());
            return faceIdentityNotificationModel;
        }
    }
}
