package com.elmevel.tendsecure.events;

/**
 * An event which sends an update to the device list screen that a device list
 * item has changed.
 */
public class DeviceListChangeEvent {

    private String guid;
    private Action action;
    /**
     * ADD or REMOVE tells the device list screen which way an item changed.
     */
    public enum Action {
        ADD,
        REMOVE
    }

    public DeviceListChangeEvent(String guid, Action action) {
        this.guid = guid;
        this.action = action;
    }

    public String getGuid() {
        return guid;
    }

    public Action getAction() {
        return action;
    }
}
