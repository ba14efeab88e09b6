/*
 * Signs a user back in with stored credentials through ConnectionManager and, on failure, retries
 * once a second through a Handler until it succeeds, is cancelled or has retried 120 times. Each
 * sign-in passes this object as the listener, so results come back to onLoginSucceeded or
 * onLoginFailed, and a failure schedules the next attemptLogin. Success removes any pending retry,
 * resets the counter and notifies the connection-change listener and a reconnection listener that
 * is read from AuthenticationManager by reflection. Running out of retries reports failure to both
 * listeners and logs out with CONNECTION_LOST. cancel() only sets a flag, and every entry point
 * checks it.
 */
package com.renriza.im;

import android.os.Handler;

import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.LogUtils;

import java.lang.reflect.Field;

class ImSession implements AuthenticationManager.OnLoginFinishedListener {
    private String userName = "";
    private String password = "";
    private String loginKey = "";
    private int retryCount = 0;
    private boolean cancelled = false;
    /**
     * Handler() binds to the Looper of the thread that constructs the session, so that thread must
     * have one, and retries run there.
     */
    private Handler handler = new Handler();
    /**
     * One shared Runnable instance lets removeCallbacks in onLoginSucceeded find and drop a retry
     * that is still queued.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            attemptLogin();
        }
    };

    ImSession(String userName, String password, String loginKey) {
        this.userName = userName;
        this.password = password;
        this.loginKey = loginKey;
    }

    /**
     * When cancelled, or when no ConnectionManager exists, this returns without signing in, so no
     * callback follows and the retry chain stops.
     */
    void attemptLogin() {
        if (cancelled) {
            return;
        }
        if (ConnectionManager.getInstance() == null) {
            return;
        }
        ConnectionManager.getInstance().signIn(loginKey, userName, password, this);
    }

    /**
     * Any retry that is already queued still runs, but attemptLogin sees the flag and returns.
     */
    void cancel() {
        this.cancelled = true;
    }

    @Override
    public void onLoginSucceeded() {
        // The pending retry is removed before the cancelled check, so even a cancelled session
        // drops a queued attempt.
        handler.removeCallbacks(reconnectRunnable);
        if (this.cancelled) {
            return;
        }
        // Resetting the counter gives a later run of failures the full 120 retries again.
        retryCount = 0;
        AuthenticationManager.ConnectionChangeListener connectionChangeListener = null;
        if (AuthenticationManager.getInstance() != null) {
            connectionChangeListener = AuthenticationManager.getInstance().getConnectionChangeListener();
        }
        if (connectionChangeListener != null) {
            connectionChangeListener.onReconnected();
        }
        AuthenticationManager.ReconnectionListener reconnectionListener =  null;
        try {
            // If any of the three reflection exceptions is thrown, the stack trace is printed and
            // the listener stays null, so onReconnectionSucceeded is skipped while the log line
            // still runs.
            Field reconnectionListenerField = AuthenticationManager.class.getDeclaredField("reconnectionListener");
            reconnectionListenerField.setAccessible(true);
            AuthenticationManager authenticationManager = AuthenticationManager.getInstance();
            if (authenticationManager != null) {
                reconnectionListener = (AuthenticationManager.ReconnectionListener)reconnectionListenerField.get(authenticationManager);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (reconnectionListener != null) {
            reconnectionListener.onReconnectionSucceeded();
        }
        LogUtils.println("SessionManager", "Relogin Successful!");
    }

    @Override
    public void onLoginFailed(int errorCode) {
        if (this.cancelled) {
            return;
        }
        // retryCount goes from 0 to 120, so failures 1 through 120 each queue a retry. At 1000 ms
        // each, that is about two minutes of waiting plus sign-in time before the 121st failure
        // gives up. The counter is not reset here, so any later failure also lands in the else
        // branch.
        if (this.retryCount < 120) {
            this.retryCount += 1;
            handler.postDelayed(reconnectRunnable, 1000);
        } else {
            LogUtils.println("SessionManager", "Relogin Failed!");
            if (AuthenticationManager.getInstance() != null) {
                AuthenticationManager.ConnectionChangeListener connectionChangeListener =
                        AuthenticationManager.getInstance().getConnectionChangeListener();
                if (connectionChangeListener != null) {
                    connectionChangeListener.onReconnectionFailed(errorCode);
                }
                // Logout happens before the reconnection listener is looked up. Without an
                // AuthenticationManager instance, giving up only writes the log line.
                AuthenticationManager.getInstance().logout(null, AuthenticationManager.LogoutReason.CONNECTION_LOST);

                // This lookup and its exception handling match the one in onLoginSucceeded, but
                // here the listener receives onReconnectionFailed.
                AuthenticationManager.ReconnectionListener reconnectionListener =  null;
                try {
                    Field reconnectionListenerField = AuthenticationManager.class.getDeclaredField("reconnectionListener");
                    reconnectionListenerField.setAccessible(true);
                    reconnectionListener = (AuthenticationManager.ReconnectionListener)reconnectionListenerField.get(AuthenticationManager.getInstance());
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (reconnectionListener != null) {
                    reconnectionListener.onReconnectionFailed();
                }
            }
        }
    }
}
