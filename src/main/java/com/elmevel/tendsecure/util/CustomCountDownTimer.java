package com.elmevel.tendsecure.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Schedule a countdown until a time in the future, with regular notifications on intervals
 * along the way.
 * <p/>
 * Example of showing a 30 second countdown in a text field:
 * <p/>
 * <pre class="prettyprint">
 * new CustomCountDownTimer(30000, 1000) {
 * <p/>
 * public void onTick(millisUntilFinished) {
 * mTextField.setText("seconds remaining: " + millisUntilFinished / 1000);
 * }
 * <p/>
 * public void onFinish() {
 * mTextField.setText("done!");
 * }
 * }.start();
 * </pre>
 */
public abstract class CustomCountDownTimer {

    private final long mMillisInFuture;
    private final long mCountdownInterval;
    private long mStopTimeInFuture;
    private boolean mCancelled = false;

    /**
     * @param millisInFuture     The number of millis in the future from the call to {@link #start()}
     *                           until the countdown is done and {@link #onFinish()} is called.
     * @param countDownInterval  The interval along the way to receive {@link #onTick(long)} callbacks.
     */
    public CustomCountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        // countDownInterval must be above 0. With 0, the catch-up loop in handleMessage never ends
        // once a tick runs late.
        mCountdownInterval = countDownInterval;
    }

    /**
     * Cancel the currently running countdown
     */
    public final void cancel() {
        // Removes pending messages. The flag also stops a tick that is already running from
        // rescheduling.
        mHandler.removeMessages(MSG);
        mCancelled = true;
    }

    /**
     * Start the countdown, or call {@link #onFinish()} right away if there is no time left
     *
     * @return the countDownTimer object with initialized values
     */
    public synchronized final CustomCountDownTimer start() {
        // A non-positive duration calls onFinish synchronously on the caller's thread.
        if (mMillisInFuture <= 0) {
            onFinish();
            return this;
        }
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;

        // The first message has no delay, so the first onTick gets nearly the full duration. For
        // 30000/1000, ticks come at about 30000, 29000, and so on, then onFinish.
        mHandler.sendMessage(mHandler.obtainMessage(MSG));

        // start holds this lock and handleMessage takes the same lock, so no tick sees the old
        // flag before it is reset here.
        mCancelled = false;

        return this;
    }


    /**
     * After the countdown has finished, perform this action
     */
    public abstract void onFinish();

    /**
     * This is a callback method that is called by the handler to notify the implementing class of tick changes to the countdown
     *
     * @param millisUntilFinished milliseconds left in the countdown
     */
    public abstract void onTick(long millisUntilFinished);

    // Id that is used by this timer
    private static final int MSG = 1;
    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper. That
     * thread needs one, such as the main thread, and all callbacks run there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            synchronized (CustomCountDownTimer.this) {
                final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

                if (millisLeft <= 0) {
                    onFinish();
                } else if (millisLeft < mCountdownInterval) {
                    // no tick, just delay until done
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                } else {
                    // Taken before onTick so its run time is subtracted. With interval 1000 and an
                    // onTick of 2500 ms, delay -1500 becomes 500, and missed ticks are skipped,
                    // not queued.
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    // take into account user's onTick taking time to execute
                    long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();

                    // special case: user's onTick took more than interval to
                    // complete, skip to next interval
                    while (delay < 0) delay += mCountdownInterval;

                    if (!mCancelled) {
                        sendMessageDelayed(obtainMessage(MSG), delay);
                    }
                }
            }
        }
    };
}
