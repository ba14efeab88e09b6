/*
 * Drives the app end to end for a camera whose Store record is set to a given codec, with media
 * going over the hub's relay. shareControlOfANewCamera creates the account and camera, prepares
 * storage and the GL surface, logs in, opens the camera controls and waits for decoded frames
 * before pressing Share. The two tests then press capture and check the saved JPEG's pixels or the
 * recorded MP4's box layout. The cameraAlias and phone fields carry state from that setup to the
 * @After method, which backs out of the screens, takes the camera offline and logs out so later
 * tests in the same JVM start clean.
 */
package com.elmevel.tendsecure.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.CameraControlsActivity;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.host.PhoneHost;
import com.elmevel.tendsecure.view.VideoPlayerGLSurface;
import com.renriza.im.MyGLRenderer;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import standin.Hub;
import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Snapshot of an H.264 camera and recording of an MJPEG one in the camera controls, over the hub's relay. */
@RunWith(RobolectricTestRunner.class)
public class CameraMediaTest {

    /**
     * Each test instance gets the store from StandIns.start(), and each setup adds a fresh account
     * and camera to it.
     */
    private final Store store = StandIns.start().store;
    private String cameraAlias;
    private PhoneHost phone;

    /** Logs in a new owner of one camera in the given codec, opens its full view until frames show, then Share. */
    private PhoneHost shareControlOfANewCamera(int codec) {
        // Store.nextId() makes the username unique, so accounts from earlier tests in the same JVM
        // do not clash.
        String name = "media" + Store.nextId();
        Store.Account me = store.createAccount(name, "secret-pw", name + "@example.com");
        Store.Device camera = store.addDevice(me.id, me.alias + ":cam1", "Nursery", "Tend Cam");
        // The tests pass 3 for the H.264 camera and 2 for the MJPEG one.
        camera.videoCodec = codec;
        cameraAlias = camera.alias;
        Context app = RuntimeEnvironment.getApplication();
        // The storage permission is granted before the controls open, so the capture button works
        // without the permission request that SnapshotRecordingTest walks through.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // 0x20000 means OpenGL ES 2.0 in ConfigurationInfo's encoding, with the major version in
        // the upper 16 bits, so the app sees a GLES 2 device.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        // Advanced setting: media over the hub's relay.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("advanced_mode", true).putInt("media_connection_type", 1).commit();

        phone = PhoneHost.logIn(name, "secret-pw");
        assertNotNull(phone.runUntil(MainActivity.class, Duration.ofSeconds(30)));
        phone.runFor(Duration.ofSeconds(1));
        phone.tap(R.id.camera_full_view_layout);
        assertNotNull(phone.runUntil(CameraControlsActivity.class, Duration.ofSeconds(5)));
        View surface = phone.current().findViewById(R.id.glSurfaceView);
        // The renderer's width reaching 160 shows that frames were decoded and drawn. The wait
        // lasts up to 20000 ms.
        assertTrue("frames shown", PhoneHost.waitFor(() -> frameWidth(surface) == 160, 20000));
        phone.tap(R.id.share_icon);
        phone.runFor(Duration.ofSeconds(1));
        return phone;
    }

    /**
     * Reads the private frameWidth of the surface's renderer by reflection and returns 0 while no
     * renderer exists yet. The surface must be a VideoPlayerGLSurface or the cast throws.
     */
    static int frameWidth(View surface) {
        try {
            MyGLRenderer r = ((VideoPlayerGLSurface) surface).getGLRenderer();
            Field w = MyGLRenderer.class.getDeclaredField("frameWidth");
            w.setAccessible(true);
            return r == null ? 0 : w.getInt(r);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads four bytes as a big-endian unsigned 32-bit value. The first byte is masked with 0xFFL
     * so the shift is done in long: bytes 80 00 00 00 give 2147483648, not a negative int.
     */
    private static long u32(byte[] b, int at) {
        return ((b[at] & 0xFFL) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }

    /**
     * The app saves snapshots and recordings in the Tend folder on external storage, which setup
     * marks as mounted.
     */
    static File tendFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Tend");
    }

    /**
     * Returns a file only when exactly one name in the folder ends with the suffix. It returns
     * null when the folder is missing (listFiles gives null), when nothing matches, or when
     * several files match.
     */
    static File saved(String suffix) {
        File[] files = tendFolder().listFiles((dir, n) -> n.endsWith(suffix));
        return files == null || files.length != 1 ? null : files[0];
    }

    /**
     * Backs out of the camera controls (a shown help overlay or the share panel takes the first
     * press), then closes the Live tab: left alive in this JVM it would answer later tests' taps on
     * the video while its camera is online.
     */
    static void leaveTheControls(PhoneHost phone) {
        // Up to three back presses are allowed, because an overlay or the share panel can take a
        // press without leaving the controls. A null phone, from a test that never logged in,
        // skips both steps.
        for (int i = 0; i < 3 && phone != null && phone.current() instanceof CameraControlsActivity; i++) {
            phone.current().onBackPressed();
            phone.runFor(Duration.ofSeconds(1));
        }
        if (phone != null && phone.current() instanceof MainActivity) {
            phone.current().finish();
            phone.runFor(Duration.ofSeconds(1));
        }
    }

    /**
     * Runs after each test even when it failed. The order matters: leave the screens, take the
     * camera offline, stop the player, then log out.
     */
    @After
    public void leaveTheControls() {
        leaveTheControls(phone);
        if (cameraAlias != null) {
            Hub.get().camera(cameraAlias).setOnline(false);
            Device device = DevicesManager.getInstance().getDeviceByAlias(cameraAlias);
            // Waits at most 50 × 100 ms = 5 s for the app to see the camera go offline, so no
            // stream is still live when the next test starts.
            for (int i = 0; i < 50 && device != null && device.getStatus().isOnline(); i++) {
                phone.runFor(Duration.ofMillis(100));
            }
        }
        // Stops the shared player singleton, whose state would otherwise carry into the next test.
        TendVideoPlayerUtil.SHARED_INSTANCE.stopVideo();
        AuthenticationManager.getInstance().logout();
    }

    @Test
    public void snapshotSavesTheLastFrameOfAnH264Stream() throws Exception {
        PhoneHost phone = shareControlOfANewCamera(3);

        phone.tap(R.id.capture_image);
        phone.runFor(Duration.ofSeconds(1));
        File jpg = saved(".jpg");
        assertNotNull(jpg);
        BufferedImage image = ImageIO.read(jpg);
        assertEquals(160, image.getWidth());
        assertEquals(120, image.getHeight());
        // The camera's picture: a strongly coloured field behind a white bar a tenth of its width.
        int coloured = 0;
        // Samples the middle row (y = 60 of 120) across all 160 columns.
        for (int x = 0; x < 160; x++) {
            int rgb = image.getRGB(x, 60);
            int r = rgb >> 16 & 0xff;
            int g = rgb >> 8 & 0xff;
            int b = rgb & 0xff;
            // A pixel counts as coloured when its largest and smallest channels differ by more
            // than 80. White or grey pixels have a spread near 0 and are not counted.
            coloured += Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 80 ? 1 : 0;
        }
        // The white bar covers a tenth of 160, which is 16 pixels, leaving up to 144 coloured
        // ones. Requiring more than 120 leaves room for blurred edges but fails on a grey or blank
        // image.
        assertTrue("coloured pixels " + coloured, coloured > 120);
    }

    @Test
    public void recordingAnMjpegStreamWritesAnMp4OfItsFramesThroughThePhonesEncoder() throws Exception {
        PhoneHost phone = shareControlOfANewCamera(2);

        // Moves the camera/video toggle to its left position, so the capture button records
        // instead of taking a snapshot.
        phone.current().findViewById(R.id.cam_video_toggle).findViewById(R.id.left_pos_icon).performClick();
        phone.runFor(Duration.ofSeconds(1));
        phone.tap(R.id.capture_image);
        phone.runFor(Duration.ofSeconds(1));
        List<String> texts = PhoneHost.texts(phone.current());
        // Right after the start the timer reads 0:00 or 0:01, depending on timing. "No audio" is
        // shown because the camera sends no sound.
        assertTrue(texts.toString(), (texts.contains("0:00") || texts.contains("0:01")) && texts.contains("No audio"));
        assertTrue(TendVideoPlayerUtil.SHARED_INSTANCE.isRecording());
        // The record timer counts real seconds; the app ignores a second press within two.
        assertTrue(PhoneHost.waitFor(() -> PhoneHost.texts(phone.current()).contains("0:03"), 20000));

        phone.tap(R.id.capture_image);
        phone.runFor(Duration.ofSeconds(1));
        // The second press stops the recording, and the "No audio" label goes away with it.
        assertFalse(TendVideoPlayerUtil.SHARED_INSTANCE.isRecording());
        assertFalse(PhoneHost.texts(phone.current()).contains("No audio"));

        File mp4File = saved(".mp4");
        assertNotNull(mp4File);
        byte[] mp4 = Files.readAllBytes(mp4File.toPath());
        List<String> boxes = new ArrayList<>();
        // Walks the top-level MP4 boxes. Each box starts with a 4-byte big-endian size and a
        // 4-byte type, and the size is the step to the next box.
        for (int at = 0; at + 8 <= mp4.length; ) {
            long size = u32(mp4, at);
            boxes.add(new String(mp4, at + 4, 4, "US-ASCII"));
            // A size of 1 means a 64-bit size follows in bytes 8 to 15. For example, header 00 00
            // 00 01 'mdat' followed by 00 00 00 00 00 01 00 00 gives a step of 65536.
            at += size == 1 ? (int) ((u32(mp4, at + 8) << 32) | u32(mp4, at + 12)) : (int) size;
        }
        // Asserts the exact order, with moov after mdat, so the sample tables are written once the
        // recording ends.
        assertEquals(List.of("ftyp", "mdat", "moov"), boxes);
        // ISO-8859-1 maps every byte to exactly one char, so string indexes equal byte offsets and
        // stsz can be used with u32. avc1 and avcC show the MJPEG frames were stored as H.264.
        String text = new String(mp4, "ISO-8859-1");
        assertTrue(text.contains("avc1") && text.contains("avcC"));
        // stsz: version and flags, sample size, sample count.
        int stsz = text.indexOf("stsz");
        // stsz holds the offset of the type field, so the sample count is at +12. For example,
        // with the type at 1000 the version and flags are at 1004, the sample size at 1008 and the
        // count at 1012.
        assertTrue("video samples", u32(mp4, stsz + 12) > 0);
    }
}
