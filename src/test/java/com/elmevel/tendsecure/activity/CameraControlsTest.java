/*
 * Robolectric tests of CameraControlsActivity, built on CameraControlsPhone. Each test makes a
 * camera from capability and settings JSON with newCamera and opens the controls with
 * openControls, from a double tap on the video or from Full view. It then sends touch gestures
 * made by fingers or taps views directly. The results are polled with until on two sides: the
 * camera's own settings from the Hub (lens, viewState) and what the app learns through
 * DevicesManager (appViewState, appLens). Talk back, the voice effect, the help overlay and the
 * permission-denied path are checked the same way, against the Hub camera's counters and the store
 * device's uiSettings.
 */
package com.elmevel.tendsecure.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.fragment.CameraControlsUI.OverlayHelpDialogFragment;
import com.elmevel.tendsecure.host.PhoneHost;
import com.elmevel.tendsecure.model.OverlayFeaturesEnum;
import com.elmevel.tendsecure.util.AppAudioPlayer;
import com.elmevel.tendsecure.util.DigitalPTZUtil;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.TendVideoPlayerUtil;
import com.google.gson.JsonObject;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ViewModes;
import com.renriza.mobilesdk.ViewState;
import com.renriza.mobilesdk.ViewStateForCam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Camera controls jobs: pinch zoom and pan, the view switch of two lenses, talk back and the help overlays. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest extends CameraControlsPhone {

    /** A finger pinching the video open: two fingers moving apart, then lifted. */
    private void pinchOpen(View video) {
        long t = SystemClock.uptimeMillis();
        // The first finger's x steps 80, 60, 40, 20 and the second is 320 minus that (240 to 300),
        // so the gap grows from 160 to 280 pixels.
        int[] spread = {80, 60, 40, 20};
        video.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, spread[0]));
        // The pointer index 1 is shifted into the action, marking the second finger's touch-down.
        video.dispatchTouchEvent(fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), spread[0], 320 - spread[0]));
        for (int i = 1; i < spread.length; i++) {
            video.dispatchTouchEvent(fingers(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, spread[i], 320 - spread[i]));
        }
        // The second finger lifts at index 1, with both fingers at their last spots, 20 and 300.
        video.dispatchTouchEvent(fingers(t, t + 100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 300));
        video.dispatchTouchEvent(fingers(t, t + 110, MotionEvent.ACTION_UP, 20));
        // Half a second lets the zoom be sent and applied before the caller starts polling.
        phone.runFor(Duration.ofMillis(500));
    }

    /** A quick swipe to the right across the video. */
    private void swipeRight(View video) {
        long t = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, 40));
        // x moves 90, 140, 190, then lifts at 240, which is 200 pixels to the right in 80 ms.
        for (int i = 1; i < 4; i++) {
            video.dispatchTouchEvent(fingers(t, t + 20 * i, MotionEvent.ACTION_MOVE, 40 + 50 * i));
        }
        video.dispatchTouchEvent(fingers(t, t + 80, MotionEvent.ACTION_UP, 240));
        phone.runFor(Duration.ofMillis(500));
    }

    /**
     * One pointer is made for each x, with ids 0 to n-1, all at y 60, as fingers with pressure and
     * size 1.
     */
    private static MotionEvent fingers(long down, long t, int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 60;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // After the coordinates come metaState, buttonState, x and y precision of 1, and then
        // deviceId, edgeFlags, source and flags of 0.
        return MotionEvent.obtain(down, t, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The view state of the lens (0 or 1) as the camera stand-in runs with it. */
    private JsonObject lens(int i) {
        // Reads cam.viewState.camStateList from the Hub camera's settings; this throws if the
        // camera never received a view state.
        return camera().settings.getAsJsonObject("cam").getAsJsonObject("viewState")
                .getAsJsonArray("camStateList").get(i).getAsJsonObject();
    }

    /**
     * Pan and tilt run from -50 to 50, and zoom from 10 to 100.
     */
    private static final String CROP_PTZ = "{\"name\":\"cropPtz\",\"type\":\"cropPtz\",\"pMin\":-50,\"pMax\":50,"
            + "\"tMin\":-50,\"tMax\":50,\"zMin\":10,\"zMax\":100,\"fov\":100}";

    @Test
    public void pinchZoomAndPanAreSavedAtTheCamera() {
        // One lens offering only cropPtz, starting at pan 0, tilt 0 and zoom 100.
        newCamera("Tend Cam", "{\"cam\":{\"viewModes\":{\"viewportModeList\":[\"singleCam\"],\"cams\":1,"
                        + "\"camModeList\":[[\"cropPtz\"]],\"camModeDefinitionList\":[" + CROP_PTZ + "]}}}",
                "{\"cam\":{\"viewState\":{\"mode\":\"singleCam\",\"cam\":1,\"camStateList\":[{\"mode\":\"cropPtz\",\"p\":0,\"t\":0,\"z\":100}]}}}");
        CameraControlsActivity controls = openControls(true);
        // With a single lens there is nothing to switch, so the lens toggle stays hidden.
        assertFalse(controls.findViewById(R.id.camera_toggle).isShown());
        View video = controls.findViewById(R.id.glSurfaceView);
        assertTrue(video.isShown() && TendVideoPlayerUtil.SHARED_INSTANCE.isFullScreenMode());
        // The app reports CROP_PTZ for lens 0 only after the camera's view state has reached it.
        assertTrue(until(() -> appLens().getMode() == ViewModes.ViewModeType.CROP_PTZ, 5));

        pinchOpen(video);
        // The pinch moves zoom from 100 to 90, and both the camera and the app must agree.
        assertTrue("zoom saved", until(() -> lens(0).get("z").getAsDouble() == 90 && appLens().getZoom() == 90, 5));
        swipeRight(video);
        // The swipe pans to -10 and leaves the zoom at 90.
        assertTrue("pan saved", until(() -> lens(0).get("p").getAsDouble() == -10 && appLens().getPan() == -10, 5));
        assertEquals(90, lens(0).get("z").getAsDouble(), 0);
        // cam is the store's copy of the device, so the store also keeps lens 0 in cropPtz mode.
        assertEquals("cropPtz", cam.settings.getAsJsonObject("cam").getAsJsonObject("viewState")
                .getAsJsonArray("camStateList").get(0).getAsJsonObject().get("mode").getAsString());
    }

    @Test
    public void twoLensCameraSwitchesBetweenFullViewAndRegionOfInterest() {
        // Two lenses: the first is fixedView only and the second cropPtz, with lens 1 active at
        // the start.
        newCamera("Tend Cam", "{\"cam\":{\"viewModes\":{\"viewportModeList\":[\"singleCam\"],\"cams\":2,"
                        + "\"camModeList\":[[\"fixedView\"],[\"cropPtz\"]],\"camModeDefinitionList\":[" + CROP_PTZ + "]}}}",
                "{\"cam\":{\"viewState\":{\"mode\":\"singleCam\",\"cam\":1,\"camStateList\":[{\"mode\":\"fixedView\"},"
                        + "{\"mode\":\"cropPtz\",\"p\":0,\"t\":0,\"z\":100}]}}}");
        CameraControlsActivity controls = openControls(false);
        View toggle = controls.findViewById(R.id.camera_toggle);
        assertTrue(toggle.isShown());

        toggle.findViewById(R.id.right_pos_icon).performClick();
        // The right icon selects lens 2 and the left one lens 1; each change is checked at the
        // camera and in the app.
        assertTrue("region of interest", until(() -> viewState().get("cam").getAsInt() == 2 && appViewState().getCam() == 2, 5));
        toggle.findViewById(R.id.left_pos_icon).performClick();
        assertTrue("full view", until(() -> viewState().get("cam").getAsInt() == 1 && appViewState().getCam() == 1, 5));
    }

    private JsonObject viewState() {
        return camera().settings.getAsJsonObject("cam").getAsJsonObject("viewState");
    }

    /** The view state the app knows: the camera reports it through the hub (device-info VSTATE). */
    private ViewState appViewState() {
        return DevicesManager.getInstance().getDeviceByAlias(cam.alias).getSettings().getCamSettings().getViewState();
    }

    private ViewStateForCam appLens() {
        // Only the first lens is read; the tests that call this set up a single cropPtz lens.
        return appViewState().getCamStateList().get(0);
    }

    @Test
    public void talkBackReachesTheCameraAndTheVoiceEffectIsSaved() {
        newCamera("MinionCam", "{}", "{}");
        openControls(false);
        phone.tap(R.id.microphone_icon);
        phone.runFor(Duration.ofSeconds(1));
        View effects = phone.current().findViewById(R.id.effect_switch);
        // The right icon of the effect switch picks the minion effect, which is saved in the store
        // device's uiSettings under talkback.
        effects.findViewById(R.id.right_pos_icon).performClick();
        assertTrue("effect saved", until(() -> cam.uiSettings.has("talkback")
                && "minion".equals(cam.uiSettings.getAsJsonObject("talkback").get("effect").getAsString()), 5));
        assertTrue(PhoneHost.texts(phone.current()).contains("Minion voice"));

        View talk = phone.current().findViewById(R.id.talkback_icon);
        assertTrue(talk.isEnabled());
        long t = SystemClock.uptimeMillis();
        // The press is held while the app streams, and is released only after the camera has
        // counted ten packets.
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue("voice heard", until(() -> camera().talkbackPackets.get() >= 10, 20));
        // The release is stamped 3000 ms after the press.
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue("talk ends", until(() -> camera().talkbackStops.get() == 1, 10));
        // One press and one release must give exactly one start and one stop at the camera.
        assertEquals(1, camera().talkbackStarts.get());
        // The byte floor is ten times 160, which is 1600.
        assertTrue(camera().talkbackBytes.get() >= 10 * 160);
        // Audio playback is still on after talking ends.
        assertTrue(AppAudioPlayer.isPlayingAudio());

        // Closed and opened again, the panel shows the effect kept at the cloud.
        phone.tap(R.id.microphone_icon);
        phone.runFor(Duration.ofMillis(500));
        phone.tap(R.id.microphone_icon);
        phone.runFor(Duration.ofSeconds(1));
        assertTrue(PhoneHost.texts(phone.current()).contains("Minion voice"));
    }

    private Fragment overlay() {
        Fragment f = ((CameraControlsActivity) phone.current()).getSupportFragmentManager().findFragmentByTag("dialog");
        // A fragment under the tag that is not an OverlayHelpDialogFragment, or is no longer
        // added, counts as no overlay.
        return f instanceof OverlayHelpDialogFragment && f.isAdded() ? f : null;
    }

    /** Taps the overlay's button until it is done, at most the given number of pages. */
    private int pageThrough(int most) {
        int pages = 0;
        // The limit bounds the loop if the overlay never closes; each click gets 1.5 seconds to
        // move to the next page.
        while (overlay() != null && pages < most) {
            ((OverlayHelpDialogFragment) overlay()).getDialog().findViewById(R.id.onboard_overlay_help_button).performClick();
            pages++;
            phone.runFor(Duration.ofMillis(1500));
        }
        return pages;
    }

    @Test
    public void helpOverlayForTheControlsShowsOnce() {
        newCamera("Tend Cam", "{}", "{}");
        CameraControlsActivity controls = openControls(false);
        // The overlay waits for the first video frame, so up to 20 seconds are allowed.
        assertTrue("shown with the first frame", until(() -> overlay() != null, 20));
        assertEquals(OverlayHelpDialogFragment.MODE_CAM_CONTROLS, ((OverlayHelpDialogFragment) overlay()).getTutorialMode());
        // There is one page for each OverlayFeaturesEnum value, and the overlay closes after the
        // last one.
        assertEquals(OverlayFeaturesEnum.values().length, pageThrough(10));
        assertTrue(SharedPrefsHelper.getOverlayHelpShownStatus(controls));
        // Once the shown flag is saved, asking for the tutorial again shows nothing.
        controls.showOverlayTutorialPage();
        phone.runFor(Duration.ofMillis(500));
        assertNull(overlay());
    }

    @Test
    public void pinchOnACameraWithoutViewModesZoomsOnThePhoneOnly() {
        newCamera("Tend Cam", "{}", "{}");
        CameraControlsActivity controls = openControls(true);
        // zoomFloat is static, so it is reset here; a value left by an earlier test in the same
        // JVM would skew the check below.
        DigitalPTZUtil.zoomFloat = 1.0f;
        pinchOpen(controls.findViewById(R.id.glSurfaceView));
        assertTrue(DigitalPTZUtil.zoomFloat > 1.0f);
        phone.runFor(Duration.ofSeconds(1));
        // Without viewModes the zoom stays on the phone: the camera gets no settings change and no
        // viewState.
        assertTrue(camera().settingsChanges.isEmpty());
        assertFalse(camera().settings.getAsJsonObject("cam").has("viewState"));
    }

    @Test
    public void withoutTheMicrophonePermissionTalkStaysOffAndNoEffectIsOffered() {
        // The permission is denied before the controls open, so the microphone tap has to ask for
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        newCamera("Tend Cam", "{}", "{}");
        CameraControlsActivity controls = openControls(false);
        controls.findViewById(R.id.microphone_icon).performClick();
        // Idling the main looper lets the click's permission request run before the checks.
        ShadowLooper.idleMainLooper();
        // The system's permission screen is asked for; the user leaves it unanswered.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(controls).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(controls).getLastRequestedPermission().requestedPermissions[0]);
        phone.runFor(Duration.ofSeconds(1));
        assertFalse(controls.findViewById(R.id.effect_switch).isShown());
        View talk = controls.findViewById(R.id.talkback_icon);
        // With no answer, the effect switch stays hidden and the talk button disabled.
        assertFalse(talk.isEnabled());
        long t = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        phone.runFor(Duration.ofSeconds(3));
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 10, 10, 0));
        // Holding the disabled button for three seconds sends no audio, and no effect is saved.
        assertEquals(0, camera().talkbackPackets.get());
        assertFalse(cam.uiSettings.has("talkback"));
    }
}
