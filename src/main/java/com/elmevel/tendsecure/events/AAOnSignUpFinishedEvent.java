package com.elmevel.tendsecure.events;

/*
Event that is invoked in the activity that's used to sign up a user.
*/
public class AAOnSignUpFinishedEvent {
    /**
     * Carries no data; the event type alone signals sign-up finished.
     */
    public AAOnSignUpFinishedEvent() {

    }
}
