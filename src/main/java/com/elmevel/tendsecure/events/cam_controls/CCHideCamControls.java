/*
 * Empty marker class with no fields; only its type carries meaning.
 */
package com.elmevel.tendsecure.events.cam_controls;

public class CCHideCamControls {
    public CCHideCamControls() {
    }
}
