/*
 * Empty marker class with no fields; only its type carries meaning.
 */
package com.elmevel.tendsecure.events.main;

public class MACameraSettingsEvent {

    public MACameraSettingsEvent() {
    }
}
