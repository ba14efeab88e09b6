/*
 * Gson model of a purchasable product: a nested "product" object with id, type and billing type,
 * plus a selection flag, a cost difference and related device ids. The id, type and billing
 * getters read through the nested object, so they throw a NullPointerException if the JSON had no
 * "product". The boxed Boolean and Double may be null when their keys are absent.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Product {

    @SerializedName("product")
    @Expose
    private ProductDetails details;

    @SerializedName("alreadySelected")
    @Expose
    private Boolean alreadySelected;

    @SerializedName("costDifference")
    @Expose
    private Double costDifference;

    @SerializedName("deviceIds")
    @Expose
    private List<String> deviceIds;

    public String getId() {
        return this.details.id;
    }
    
    public String getProductType() {
        return this.details.productType;
    }

    public ServicesManager.BillingType getBillingType() {
        return this.details.billingType;
    }
    
    public Double getCostDifference() {
        return costDifference;
    }

    public Boolean isAlreadySelected() {
        return alreadySelected;
    }

    public List<String> getDeviceIds() {
        return deviceIds;
    }

    /**
     * The outer class reads these private fields directly, which the language allows for nested
     * classes.
     */
    class ProductDetails {
        @SerializedName("id")
        @Expose
        private String id;

        @SerializedName("productType")
        @Expose
        private String productType;

        @SerializedName("billingType")
        @Expose
        private ServicesManager.BillingType billingType;
    }
}
