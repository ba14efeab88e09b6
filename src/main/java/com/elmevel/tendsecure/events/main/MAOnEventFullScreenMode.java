/*
 * Holds one boolean passed at construction, returned by isFullScreen, with no setter to change it.
 */
package com.elmevel.tendsecure.events.main;

public class MAOnEventFullScreenMode {
    private boolean _isfullScreen;
    public MAOnEventFullScreenMode(boolean isFullScreen) {
        _isfullScreen = isFullScreen;
    }

    public boolean isFullScreen() {
        return _isfullScreen;
    }
}
