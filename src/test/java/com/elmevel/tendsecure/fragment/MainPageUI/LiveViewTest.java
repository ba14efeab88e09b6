package com.elmevel.tendsecure.fragment.MainPageUI;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.activity.OnboardIntroductionActivity;
import com.elmevel.tendsecure.host.PhoneHost;
import com.elmevel.tendsecure.util.AppAudioPlayer;
import com.elmevel.tendsecure.util.TendVideoPlayerUtil;
import com.renriza.im.MyGLRenderer;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.DevicesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.CameraMedia;
import standin.Hub;
import standin.HubCamera;
import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Live tab: the camera list, live video and the camera's audio, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

    private final Store store = StandIns.start().store;
    private final Hub hub = Hub.get();

    private Store.Account newAccount() {
        String name = "live" + Store.nextId();
        return store.createAccount(name, "secret-pw", name + "@example.com");
    }

    /** Logs in through the app's screens and waits on the Live tab. */
    static PhoneHost logIn(Store.Account me) {
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles2);
        PhoneHost phone = PhoneHost.logIn(me.username, "secret-pw");
        assertNotNull(phone.runUntil(MainActivity.class, Duration.ofSeconds(30)));
        phone.runFor(Duration.ofSeconds(3));
        return phone;
    }

    /** Lets the app run until the condition holds, for at most the given seconds of real time. */
    static boolean runUntil(PhoneHost phone, BooleanSupplier condition, int seconds) {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            phone.runFor(Duration.ofMillis(100));
        }
        return condition.getAsBoolean();
    }

    /** The pager's page of the camera with this name, or null. */
    static View page(PhoneHost phone, String name) {
        ViewGroup pager = phone.current().findViewById(R.id.frag_live_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            if (name.equals(((TextView) p.findViewById(R.id.camera_display_name)).getText().toString())) {
                return p;
            }
        }
        return null;
    }

    static boolean shown(View page, int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A finger's single tap on the video; the app takes it once the double-tap time has passed. */
    static void tapVideo(PhoneHost phone, String name) {
        View surface = page(phone, name).findViewById(R.id.glSurfaceView);
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        phone.runFor(Duration.ofSeconds(1));
    }

    static int rendererWidth(View page) {
        try {
            MyGLRenderer r = ((com.elmevel.tendsecure.view.VideoPlayerGLSurface) page.findViewById(R.id.glSurfaceView)).getGLRenderer();
            Field w = MyGLRenderer.class.getDeclaredField("frameWidth");
            w.setAccessible(true);
            return r == null ? 0 : w.getInt(r);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The advanced setting; outside advanced mode the app always chooses by itself. */
    private static void setConnectionType(int type) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("advanced_mode", type != 0).putInt("media_connection_type", type).commit();
    }

    private static void stopMedia() {
        TendVideoPlayerUtil.SHARED_INSTANCE.stopVideo();
        if (AppAudioPlayer.isPlayingAudio()) {
            AppAudioPlayer.SHARED_INSTANCE.stopAudio();
        }
    }

    /** The player and the audio player live as long as the process: nothing plays when a test starts. */
    @Before
    public void nothingPlaying() {
        if (AppAudioPlayer.isPlayingAudio()) {
            AppAudioPlayer.SHARED_INSTANCE.stopAudio();
        }
    }

    @Test
    public void ownAndSharedCamerasListedWithStateAndFollowTheHub() {
        Store.Account me = newAccount();
        store.addDevice(me.id, me.alias + ":cam1", "Porch", "Tend Cam");
        Store.Account friend = newAccount();
        Store.Device shared = store.addDevice(friend.id, friend.alias + ":cam1", "Garden", "Tend Cam");
        shared.sharedWith.put(me.id, "liveAndEvent");

        PhoneHost phone = logIn(me);
        assertTrue(shown(page(phone, "Porch"), R.id.play_icon_layout));
        assertTrue(shown(page(phone, "Garden"), R.id.play_icon_layout));

        phone.tap(R.id.right_arrow_view);
        phone.runFor(Duration.ofSeconds(1));
        assertTrue(PhoneHost.texts(phone.current()).contains(
                phone.current().getString(R.string.shared_by, friend.alias)));

        hub.camera(shared.alias).setOnline(false);
        assertTrue("offline shown", runUntil(phone, () -> shown(page(phone, "Garden"), R.id.offline_icon_layout), 5));

        Store.Device added = store.addDevice(friend.id, friend.alias + ":cam2", "Attic", "Tend Cam");
        added.sharedWith.put(me.id, "liveAndEvent");
        hub.announceAdded(added);
        assertTrue("added camera shown", runUntil(phone, () -> page(phone, "Attic") != null, 5));

        store.removeDevice(added.id);
        hub.announceRemoved(added);
        assertTrue("removed camera gone", runUntil(phone, () -> page(phone, "Attic") == null, 10));
        assertNull(DevicesManager.getInstance().getDeviceByAlias(added.alias));
        hub.camera(shared.alias).setOnline(true);
    }

    @Test
    public void playShowsDecodedVideoFromTheCameraOverRtp() {
        Store.Account me = newAccount();
        Store.Device own = store.addDevice(me.id, me.alias + ":cam1", "Porch", "Tend Cam");
        HubCamera camera = hub.camera(own.alias);
        PhoneHost phone = logIn(me);

        page(phone, "Porch").findViewById(R.id.play_icon_layout).performClick();
        assertTrue("frames drawn", runUntil(phone, () -> rendererWidth(page(phone, "Porch")) == 160, 10));
        assertFalse(shown(page(phone, "Porch"), R.id.play_icon_layout));
        assertTrue(hub.received.contains(own.alias + "|require-video-send|" + me.alias + "|9|"));
        assertTrue(hub.received.contains(own.alias + "|start-video-receive|" + me.alias + "|"));
        assertTrue(camera.rtpSegmentsSent.get() > 0);
        assertEquals(1, CameraMedia.running(camera, true));
        assertEquals(0, camera.runningStreams(true));

        stopMedia();
        assertTrue("stream ends", runUntil(phone, () -> CameraMedia.running(camera, true) == 0, 5));
    }

    @Test
    public void advancedSettingChoosesRelayRtpOrP2p() {
        Store.Account me = newAccount();
        Store.Device own = store.addDevice(me.id, me.alias + ":cam1", "Porch", "Tend Cam");
        HubCamera camera = hub.camera(own.alias);
        setConnectionType(1);
        try {
            PhoneHost phone = logIn(me);
            page(phone, "Porch").findViewById(R.id.play_icon_layout).performClick();
            assertTrue("relay frames drawn", runUntil(phone, () -> rendererWidth(page(phone, "Porch")) > 0, 10));
            assertTrue(hub.received.contains(own.alias + "|require-video-send|" + me.alias + "|0|"));
            assertEquals(1, camera.runningStreams(true));
            stopMedia();
            assertTrue(runUntil(phone, () -> camera.runningStreams(true) == 0, 5));

            // P2P direct needs the phone on the camera's Wi-Fi network.
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            setConnectionType(2);
            int before = camera.p2pSegmentsSent.get();
            TendVideoPlayerUtil.SHARED_INSTANCE.startVideo(DevicesManager.getInstance().getDeviceByAlias(own.alias));
            assertTrue("p2p frames", runUntil(phone, () -> camera.p2pSegmentsSent.get() > before + 2, 10));
            stopMedia();
            assertTrue(runUntil(phone, () -> CameraMedia.running(camera, true) == 0, 5));
        } finally {
            setConnectionType(0);
            stopMedia();
        }
    }
}
