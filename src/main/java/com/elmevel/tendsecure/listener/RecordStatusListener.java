/*
 * Callbacks for recording start, stop, timeout and timer text updates.
 */
package com.elmevel.tendsecure.listener;

public interface RecordStatusListener {
    void onRecordStarted();
    void onRecordStopped();
    void onRecordTimeout();
    void onRecordTimerText(String timeText);
}
