/*
 * Gson model of a preview: a numeric value, a type and an active/inactive state, with the enums
 * written to JSON as short strings through @SerializedName. The setters assign only when the new
 * value differs. The clone is a shallow copy, and its fields are a boxed Float and enum constants.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@RuntimeMarkerAnnotation
public class PreviewMode implements Cloneable{

    @SerializedName("previewValue")
    @Expose
    private Float previewValue;

    @SerializedName("previewType")
    @Expose
    private PreviewType previewType; // activity intensity check (intensity) or motion sensitivity check (motionSensitivity)

    @SerializedName("previewState")
    @Expose
    private PreviewState previewState; // inactive or active

    @Override
    public PreviewMode clone() {
        try {
            return (PreviewMode) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }

    public PreviewState getPreviewState() {
        return previewState;
    }

    public void setPreviewState(PreviewState previewState) {

        if(this.previewState != previewState) {
            this.previewState = previewState;
        }
    }

    public PreviewType getPreviewType() {
        return previewType;
    }

    public void setPreviewType(PreviewType previewType) {

        if(this.previewType != previewType) {
            this.previewType = previewType;
        }
    }

    /**
     * An unset value reads as 0.0f, so callers cannot tell it apart from an explicit zero.
     */
    public float getPreviewValue() {
        if(this.previewValue == null) {
            return 0.0f;
        } else {
            return this.previewValue.floatValue();
        }
    }

    public void setPreviewValue(float value) {

        // careful: shaky with floats
        if((this.previewValue == null) || (this.previewValue.floatValue() != value)) {
            this.previewValue = value;
        }
    }

    /**
     * Each state uses the same short code, "A" or "I", in JSON and from getValue.
     */
    public enum PreviewState {
        @SerializedName("A")
        ACTIVE("A"),
        @SerializedName("I")
        INACTIVE("I");

        private String value;

        PreviewState(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum PreviewType {
        @SerializedName("intensity")
        INTENSITY("intensity"),
        @SerializedName("motionSensitivity")
        MOTIONSENSITIVITY("motionSensitivity");

        private String value;

        PreviewType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
