/*
 * Holds one MinionToggleView.MODE value from the constructor and returns it unchanged from getMode
 * to callers.
 */
package com.elmevel.tendsecure.events.cam_controls;

import com.elmevel.tendsecure.view.MinionToggleView;

public class CCMinionToggleEvent {


    MinionToggleView.MODE mMode;
    public CCMinionToggleEvent(MinionToggleView.MODE mode) {
        mMode = mode;
    }

    public MinionToggleView.MODE getMode() {
        return mMode;
    }
}
