package com.elmevel.tendsecure.events.cam_controls;

public class CCTalkBackEvent {

    private boolean isTalkback, isChangeMicColor;

    //param isTalkBack: to propagate the state of the talkback
    //param isChangeMicColor: to propagate whether the mic color should change
    public CCTalkBackEvent(boolean talkback, boolean changedImage) {
        isTalkback = talkback;
        isChangeMicColor = changedImage;
    }

    public boolean isTalkback() {
        return isTalkback;
    }

    /**
     * The getter name differs from the field; it returns the flag passed as changedImage.
     */
    public boolean isChangedMicColor() {
        return isChangeMicColor;
    }
}
