package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Storage part of a service's capabilities. Filled by Gson from server JSON.
 */
public class StorageCapabilities {
    @Expose
    @SerializedName("days")
    private Integer storageDays;

    @Expose
    @SerializedName("svcEnd")
    private Date serviceEndTime;

    @Expose
    @SerializedName("invoiceType")
    private String invoiceType;

    public StorageCapabilities() {
    }

    /**
     * @return int with storage days, 0 if none are set.
     */
    public int getStorageDays() {
        return storageDays != null ? storageDays : 0;
    }

    /**
     * @return Date when storage service ends, may be null.
     */
    public Date getServiceEndTime() {
        return serviceEndTime;
    }

    /**
     * @return The invoice type, may be null.
     */
    public String getInvoiceType() {
        return invoiceType;
    }
}
