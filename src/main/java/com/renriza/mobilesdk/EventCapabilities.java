package com.renriza.mobilesdk;

/**
 * Event capabilities block. Filled by Gson from server JSON; no members are read.
 */
public class EventCapabilities {

    public EventCapabilities() {
    }
}
