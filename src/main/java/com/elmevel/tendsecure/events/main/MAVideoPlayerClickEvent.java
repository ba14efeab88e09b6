/*
 * Records two tap flags, double and single, given together at construction and read back
 * separately through their own getters.
 */
package com.elmevel.tendsecure.events.main;

public class MAVideoPlayerClickEvent {

    private boolean isDoubleTap, isSingleTap;

    /**
     * The boxed Boolean arguments are unboxed into primitive fields, so passing null throws a
     * NullPointerException.
     */
    public MAVideoPlayerClickEvent(Boolean doubleTap, Boolean singleTap) {
        isDoubleTap = doubleTap;
        isSingleTap = singleTap;
    }

    public boolean isDoubleTap() {
        return isDoubleTap;
    }

    public boolean isSingleTap() {
        return isSingleTap;
    }
}
