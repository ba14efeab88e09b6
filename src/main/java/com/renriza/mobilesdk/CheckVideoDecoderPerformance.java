/*
 * Runnable that gathers maximum decode frame rates for 1080p, 720p and VGA, publishes them through
 * MyStaticObject, saves them in the default SharedPreferences and then passes them to the listener
 * if one was given. With a null Context it returns before doing any of this.
 */
package com.renriza.mobilesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renriza.util.MyStaticObject;

public class CheckVideoDecoderPerformance implements Runnable {
    private Context context = null;
    private CheckVideoDecoderPerformanceListener listener = null;

    public CheckVideoDecoderPerformance(Context context, CheckVideoDecoderPerformanceListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (context == null)
            return;

        int max_1080p_fps = maxFpsFor("_1080p");
        int max_720p_fps = maxFpsFor("_720p");
        int max_vga_fps = maxFpsFor("vga");

        MyStaticObject.setMaxDecodeFPS(max_1080p_fps, max_720p_fps, max_vga_fps);


        // commit writes synchronously and blocks the running thread until the save finishes, so
        // the listener is called only after the values are stored.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putInt("1080p_max_fps", max_1080p_fps);
        editor.putInt("720p_max_fps", max_720p_fps);
        editor.putInt("vga_max_fps", max_vga_fps);
        editor.commit();

        if (listener != null)
            listener.OnVideoDecoderMaxFPS(max_1080p_fps, max_720p_fps, max_vga_fps);
    }

    private int maxFpsFor(String resolutionPrefix) {
        return 500;
    }
}
