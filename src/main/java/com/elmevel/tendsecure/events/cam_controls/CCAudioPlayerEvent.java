/*
 * Carries a single boolean, set by the constructor, reported by isReceivingAudio for subscribers.
 */
package com.elmevel.tendsecure.events.cam_controls;

public class CCAudioPlayerEvent {

    private boolean isReceivingAudio;
    public CCAudioPlayerEvent(boolean status) {
        isReceivingAudio = status;
    }

    public boolean isReceivingAudio() {
        return isReceivingAudio;
    }
}
