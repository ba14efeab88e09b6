package com.elmevel.tendsecure.fragment.MainPageUI;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.activity.OnboardIntroductionActivity;
import com.elmevel.tendsecure.application.ApplicationCallBackHandler;
import com.elmevel.tendsecure.host.PhoneHost;
import com.elmevel.tendsecure.util.AppAudioPlayer;
import com.elmevel.tendsecure.util.TendVideoPlayerUtil;
import com.renriza.im.MyGLRenderer;
import com.renriza.mobilesdk.AudioConnectionManager;
import com.renriza.mobilesdk.AudioPlayer;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.DevicesManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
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
        onlyTheShownLiveTabListens(null);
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

    /**
     * Swipes to the next camera, or back to the previous one, once the pager has both. (The
     * arrows are updated only on a page change, so one may still be hidden for a camera that
     * arrived after the pager was built.)
     */
    static void turn(PhoneHost phone, boolean next) {
        android.support.v4.view.ViewPager pager = phone.current().findViewById(R.id.frag_live_view_pager);
        int to = pager.getCurrentItem() + (next ? 1 : -1);
        assertTrue("page " + to, runUntil(phone, () -> pager.getAdapter() != null && to >= 0 && to < pager.getAdapter().getCount(), 5));
        pager.setCurrentItem(to, true);
        phone.runFor(Duration.ofSeconds(2));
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

    /**
     * The Live tabs of earlier tests' screens stay registered on the app's event bus (their
     * activities are never destroyed): each would toggle the audio on a tap, or take the shared
     * player over on a camera event. Only the shown one (none before the start) hears the app's
     * events, as on a phone.
     */
    @SuppressWarnings("unchecked")
    static void onlyTheShownLiveTabListens(PhoneHost phone) {
        try {
            Field f = EventBus.class.getDeclaredField("typesBySubscriber");
            f.setAccessible(true);
            Map<Object, ?> subscribers = (Map<Object, ?>) f.get(EventBus.getDefault());
            for (Object s : new ArrayList<>(subscribers.keySet())) {
                if (s instanceof MainCameraListFragment && (phone == null || ((Fragment) s).getActivity() != phone.current())) {
                    EventBus.getDefault().unregister(s);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The audio player the app writes the camera's decoded audio into, or null. */
    private static AudioPlayer audioPlayer() {
        try {
            Field f = AppAudioPlayer.class.getDeclaredField("mAudioPlayer");
            f.setAccessible(true);
            return (AudioPlayer) f.get(AppAudioPlayer.SHARED_INSTANCE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object playerField(AudioPlayer player, String name) {
        try {
            Field f = AudioPlayer.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(player);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Bytes of decoded audio queued in the player for its track. */
    private static int queuedAudio() {
        AudioPlayer player = audioPlayer();
        return player == null ? 0 : ((com.renriza.mobilesdk.MutableByteBuffer) playerField(player, "pcmBuffer")).getDataLen();
    }

    /** The track asks for its next period, as the audio hardware does; returns what the player wrote. */
    private static byte[] nextPeriod() {
        AudioPlayer player = audioPlayer();
        android.media.AudioTrack track = (android.media.AudioTrack) playerField(player, "audioTrack");
        byte[][] written = new byte[1][];
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (t, data, format) -> written[0] = data.clone();
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            player.onPeriodicNotification(track);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        return written[0];
    }

    /** The largest 16-bit little-endian sample. */
    private static int peak(byte[] pcm) {
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8)));
        }
        return peak;
    }

    /**
     * Waits until the cloud has answered this request (made after the first {@code from} requests),
     * then lets the app run a while to handle the answer.
     */
    static boolean settledAfter(PhoneHost phone, int from, String request) {
        java.util.List<String> requests = standin.Cloud.running().requests;
        boolean answered = runUntil(phone, () -> requests.subList(from, requests.size()).contains(request), 10);
        phone.runFor(Duration.ofMillis(1500));
        return answered;
    }

    /**
     * The app counts its shown activities (to tell foreground from background, which the player
     * checks) through callbacks it registers with the first application of the process only;
     * here each test has its own application, so the count is started afresh on it.
     */
    static void countThisAppsActivities() {
        try {
            Field instance = ApplicationCallBackHandler.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ApplicationCallBackHandler.init(RuntimeEnvironment.getApplication());
    }

    /** The player and the audio player live as long as the process: nothing plays when a test starts. */
    @Before
    public void nothingPlaying() {
        countThisAppsActivities();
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
        // The app also fetches the camera (or its whole list) from the cloud; that answer, the
        // only source of the camera's owner id, must not land after the removal.
        assertTrue(runUntil(phone, () -> DevicesManager.getInstance().getOriginalDeviceByAlias(added.alias) != null
                && DevicesManager.getInstance().getOriginalDeviceByAlias(added.alias).getDeviceOwnership() != null
                && added.ownerId.equals(DevicesManager.getInstance().getOriginalDeviceByAlias(added.alias).getDeviceOwnership().getOwnerId()), 10));
        phone.runFor(Duration.ofSeconds(1));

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

    @Test
    public void tapOnTheVideoPlaysTheCamerasAudio() {
        Store.Account me = newAccount();
        Store.Device own = store.addDevice(me.id, me.alias + ":cam1", "Porch", "Tend Cam");
        HubCamera camera = hub.camera(own.alias);
        PhoneHost phone = logIn(me);
        onlyTheShownLiveTabListens(phone);
        try {
            page(phone, "Porch").findViewById(R.id.play_icon_layout).performClick();
            assertTrue("frames drawn", runUntil(phone, () -> rendererWidth(page(phone, "Porch")) > 0, 10));

            tapVideo(phone, "Porch");
            assertTrue(AppAudioPlayer.isPlayingAudio());
            assertTrue(shown(phone.current().getWindow().getDecorView(), R.id.audio_mute_layout));
            assertEquals(phone.current().getString(R.string.icon_audio_alert),
                    ((TextView) phone.current().findViewById(R.id.mute_volume_icon)).getText().toString());
            assertTrue("decoded audio handed to the player", runUntil(phone, () -> queuedAudio() >= 1920, 10));
            assertTrue(hub.received.stream().anyMatch(r -> r.startsWith(own.alias + "|start-audio-receive|" + me.alias + "|")));
            assertEquals(1, CameraMedia.running(camera, false));
            int rtp = AudioConnectionManager.getAudioConnectionManagerByDeviceId(own.id).getConnection();
            assertTrue("automatic choice RTP: " + rtp, rtp == 8 || rtp == 9);
            assertTrue(camera.audioSegmentsSent.get() > 0);
            // The camera's tone (amplitude 8000) comes out of G.711 as 16-bit PCM at about that level.
            int peak = peak(nextPeriod());
            assertTrue("peak " + peak, peak > 6000 && peak < 9000);

            tapVideo(phone, "Porch");
            assertFalse(AppAudioPlayer.isPlayingAudio());
            assertEquals(phone.current().getString(R.string.icon_audio_offline),
                    ((TextView) phone.current().findViewById(R.id.mute_volume_icon)).getText().toString());
            assertTrue("audio stream ends", runUntil(phone, () -> CameraMedia.running(camera, false) == 0, 5));

            // The advanced setting sends the audio over the relay instead.
            setConnectionType(1);
            tapVideo(phone, "Porch");
            assertTrue("relay audio", runUntil(phone, () -> camera.runningStreams(false) == 1 && queuedAudio() > 0, 10));
            assertEquals(0, AudioConnectionManager.getAudioConnectionManagerByDeviceId(own.id).getConnection());
            tapVideo(phone, "Porch");
            assertTrue(runUntil(phone, () -> camera.runningStreams(false) == 0, 5));
        } finally {
            setConnectionType(0);
            stopMedia();
            runUntil(phone, () -> CameraMedia.running(camera, true) == 0 && CameraMedia.running(camera, false) == 0, 5);
        }
    }
}
