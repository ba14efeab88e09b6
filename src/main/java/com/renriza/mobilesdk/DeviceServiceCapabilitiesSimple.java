package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Storage getters prefer the nested storage object whenever it is non-null, and fall back to the
 * flat storageDays, storageSvcEnd and storageInvoiceType fields only when it is null.
 */
public class DeviceServiceCapabilitiesSimple {
    @Expose
    @SerializedName("eventType")
    private String eventType;

    @Expose
    @SerializedName("storageDays")
    private Integer storageDays;

    @Expose
    @SerializedName("storageSvcEnd")
    private Date storageSvcEnd;

    @Expose
    @SerializedName("storageInvoiceType")
    private String storageInvoiceType;

    @Expose
    @SerializedName("storage")
    private StorageCapabilities storage;

    @Expose
    @SerializedName("notification")
    private NotificationCapabilities notification;

    /**
     * @return String with the event type this settings are based off.
     */
    public String getEventType() { return eventType; }

    /**
     * Storage days from the storage capabilities when present, else from the storageDays field.
     *
     * @return int with storage days, 0 if none are set.
     */
    public int getStorageDays() {
        // With storage null and storageDays absent from the JSON, this yields 0 instead of
        // throwing on unboxing a null Integer.
        return this.storage != null ? this.storage.getStorageDays() : (this.storageDays != null ? this.storageDays : 0);
    }

    /**
     * Indicates the date when storage service ends.
     *
     * @return Date when storage service ends, may be null.
     */
    public Date getStorageServiceEndTime() { return this.storage != null ? this.storage.getServiceEndTime() : this.storageSvcEnd; }

    /**
     * Indicates what type of invoice is associated with this device.
     *
     * @return The invoice type, may be null.
     */
    public String getStorageInvoiceType() { return this.storage != null ? this.storage.getInvoiceType() : storageInvoiceType; }

    /**
     * Changes only the flat field, so getStorageServiceEndTime ignores this value while storage is
     * non-null.
     */
    void setStorageServiceEndTime(Date storageSvcEnd) { this.storageSvcEnd = storageSvcEnd; }

    /**
     * @return NotificationCapabilities
     */
    public NotificationCapabilities getNotificationCapabilities() { return this.notification; }

    void setNotificationCapabilities(NotificationCapabilities notificationCapabilities) { this.notification = notificationCapabilities; }

    public StorageCapabilities getStorageCapabilities() { return this.storage; }
}
