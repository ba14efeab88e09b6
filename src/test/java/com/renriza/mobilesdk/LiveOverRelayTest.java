/*
 * Runs live media end to end over the server relay. Each test creates a new owner and camera in
 * the Store and logs the SDK in against the local address. It then lets the app's
 * VideoConnectionManager or AudioConnectionManager connect to that camera through Hub. Listener
 * callbacks only bump atomic counters, and PhoneHost.waitFor polls them with a limit in
 * milliseconds. Each test checks both the app's counters and the HubCamera's own counts. It then
 * stops the stream, waits until the camera reports no running stream, and logs out, so the
 * singleton managers begin the next test signed out.
 */
package com.renriza.mobilesdk;

import com.renriza.im.MediaConnectionManager;
import com.renriza.im.MediaConnectionManager.MediaConnType;
import com.renriza.im.TalkbackManager;

import com.elmevel.tendsecure.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.Hub;
import standin.HubCamera;
import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Live video, audio and talkback between the app's media managers and a camera over the relay. */
@RunWith(RobolectricTestRunner.class)
public class LiveOverRelayTest {

    /**
     * Field initializers run in textual order, so Hub.get() is called after StandIns.start().
     */
    private final Store store = StandIns.start().store;
    private final Hub hub = Hub.get();

    /** Logs a new owner of one camera in through the SDK and returns the camera as the app knows it. */
    private Device loggedInWithCamera(Store.Device[] cam) {
        // cam works as an out parameter: cam[0] receives the Store's device, so the caller holds
        // both the Store's device and the app's Device.
        String name = "live" + Store.nextId();
        Store.Account me = store.createAccount(name, "secret-pw", name + "@example.com");
        cam[0] = store.addDevice(me.id, me.alias + ":cam1", "Hall", "Tend Cam");
        // MIN_VALUE means no answer yet; success stores 0 and failure stores its code, so a
        // failure code of 0 would pass as success.
        AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
        AuthenticationManager.getInstance().login("127.0.0.1", name, "secret-pw",
                new AuthenticationManager.OnLoginFinishedListener() {
                    @Override
                    public void onLoginSucceeded() {
                        result.set(0);
                    }

                    @Override
                    public void onLoginFailed(int code) {
                        result.set(code);
                    }
                });
        assertTrue(PhoneHost.waitFor(() -> result.get() == 0, 10000));
        // The device must exist under its alias and also have an id before it is handed to
        // startVideo or startAudio.
        assertTrue(PhoneHost.waitFor(() -> DevicesManager.getInstance().getDeviceByAlias(cam[0].alias) != null
                && DevicesManager.getInstance().getDeviceByAlias(cam[0].alias).getDeviceId() != null, 5000));
        return DevicesManager.getInstance().getDeviceByAlias(cam[0].alias);
    }

    @Test
    public void videoFramesArriveDecodedAndStop() {
        Store.Device[] cam = new Store.Device[1];
        Device device = loggedInWithCamera(cam);
        HubCamera camera = hub.camera(cam[0].alias);
        AtomicInteger connected = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();
        AtomicInteger decoded = new AtomicInteger();
        AtomicInteger width = new AtomicInteger();

        VideoConnectionManager video = new VideoConnectionManager();
        // Only the connect, fail and decoded-frame callbacks are counted; the others are required
        // by the interface and left empty.
        video.startVideo(device, MediaConnType.SERVER_RELAY, new VideoConnectionManager.VideoConnectionListener() {
            public void onVideoConnected() { connected.incrementAndGet(); }
            public void onVideoConnectFailed() { failed.incrementAndGet(); }
            public void onFirstVideoDataReceived() { }
            public void onEncodedVideoDataReceived(VideoFrameData encodedData) { }
            public void onDecodedVideoDataReceived(DecodedVideoFrameData d) {
                decoded.incrementAndGet();
                width.set(d.getWidth());
            }
            public void onDataReceiveTimedOut(long ms) { }
            public void onVideoSizeUpdated(int w, int h) { }
            public void onDeviceFpsChanged(double fps) { }
            public void onAutoAdjustQualityChanged(int quality) { }
            public void onAutoAdjustFpsChanged(double fps) { }
            public void onAutoAdjustActualReceivedFpsCalculated(double recvfps) { }
        });

        // Waits for either outcome, so a failure ends the wait early and is reported by the next
        // assert instead of by a timeout.
        assertTrue("relay connected", PhoneHost.waitFor(() -> connected.get() > 0 || failed.get() > 0, 8000));
        assertEquals(0, failed.get());
        assertEquals(MediaConnectionManager.MEDIA_CONN_TYPE_SERVER_RELAY, video.getConnection());
        // At least three decoded frames, plus the camera's own count of frames sent, show that
        // frames keep flowing, not just that a single frame arrived.
        assertTrue("decoded frames", PhoneHost.waitFor(() -> decoded.get() >= 3, 8000));
        assertTrue(width.get() > 0);
        assertTrue(camera.videoFramesSent.get() >= 3);

        video.stopVideo();
        // Stopping is checked on the camera's side, and the hub must have logged a
        // stop-video-receive message that names the camera alias and the current user's alias.
        assertTrue("stream ends", PhoneHost.waitFor(() -> camera.runningStreams(true) == 0, 5000));
        assertTrue(hub.received.contains(cam[0].alias + "|stop-video-receive|"
                + AuthenticationManager.getInstance().getCurrentUser().getAlias() + "|"));
        AuthenticationManager.getInstance().logout();
    }

    @Test
    public void audioPlaysAndTalkbackReachesTheCamera() {
        Store.Device[] cam = new Store.Device[1];
        Device device = loggedInWithCamera(cam);
        HubCamera camera = hub.camera(cam[0].alias);
        AtomicInteger connected = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();
        AtomicInteger chunks = new AtomicInteger();

        AudioConnectionManager audio = new AudioConnectionManager();
        audio.startAudio(device, MediaConnType.SERVER_RELAY, new AudioConnectionManager.AudioConnectionListener() {
            public void onAudioConnected() { connected.incrementAndGet(); }
            public void onAudioConnectFailed() { failed.incrementAndGet(); }
            public void onFirstAudioDataReceived() { }
            public void onAudioDataReceived(short[] pcm, byte[] chunk, int chunkSize, boolean is8k) {
                chunks.incrementAndGet();
            }
            public void onDataReceiveTimedOut(long timeout) { }
        });

        assertTrue("relay connected", PhoneHost.waitFor(() -> connected.get() > 0 || failed.get() > 0, 8000));
        assertEquals(0, failed.get());
        assertTrue("audio played", PhoneHost.waitFor(() -> chunks.get() >= 3, 8000));

        // Talkback is addressed by the camera alias alone, apart from the audio connection; three
        // packets carrying at least 480 bytes in all must reach the camera.
        TalkbackManager talkback = new TalkbackManager(cam[0].alias);
        talkback.start();
        assertTrue("talkback heard", PhoneHost.waitFor(() -> camera.talkbackPackets.get() >= 3, 8000));
        assertTrue(camera.talkbackBytes.get() >= 3 * 160);
        talkback.stop();
        // The condition is never true, so this only lets 1.5 s of simulated time pass after
        // talkback stops and before audio is stopped; its result is ignored.
        PhoneHost.waitFor(() -> false, 1500);

        audio.stopAudio();
        assertTrue("stream ends", PhoneHost.waitFor(() -> camera.runningStreams(false) == 0, 5000));
        AuthenticationManager.getInstance().logout();
    }
}
