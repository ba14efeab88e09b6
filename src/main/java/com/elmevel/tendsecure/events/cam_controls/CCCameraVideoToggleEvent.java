/*
 * Wraps one mode string, passed at construction and returned by getMode.
 */
package com.elmevel.tendsecure.events.cam_controls;

public class CCCameraVideoToggleEvent {


    String mMode;
    public CCCameraVideoToggleEvent(String mode) {
        mMode = mode;
    }

    public String getMode() {
        return mMode;
    }
}
