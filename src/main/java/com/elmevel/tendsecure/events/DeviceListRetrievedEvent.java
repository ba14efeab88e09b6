package com.elmevel.tendsecure.events;

/**
 * Notification event that the full device list was retrieved.
 */
public class DeviceListRetrievedEvent {

    private boolean success = false;

    /**
     * Reports only whether retrieval succeeded; the device list itself is not carried.
     */
    public DeviceListRetrievedEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccessful() {
        return success;
    }
}
