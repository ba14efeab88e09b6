/*
 * Robolectric tests of the camera controls panel, built on the helpers `CameraControlsPhone`
 * provides: `newCamera`, `openControls`, `phone`, `camera()`, `until`, `slide`, `white` and
 * `color`. Each test creates a camera with given capabilities and settings JSON, opens the
 * controls, and picks a control icon. It then presses the shared toggle and moves the slider,
 * polling the camera's live settings (the "spk" object or the first "lightList" entry) until the
 * expected change arrives. Icon colour and the slider's enabled state show on the phone side
 * whether a control is active or available.
 */
package com.elmevel.tendsecure.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.util.AppAudioPlayer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.CameraMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Camera controls jobs: minion phrases, listening, white noise and the night light. */
@RunWith(RobolectricTestRunner.class)
public class CameraSoundAndLightTest extends CameraControlsPhone {

    @Test
    public void minionPhrasePlaysAtTheCameraAndTheVolumeIsSet() {
        // Firmware "1.00.09" is accepted for phrases; the test at the end of the file uses
        // "1.00.07" and gets the upgrade dialog instead.
        newCamera("MinionCam", "{}", "{}").firmwareVer = "1.00.09";
        openControls(false);
        phone.tap(R.id.random_minion_icon);
        phone.runFor(Duration.ofSeconds(1));
        View say = phone.current().findViewById(R.id.camera_controls_toggle_icon);
        long t = SystemClock.uptimeMillis();
        // The toggle is pressed with a lone `ACTION_DOWN` at (10, 10), using the same down time
        // and event time. No release follows, and the phrase is expected to start from the press
        // alone.
        say.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue("phrase plays", until(() -> spk().has("playbackTrack"), 5));
        // Phrase tracks sent to the camera start with "m", and the playback status must be "play".
        assertTrue(spk().get("playbackTrack").getAsString().startsWith("m"));
        assertEquals("play", spk().get("playbackStatus").getAsString());
        // The toggle must become enabled again, which the test takes as the phrase being done.
        assertTrue("ready again", until(say::isEnabled, 5));

        slide(8);
        assertTrue("volume set", until(() -> spk().get("vol").getAsInt() == 8, 5));
    }

    @Test
    public void listenPlaysTheCameraSoundAndSetsThePhoneVolume() {
        newCamera("Tend Cam", "{}", "{}");
        openControls(false);
        assertFalse(phone.current().findViewById(R.id.random_minion_icon).isShown());
        // Counts the segments already sent, so the check below needs more than 5 new ones after
        // Listen starts.
        int before = camera().audioSegmentsSent.get();
        phone.tap(R.id.speaker_icon);
        phone.runFor(Duration.ofMillis(500));
        phone.tap(R.id.camera_controls_toggle_icon);
        assertTrue("camera sound arrives", until(() -> camera().audioSegmentsSent.get() > before + 5, 15));
        assertTrue(AppAudioPlayer.isPlayingAudio());
        assertEquals(white(), color(R.id.speaker_icon));

        slide(3);
        AudioManager audio = (AudioManager) phone.current().getSystemService(Context.AUDIO_SERVICE);
        // Listening sets the phone's music stream volume. White noise and phrases set the camera's
        // "vol" instead.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        phone.tap(R.id.camera_controls_toggle_icon);
        assertFalse(AppAudioPlayer.isPlayingAudio());
        // Both the media and the streams running at the camera for this session must drop to zero.
        assertTrue("sound stops", until(() -> CameraMedia.running(camera(), false) == 0 && camera().runningStreams(false) == 0, 5));
    }

    @Test
    public void whiteNoiseStartsStopsAndSetsTheVolumeAtTheCamera() {
        newCamera("Tend Cam", "{}", "{}");
        openControls(false);
        phone.tap(R.id.music_icon);
        phone.runFor(Duration.ofMillis(500));
        phone.tap(R.id.camera_controls_toggle_icon);
        assertTrue("playing", until(() -> "play".equals(spk().get("playbackStatus").getAsString()), 5));
        // White noise plays track "t1"; an active control's icon turns white.
        assertEquals("t1", spk().get("playbackTrack").getAsString());
        assertEquals(white(), color(R.id.music_icon));

        slide(7);
        assertTrue("volume", until(() -> spk().get("vol").getAsInt() == 7, 5));
        phone.tap(R.id.camera_controls_toggle_icon);
        assertTrue("stopped", until(() -> "stop".equals(spk().get("playbackStatus").getAsString()), 5));
        // The volume set while playing stays in the camera's speaker settings after playback
        // stops.
        assertEquals(7, cam.settings.getAsJsonObject("spk").get("vol").getAsInt());
    }

    /** The speaker settings the camera runs with. */
    private JsonObject spk() {
        // Reads the camera's settings again on every call, so polling lambdas see updates as they
        // arrive.
        return camera().settings.getAsJsonObject("spk");
    }

    /**
     * One night light with intensity from 0 to 10, the switch states on, off and program, the
     * programs on and off, and a settable intensity.
     */
    private static final String NIGHT_LIGHT = "{\"lightList\":[{\"type\":\"nightlight\",\"intensityMin\":0,\"intensityMax\":10,"
            + "\"switchStateList\":[\"on\",\"off\",\"program\"],\"programList\":[\"on\",\"off\"],\"setIntensity\":true}]}";

    private JsonObject light() {
        return camera().settings.getAsJsonArray("lightList").get(0).getAsJsonObject();
    }

    @Test
    public void nightLightTurnsOnAndOffAndTakesItsBrightness() {
        // The light starts off at intensity 4, and the slider must show 4 before anything is
        // toggled.
        newCamera("Tend Cam", NIGHT_LIGHT, "{\"lightList\":[{\"switchState\":\"off\",\"intensity\":4}]}");
        openControls(false);
        phone.tap(R.id.brightness_icon);
        phone.runFor(Duration.ofMillis(500));
        assertEquals(4, ((SeekBar) phone.current().findViewById(R.id.camera_controls_seek_bar)).getProgress());
        phone.tap(R.id.camera_controls_toggle_icon);
        // Turning the light on sets switchState to "program" with program "on". The `has` check
        // keeps the poll from failing before the key exists.
        assertTrue("light on", until(() -> "on".equals(light().has("program") ? light().get("program").getAsString() : null), 5));
        assertEquals("program", light().get("switchState").getAsString());
        assertEquals(4, light().get("intensity").getAsInt());
        assertEquals(white(), color(R.id.brightness_icon));

        slide(9);
        assertTrue("brightness", until(() -> light().get("intensity").getAsInt() == 9, 5));
        phone.tap(R.id.camera_controls_toggle_icon);
        assertTrue("light off", until(() -> "off".equals(light().get("program").getAsString()), 5));
        // Switching off changes only the program and keeps the brightness the slider set.
        assertEquals(9, light().get("intensity").getAsInt());
    }

    @Test
    public void minionPhrasesOnOldFirmwareAskForAnUpgradeAndPlayNothing() {
        newCamera("MinionCam", "{}", "{}").firmwareVer = "1.00.07";
        openControls(false);
        phone.tap(R.id.random_minion_icon);
        phone.runFor(Duration.ofSeconds(1));
        View say = phone.current().findViewById(R.id.camera_controls_toggle_icon);
        long t = SystemClock.uptimeMillis();
        say.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        phone.runFor(Duration.ofSeconds(1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(phone.current().getString(R.string.dialog_firmware_upgrade), shadowOf(dialog).getMessage().toString());
        assertTrue(say.isEnabled());
        // The dialog asks for a firmware upgrade, the toggle stays usable, and no track reaches
        // the camera.
        assertFalse(spk().has("playbackTrack"));
    }

    @Test
    public void aCameraWithoutPlaybackOrLightShowsThoseControlsOff() {
        // Speaker playback is off and no light list exists, so for both icons the slider stays
        // disabled and the icon stays non-white, even after toggling. No settings change may reach
        // the camera.
        newCamera("Tend Cam", "{\"spk\":{\"playback\":false}}", "{}");
        openControls(false);
        for (int icon : new int[] {R.id.music_icon, R.id.brightness_icon}) {
            phone.tap(icon);
            phone.runFor(Duration.ofMillis(500));
            assertFalse(phone.current().findViewById(R.id.camera_controls_seek_bar).isEnabled());
            phone.tap(R.id.camera_controls_toggle_icon);
            phone.runFor(Duration.ofSeconds(1));
            assertFalse(phone.current().findViewById(R.id.camera_controls_seek_bar).isEnabled());
            assertFalse(white() == color(icon));
        }
        assertTrue(camera().settingsChanges.isEmpty());
    }
}
