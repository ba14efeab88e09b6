package com.elmevel.tendsecure.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.host.HostMicrophone;
import com.elmevel.tendsecure.host.PhoneHost;
import com.elmevel.tendsecure.util.AppAudioPlayer;
import com.elmevel.tendsecure.util.TendVideoPlayerUtil;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Hub;
import standin.HubCamera;
import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone for the camera-controls tests: microphone granted and heard through HostMicrophone,
 * OpenGL ES 2; a new owner's camera in the stand-ins, logged in from the app's start and its
 * controls opened from the Live tab.
 */
public abstract class CameraControlsPhone {

    protected final Store store = StandIns.start().store;
    protected PhoneHost phone;
    protected Store.Device cam;

    @Before
    public void phoneWithMicrophone() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        HostMicrophone.install();
        TendVideoPlayerUtil.SHARED_INSTANCE.stopVideo();
    }

    /** Leaves nothing playing and nobody logged in; the camera goes off line so a Live tab left in this JVM ignores taps. */
    @After
    public void leave() {
        TendVideoPlayerUtil.SHARED_INSTANCE.stopVideo();
        if (AppAudioPlayer.isPlayingAudio()) {
            AppAudioPlayer.SHARED_INSTANCE.stopAudio();
        }
        if (cam != null && Hub.get().camera(cam.alias) != null) {
            Hub.get().camera(cam.alias).setOnline(false);
        }
        if (phone != null) {
            for (android.app.Activity a : phone.screens()) {
                a.finish();
            }
            phone.runFor(Duration.ofSeconds(1));
        }
        PhoneHost.endSession();
    }

    /** A new owner's camera of the model, its capabilities and settings merged with the given JSON. */
    protected Store.Device newCamera(String model, String cap, String settings) {
        String name = "cc" + Store.nextId();
        Store.Account me = store.createAccount(name, "secret-pw", name + "@example.com");
        cam = store.addDevice(me.id, me.alias + ":cam1", "Nursery", model);
        Store.deepMerge(cam.cap, JsonParser.parseString(cap).getAsJsonObject());
        Store.deepMerge(cam.settings, JsonParser.parseString(settings).getAsJsonObject());
        return cam;
    }

    protected HubCamera camera() {
        return Hub.get().camera(cam.alias);
    }

    /** Lets the app run until the condition holds, at most the given seconds of real time. */
    protected boolean until(BooleanSupplier condition, int seconds) {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            phone.runFor(Duration.ofMillis(100));
        }
        return condition.getAsBoolean();
    }

    /**
     * From the start: log in, then on the Live tab either play the camera and double tap its
     * video, or tap its "Full view".
     */
    protected CameraControlsActivity openControls(boolean fromVideo) {
        Store.Account owner = store.accountById(cam.ownerId);
        phone = PhoneHost.logIn(owner.username, "secret-pw");
        assertNotNull(phone.runUntil(MainActivity.class, Duration.ofSeconds(30)));
        phone.runFor(Duration.ofSeconds(2));
        if (fromVideo) {
            phone.tap(R.id.play_icon_layout);
            assertTrue("video plays", until(() -> camera().rtpSegmentsSent.get() + camera().videoFramesSent.get() > 3, 20));
            View video = phone.current().findViewById(R.id.glSurfaceView);
            tap(video, 0);
            tap(video, 150);
        } else {
            phone.tap(R.id.camera_full_view_layout);
        }
        CameraControlsActivity controls = phone.runUntil(CameraControlsActivity.class, Duration.ofSeconds(5));
        assertNotNull(controls);
        phone.runFor(Duration.ofSeconds(1));
        return controls;
    }

    private static void tap(View view, long later) {
        long t = SystemClock.uptimeMillis() + later;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    /** The finger on a control's slider, let go at the value. */
    protected void slide(int value) {
        SeekBar bar = phone.current().findViewById(R.id.camera_controls_seek_bar);
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * value / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        phone.runFor(Duration.ofMillis(300));
    }

    protected int color(int id) {
        return ((TextView) phone.current().findViewById(id)).getCurrentTextColor();
    }

    protected int white() {
        return phone.current().getResources().getColor(R.color.tend_white);
    }
}
