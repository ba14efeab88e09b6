package com.renriza.mobilesdk;

/**
 * Doorbell capabilities block. Its presence marks a doorbell device; no members are read.
 */
public class DoorbellCapabilities {

    public DoorbellCapabilities() {
    }
}
