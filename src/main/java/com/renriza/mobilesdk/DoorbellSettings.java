package com.renriza.mobilesdk;

/**
 * Doorbell settings block. The server sends it as an object with no members the SDK reads.
 */
public class DoorbellSettings implements Cloneable {

    public DoorbellSettings() {
    }

    @Override
    protected DoorbellSettings clone() {
        DoorbellSettings copy = null;
        try {
            copy = (DoorbellSettings) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }
}
