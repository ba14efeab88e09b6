/*
 * Holds a single API name string, set once and read through getApi.
 */
package com.elmevel.tendsecure.events;

public class OnCameraApiCallEvent {
    private String api;
    public OnCameraApiCallEvent(String api) {
        this.api = api;
    }

    public String getApi() {
        return api;
    }
}
