package com.renriza.mobilesdk;

import android.util.Log;

/**
 * Wrapper around android.util.Log with one global switch. While logging is off nothing is written.
 */
public final class LogUtils {

    private static final String DEFAULT_TAG = "RenrizaSDK";

    private static volatile boolean loggingEnabled = true;

    private LogUtils() {
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static void setLoggingState(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void println(String msg) {
        println(Log.DEBUG, DEFAULT_TAG, msg);
    }

    public static void println(String tag, String msg) {
        println(Log.DEBUG, tag, msg);
    }

    /**
     * @param priority one of the android.util.Log levels, e.g. Log.ERROR
     */
    public static void println(int priority, String tag, String msg) {
        if (!loggingEnabled) {
            return;
        }
        Log.println(priority, tag == null ? DEFAULT_TAG : tag, msg == null ? "null" : msg);
    }
}
