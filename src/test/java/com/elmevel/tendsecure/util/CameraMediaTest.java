package com.elmevel.tendsecure.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.activity.CameraControlsActivity;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.activity.OnboardIntroductionActivity;
import com.elmevel.tendsecure.host.PhoneHost;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Hub;
import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Snapshot and recording in the camera controls, against the hub camera's relay video (MJPEG). */
@RunWith(RobolectricTestRunner.class)
public class CameraMediaTest {

    private final Store store = StandIns.start().store;
    private String cameraAlias;
    private PhoneHost phone;

    /** Logs a new owner of one camera in, opens its full view and the Share control. */
    private PhoneHost shareControlOfANewCamera() {
        String name = "media" + Store.nextId();
        Store.Account me = store.createAccount(name, "secret-pw", name + "@example.com");
        cameraAlias = store.addDevice(me.id, me.alias + ":cam1", "Nursery", "Tend Cam").alias;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        // Advanced setting: media over the hub's relay.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("advanced_mode", true).putInt("media_connection_type", 1).commit();

        phone = PhoneHost.launch(PhoneHost.launcherIntent());
        assertNotNull(phone.runUntil(OnboardIntroductionActivity.class, Duration.ofSeconds(5)));
        phone.tap(R.id.login_btn);
        assertNotNull(phone.runUntil(AccountActivity.class, Duration.ofSeconds(5)));
        phone.type(R.id.login_username_edit, name).type(R.id.login_password_edit, "secret-pw").tap(R.id.continue_button);
        assertNotNull(phone.runUntil(MainActivity.class, Duration.ofSeconds(30)));
        phone.runFor(Duration.ofSeconds(1));
        phone.tap(R.id.camera_full_view_layout);
        assertNotNull(phone.runUntil(CameraControlsActivity.class, Duration.ofSeconds(5)));
        for (int i = 0; i < 100 && Hub.get().camera(cameraAlias).videoFramesSent.get() < 5; i++) {
            phone.runFor(Duration.ofMillis(200));
        }
        assertTrue("relay video plays", Hub.get().camera(cameraAlias).videoFramesSent.get() >= 5);
        phone.tap(R.id.share_icon);
        phone.runFor(Duration.ofSeconds(1));
        return phone;
    }

    private static long u32(byte[] b, int at) {
        return ((b[at] & 0xFFL) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }

    private static File tendFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Tend");
    }

    @After
    public void leaveTheControls() {
        if (phone != null && phone.current() instanceof CameraControlsActivity) {
            phone.current().onBackPressed();
            phone.runFor(Duration.ofSeconds(1));
        }
        // A Live tab left alive in this JVM would answer later tests' taps on the video while its
        // camera is online.
        if (phone != null && phone.current() instanceof MainActivity) {
            phone.current().finish();
            phone.runFor(Duration.ofSeconds(1));
        }
        if (cameraAlias != null) {
            Hub.get().camera(cameraAlias).setOnline(false);
            Device device = DevicesManager.getInstance().getDeviceByAlias(cameraAlias);
            for (int i = 0; i < 50 && device != null && device.getStatus().isOnline(); i++) {
                phone.runFor(Duration.ofMillis(100));
            }
        }
        TendVideoPlayerUtil.SHARED_INSTANCE.stopVideo();
        AuthenticationManager.getInstance().logout();
    }

    @Test
    public void snapshotFlashesTheLiveViewButSavesNoImageOfAnMjpegStream() {
        PhoneHost phone = shareControlOfANewCamera();
        View liveView = phone.current().findViewById(R.id.glSurfaceView);

        phone.tap(R.id.capture_image);
        assertEquals(View.INVISIBLE, liveView.getVisibility());
        phone.runFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, liveView.getVisibility());

        // doSnapShot keeps only NV12 frames of H.264 streams; MJPEG frames are decoded to ARGB.
        String[] saved = tendFolder().list();
        assertTrue(saved == null || saved.length == 0);
    }

    @Test
    public void recordingShowsItsTimerAndLeavesAnMp4InTheTendFolder() throws Exception {
        PhoneHost phone = shareControlOfANewCamera();
        phone.current().findViewById(R.id.cam_video_toggle).findViewById(R.id.left_pos_icon).performClick();
        phone.runFor(Duration.ofSeconds(1));

        phone.tap(R.id.capture_image);
        phone.runFor(Duration.ofSeconds(1));
        List<String> texts = PhoneHost.texts(phone.current());
        assertTrue(texts.toString(), texts.contains("0:00") && texts.contains("No audio"));
        assertTrue(TendVideoPlayerUtil.SHARED_INSTANCE.isRecording());
        // The record timer counts real seconds; the app ignores a second press within two.
        for (int i = 0; i < 200 && !PhoneHost.texts(phone.current()).contains("0:03"); i++) {
            phone.runFor(Duration.ofMillis(500));
        }
        assertTrue(PhoneHost.texts(phone.current()).contains("0:03"));

        phone.tap(R.id.capture_image);
        phone.runFor(Duration.ofSeconds(1));
        assertFalse(TendVideoPlayerUtil.SHARED_INSTANCE.isRecording());
        assertFalse(PhoneHost.texts(phone.current()).contains("No audio"));

        File[] files = tendFolder().listFiles();
        assertNotNull(files);
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".mp4"));
        byte[] mp4 = Files.readAllBytes(files[0].toPath());
        List<String> boxes = new ArrayList<>();
        for (int at = 0; at + 8 <= mp4.length; ) {
            long size = u32(mp4, at);
            boxes.add(new String(mp4, at + 4, 4, "US-ASCII"));
            at += size == 1 ? (int) ((u32(mp4, at + 8) << 32) | u32(mp4, at + 12)) : (int) size;
        }
        assertEquals(List.of("ftyp", "mdat", "moov"), boxes);
    }
}
