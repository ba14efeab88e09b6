/*
 * Checks the conditions that snapshot and recording depend on. With the storage permission not yet
 * granted, pressing Share on an MJPEG camera opens the permission request and disables capture
 * until the result reaches MediaFragment, and a snapshot of that stream then saves no JPEG. A
 * second test plays an H.264 camera straight from the Live tab and checks that frames are drawn,
 * that RTP segments left the hub camera and that the hub received the video-send command.
 * liveTabWithACamera prepares storage, the GLES 2 configuration and the login, and leave() reuses
 * CameraMediaTest's exit path before taking the camera offline.
 */
package com.elmevel.tendsecure.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.CameraControlsActivity;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.fragment.CameraControlsUI.MediaFragment;
import com.elmevel.tendsecure.host.PhoneHost;
import com.renriza.mobilesdk.AuthenticationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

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

/** What snapshot and recording rest on: the storage permission, the stream's codec and the phone's H.264 decoder. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotRecordingTest {

    private final Store store = StandIns.start().store;
    private Store.Device camera;
    private PhoneHost phone;

    /** A new owner of one camera streaming in the given codec, logged in on the Live tab. */
    private PhoneHost liveTabWithACamera(int codec) {
        String name = "snap" + Store.nextId();
        Store.Account me = store.createAccount(name, "secret-pw", name + "@example.com");
        camera = store.addDevice(me.id, me.alias + ":cam1", "Hall", "Tend Cam");
        camera.videoCodec = codec;
        // Unlike CameraMediaTest, no storage permission is granted here, so the first test can
        // watch the app request it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles2);
        phone = PhoneHost.logIn(name, "secret-pw");
        assertNotNull(phone.runUntil(MainActivity.class, Duration.ofSeconds(30)));
        phone.runFor(Duration.ofSeconds(1));
        return phone;
    }

    @After
    public void leave() {
        // Unlike CameraMediaTest's cleanup, this does not wait for the app to see the camera go
        // offline.
        CameraMediaTest.leaveTheControls(phone);
        if (camera != null) {
            Hub.get().camera(camera.alias).setOnline(false);
        }
        TendVideoPlayerUtil.SHARED_INSTANCE.stopVideo();
        AuthenticationManager.getInstance().logout();
    }

    @Test
    public void captureWaitsForTheStoragePermissionAndAnMjpegSnapshotSavesNothing() {
        PhoneHost phone = liveTabWithACamera(2);
        phone.tap(R.id.camera_full_view_layout);
        assertNotNull(phone.runUntil(CameraControlsActivity.class, Duration.ofSeconds(5)));
        View surface = phone.current().findViewById(R.id.glSurfaceView);
        // Waits up to 20000 ms for the renderer's width to reach 160, which means MJPEG frames are
        // being drawn.
        assertTrue("MJPEG frames shown", PhoneHost.waitFor(() -> CameraMediaTest.frameWidth(surface) == 160, 20000));
        phone.current().findViewById(R.id.share_icon).performClick();
        // Runs the work posted to the main looper by the click, so the permission request has been
        // started before the next started activity is read.
        ShadowLooper.idleMainLooper();

        // The system's permission dialog opens; the user allows.
        Intent ask = shadowOf(phone.current()).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        View capture = phone.current().findViewById(R.id.capture_image);
        // Capture stays disabled while the permission request is pending.
        assertFalse(capture.isEnabled());
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertTrue(Arrays.asList(shadowOf(phone.current()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Robolectric does not answer the request by itself. The test grants the permission and
        // delivers a granted result with request code 1 to every MediaFragment on screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        for (Fragment f : ((AppCompatActivity) phone.current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof MediaFragment) {
                f.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
            }
        }
        // Capture becomes enabled only after the fragment receives the granted result.
        assertTrue(capture.isEnabled());

        // doSnapShot keeps only the NV12 frames of H.264 streams; MJPEG frames are decoded to ARGB.
        phone.tap(R.id.capture_image);
        phone.runFor(Duration.ofSeconds(1));
        // saved returns null, so no JPEG was written for the MJPEG stream.
        assertNull(CameraMediaTest.saved(".jpg"));
    }

    @Test
    public void liveTabPlaysAnH264CameraOverRtpThroughThePhonesDecoder() {
        PhoneHost phone = liveTabWithACamera(3);
        HubCamera hubCamera = Hub.get().camera(camera.alias);
        ViewGroup pager = phone.current().findViewById(R.id.frag_live_view_pager);
        View page = null;
        // Picks the pager child whose name label reads "Hall", the display name this test gave its
        // camera.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            if ("Hall".equals(((TextView) p.findViewById(R.id.camera_display_name)).getText().toString())) {
                page = p;
            }
        }
        assertNotNull(page);
        // Starts playback on that page only, inside the Live tab, without opening the camera
        // controls.
        page.findViewById(R.id.play_icon_layout).performClick();
        View surface = page.findViewById(R.id.glSurfaceView);
        assertTrue("H.264 frames shown", PhoneHost.waitFor(() -> CameraMediaTest.frameWidth(surface) == 160, 20000));
        // At least one segment sent by the hub camera shows the video went over RTP.
        assertTrue(hubCamera.rtpSegmentsSent.get() > 0);
        // Matches the exact command text the hub logged: camera alias, command name, owner alias,
        // then the trailing field.
        assertTrue(Hub.get().received.contains(camera.alias + "|require-video-send|"
                + store.accountById(camera.ownerId).alias + "|9|"));
    }
}
