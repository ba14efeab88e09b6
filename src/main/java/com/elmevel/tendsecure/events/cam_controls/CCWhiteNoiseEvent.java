/*
 * Carries one boolean set by the constructor and reported back by isWhiteNoiseOn to readers.
 */
package com.elmevel.tendsecure.events.cam_controls;

public class CCWhiteNoiseEvent {
    boolean isWhiteNoiseOn;
    public CCWhiteNoiseEvent(boolean whiteNoise) {
        isWhiteNoiseOn = whiteNoise;
    }

    public boolean isWhiteNoiseOn() {
        return isWhiteNoiseOn;
    }
}
