/*
 * Holds one boolean from the constructor telling whether the touch was an action-up, read via
 * isActionUp.
 */
package com.elmevel.tendsecure.events.main;

public class OnRandomizedMinionTapEvent {

    private boolean isActionUp;

    public OnRandomizedMinionTapEvent(boolean isActionUpTouch) {
        isActionUp = isActionUpTouch;
    }

    public boolean isActionUp() {
        return isActionUp;
    }
}
