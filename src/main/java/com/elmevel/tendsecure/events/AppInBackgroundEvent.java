/*
 * Empty marker class with no state; only its type carries meaning.
 */
package com.elmevel.tendsecure.events;

public class AppInBackgroundEvent {
    public AppInBackgroundEvent() {

    }
}
