/*
 * Holds one boolean passed at construction and exposed through isLightOn to readers.
 */
package com.elmevel.tendsecure.events.cam_controls;

public class CCBrightnessEvent {
    private boolean isLightOn;
    public CCBrightnessEvent(boolean lightOn) {
        isLightOn = lightOn;
    }

    public boolean isLightOn() {
        return isLightOn;
    }
}
