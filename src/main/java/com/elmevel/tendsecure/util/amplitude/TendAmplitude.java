/*
 * Wraps the Amplitude SDK singleton in static methods: initialize starts it and enables foreground
 * tracking, setUserId tags later events, and two logEvent overloads send an event with or without
 * JSON properties. Each method returns without touching the SDK when useAmplitude is false.
 */
package com.elmevel.tendsecure.util.amplitude;

import android.app.Application;
import android.content.Context;

import com.amplitude.api.Amplitude;

import org.json.JSONObject;

public class TendAmplitude {

    public static boolean useAmplitude() {
        if ("Tend".equals("TendSecure")) {
            return true;
        }
        return false;
    }

    public static void initialize(Context context) {
        if (!useAmplitude()) {
            return;
        }
        // The cast throws ClassCastException unless the context passed in is an Application
        // instance.
        Amplitude.getInstance()
                .initialize(context, "YOUR_AMPLITUDE_API_KEY")
                .enableForegroundTracking((Application) context);
    }

    public static void setUserId(String userId) {
        if (!useAmplitude()) {
            return;
        }
        Amplitude.getInstance().setUserId(userId);
    }

    public static void logEvent(String name) {
        if (!useAmplitude()) {
            return;
        }
        Amplitude.getInstance().logEvent(name);
    }

    public static void logEvent(String name, JSONObject jsonObject) {
        if (!useAmplitude()) {
            return;
        }
        Amplitude.getInstance().logEvent(name, jsonObject);
    }
}
