/*
 * Tracks whether any activity of the app is in the foreground by counting resume and pause
 * callbacks, once registered through init. When the count drops to zero, a check runs 500 ms
 * later. If no activity has resumed by then, it starts a logout timer for a logged-in session and
 * posts an AppInBackgroundEvent on the default EventBus. A resume cancels both the pending check
 * and any running timer, so switching between activities neither logs out nor reports
 * backgrounding.
 */
package com.elmevel.tendsecure.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;

import com.renriza.mobilesdk.AuthenticationManager;
import com.elmevel.tendsecure.events.AppInBackgroundEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles application background/foreground events.
 */
public class ApplicationCallBackHandler implements Application.ActivityLifecycleCallbacks{
    /**
     * Flag used to force the account to be logged out of as soon as the app is backgrounded.
     */
    public static boolean logoutUponBackgrounding;
    private static final String TAG = ApplicationCallBackHandler.class.getSimpleName();
    /**
     * Created along with the instance, so it posts to the looper of the thread that first calls
     * init.
     */
    private Handler handler = new Handler();
    private Runnable check;
    private static final long CHECK_DELAY = 500;
    private static ApplicationCallBackHandler instance;
    private CountDownTimer mCountDownTimer;

    /**
     * Resumes minus pauses; moving from activity A to B pauses A (1 to 0) then resumes B (0 to 1),
     * which lands inside the 500 ms window.
     */
    private int numForegroundActivities = 0;

    private ApplicationCallBackHandler(){}

    /**
     * Registers one instance only; later calls do nothing, and get returns null until this has
     * run.
     */
    public static void init(Application app){
        if (instance == null){
            instance = new ApplicationCallBackHandler();
            app.registerActivityLifecycleCallbacks(instance);
        }
    }

    public static ApplicationCallBackHandler get(){
        return instance;
    }

    public boolean isForeground(){
        return numForegroundActivities > 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        numForegroundActivities++;
        if (numForegroundActivities <= 0){
            return;
        }

        // Coming back before the timer finishes cancels the delayed logout, and removing the check
        // keeps a quick switch from counting as backgrounding.
        if(mCountDownTimer != null)
            mCountDownTimer.cancel();

        if(check != null)
            handler.removeCallbacks(check);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        numForegroundActivities--;
        if (numForegroundActivities > 0){
            return;
        }

        // Drops an earlier pending check so only one is queued each time the count reaches zero.
        if(check != null)
            handler.removeCallbacks(check);

        //Handled using handler to give the application some time to wake back up. If it wasn't just for backgrounding
        //then you'll get another resume event quickly
        check = new Runnable(){
            @Override
            public void run(){
                if (numForegroundActivities <= 0){
                    if(AuthenticationManager.getInstance().isLoggedIn())
                        logOut();
                    EventBus.getDefault().post(new AppInBackgroundEvent());
                }
            }
        };
        handler.postDelayed(check, CHECK_DELAY);
    }

    private void logOut(){
        // Five minutes (300000 ms) in the background before logout, or almost at once when the
        // forced flag is set.
        long delay = 300000;
        if(logoutUponBackgrounding)
            delay = 1;

        mCountDownTimer = new CountDownTimer(delay, 600000) {

            public void onTick(long millisUntilFinished) {}

            public void onFinish() {

                // The flag is cleared first so it applies to one backgrounding only; the reason
                // separates a forced logout (NORMAL) from a timeout (CONNECTION_LOST).
                if (logoutUponBackgrounding) {
                    logoutUponBackgrounding = false;
                    AuthenticationManager.getInstance().logout(null, AuthenticationManager.LogoutReason.NORMAL);
                } else
                    AuthenticationManager.getInstance().logout(null, AuthenticationManager.LogoutReason.CONNECTION_LOST);
            }

        };

        mCountDownTimer.start();
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }
}
