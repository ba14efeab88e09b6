package com.elmevel.tendsecure.events;

import com.renriza.mobilesdk.AuthenticationManager;

/**
 * Event that is invoked when the user is logging out of the app
 */
public class OnLogOutFinishedEvent {


    private AuthenticationManager.LogoutReason logoutReason;

    /**
     * This constructor leaves the logout reason unset, so getLogoutReason returns null afterwards.
     */
    public OnLogOutFinishedEvent() {

    }

    public OnLogOutFinishedEvent(AuthenticationManager.LogoutReason logoutReason) {
        this.logoutReason = logoutReason;
    }


    public AuthenticationManager.LogoutReason getLogoutReason() {
        return logoutReason;
    }
}
