/*
 * Wraps one mode string, passed at construction and returned by getMode.
 */
package com.elmevel.tendsecure.events.cam_controls;

public class CCAudioAlertToggleEvent {


    String mMode;
    public CCAudioAlertToggleEvent(String mode) {
        mMode = mode;
    }

    public String getMode() {
        return mMode;
    }
}
