package com.elmevel.tendsecure.events;

/**
 * Event representing a new device added.
 */
public class DeviceAddedEvent {
    /**
     * Carries no data, so it does not identify which device was added.
     */
    public DeviceAddedEvent() {

    }
}
