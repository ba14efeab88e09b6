package com.elmevel.tendsecure.events;

//Event when a camera setting changes
public class ASOnCameraSettingChangeEvent {

    /**
     * Carries no payload, so it does not say which setting changed.
     */
    public ASOnCameraSettingChangeEvent() {
    }


}
