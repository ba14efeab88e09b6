/*
 * Checks the tutorial tips on the main camera page and the talkback help shown on the camera
 * controls screen. Before each test the shared video player is stopped and TutorialFragment's
 * static fragmentBeingShown flag is cleared by reflection; after each test the session ends.
 * loginWithCamera makes an account with one camera and waits for the main screen. The helpers find
 * a tip by its fragment tag, poll for it in 100 ms steps, dismiss it with a touch, and find the
 * help overlay by its dialog tag. Each dismissed tip is recorded in SharedPrefsHelper, and the
 * tests read those records back.
 */
package com.elmevel.tendsecure.fragment.Tutorials;

import android.Manifest;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.activity.CameraControlsActivity;
import com.elmevel.tendsecure.events.main.MAVideoPlayerClickEvent;
import com.elmevel.tendsecure.fragment.CameraControlsUI.OverlayHelpDialogFragment;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.activity.OnboardIntroductionActivity;
import com.elmevel.tendsecure.host.PhoneHost;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.TendVideoPlayerUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TipsTest {

    private final Store store = StandIns.start().store;

    /** A stream left running by an earlier test would keep feeding the shared player. */
    @Before
    public void stopLiveView() throws Exception {
        TendVideoPlayerUtil.SHARED_INSTANCE.stopVideo();
        // A tip left on an earlier test's screen is never destroyed under Robolectric and would
        // block every new one.
        Field shown = TutorialFragment.class.getDeclaredField("fragmentBeingShown");
        shown.setAccessible(true);
        // The field is static, so setBoolean takes null as its target object.
        shown.setBoolean(null, false);
    }

    /** Leaves the app logged out with its live view stopped, as the next test expects of a fresh start. */
    @After
    public void logOut() {
        PhoneHost.endSession();
    }

    private static TutorialFragment tutorial(FragmentActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("TutorialFragment");
        // A fragment still registered under the tag but no longer added counts as gone, so a
        // dismissed tip reads as null.
        return f instanceof TutorialFragment && f.isAdded() ? (TutorialFragment) f : null;
    }

    private static TutorialFragment waitForTutorial(PhoneHost phone, FragmentActivity activity, int seconds) {
        // Steps of 100 ms, at most seconds × 10 of them: 5 gives 50 steps, or 5 s of phone time;
        // polling stops as soon as a tip appears, and null comes back if none ever does.
        for (int i = 0; i < seconds * 10 && tutorial(activity) == null; i++) {
            phone.runFor(Duration.ofMillis(100));
        }
        return tutorial(activity);
    }

    private static void touch(PhoneHost phone, TutorialFragment tip) {
        View view = tip.getView();
        // A press and release at (10, 10) inside the tip's view counts as a tap; the 300 ms after
        // it gives the tip time to record itself and go away.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        phone.runFor(Duration.ofMillis(300));
    }

    private static DialogFragment overlay(FragmentActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // The "dialog" tag can belong to other dialogs, so only an added OverlayHelpDialogFragment
        // counts as the help.
        return f instanceof OverlayHelpDialogFragment && f.isAdded() ? (DialogFragment) f : null;
    }

    private PhoneHost loginWithCamera() {
        String name = "tips" + Store.nextId();
        Store.Account me = store.createAccount(name, "secret-pw", name + "@example.com");
        store.addDevice(me.id, me.alias + ":cam1", "Nursery", "Tend Cam");
        PhoneHost phone = PhoneHost.logIn(name, "secret-pw");
        // runUntil gives the activity once it is current, or null after 30 s.
        assertNotNull(phone.runUntil(MainActivity.class, Duration.ofSeconds(30)));
        return phone;
    }

    @Test
    public void cameraPageTipsShowOnceEach() {
        PhoneHost phone = loginWithCamera();
        MainActivity main = (MainActivity) phone.current();
        // The first tip on the camera page is the premium-service one, pointing at the
        // subscription row.
        TutorialFragment premium = waitForTutorial(phone, main, 5);
        assertNotNull("the subscription row points its tip", premium);
        assertEquals(TutorialFragment.TUTORIAL_PREMIUM_SERVICE, premium.getTutorialMode());
        touch(phone, premium);
        assertTrue(SharedPrefsHelper.isTutorialPageShown(main, TutorialFragment.TUTORIAL_PREMIUM_SERVICE));

        phone.tap(R.id.play_icon_layout);
        // Starting the video brings the tap tip; up to 20 s are allowed for the stream to begin.
        TutorialFragment tap = waitForTutorial(phone, main, 20);
        assertNotNull(tap);
        assertEquals(TutorialFragment.TUTORIAL_VIDEO_TAP, tap.getTutorialMode());
        touch(phone, tap);
        assertTrue(SharedPrefsHelper.isTutorialPageShown(main, 1));

        // The double-tap tip follows on its own once the tap tip is dismissed, so only 3 s are
        // allowed.
        TutorialFragment doubleTap = waitForTutorial(phone, main, 3);
        assertNotNull(doubleTap);
        assertEquals(TutorialFragment.TUTORIAL_VIDEO_DOUBLE_TAP, doubleTap.getTutorialMode());
        touch(phone, doubleTap);
        assertTrue(SharedPrefsHelper.isTutorialPageShown(main, 2));
        assertFalse(TutorialFragment.isFragmentBeingShown());

        // Asking again, with the default call and with the premium mode explicitly, shows nothing,
        // because every tip is already recorded as shown.
        main.showTutorialPage();
        main.showTutorialPage(TutorialFragment.TUTORIAL_PREMIUM_SERVICE, 300);
        phone.runFor(Duration.ofSeconds(2));
        assertNull(tutorial(main));
    }

    @Test
    public void talkbackHelpShowsOnTheFirstMicrophoneTapOnly() {
        // Granting RECORD_AUDIO up front lets the microphone tap go ahead without a runtime
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The overlay help is marked as already shown, so the help that opens on the microphone
        // tap is the talkback one.
        SharedPrefsHelper.setOverlayHelpShownStatus(RuntimeEnvironment.getApplication(), true);
        PhoneHost phone = loginWithCamera();
        phone.runFor(Duration.ofSeconds(3));
        // Posting this click event on the bus opens the camera controls screen, which the test
        // then waits for.
        EventBus.getDefault().post(new MAVideoPlayerClickEvent(true, false));
        CameraControlsActivity controls = phone.runUntil(CameraControlsActivity.class, Duration.ofSeconds(5));
        assertNotNull(controls);
        phone.runFor(Duration.ofSeconds(1));

        phone.tap(R.id.microphone_icon);
        phone.runFor(Duration.ofMillis(500));
        DialogFragment help = overlay(controls);
        assertNotNull(help);
        // Clicks the help button page by page until the talkback help is recorded, at most 10
        // times; a three-page help would stop after the third click.
        for (int page = 0; page < 10 && !SharedPrefsHelper.getTalkbackHelpShownStatus(controls); page++) {
            help.getDialog().findViewById(R.id.onboard_overlay_help_button).performClick();
            phone.runFor(Duration.ofMillis(500));
        }
        assertTrue(SharedPrefsHelper.getTalkbackHelpShownStatus(controls));
        phone.runFor(Duration.ofSeconds(2));
        assertNull(overlay(controls));

        phone.tap(R.id.microphone_icon);
        phone.runFor(Duration.ofMillis(500));
        // Neither of the two further taps brings the help back, because it is recorded as shown.
        phone.tap(R.id.microphone_icon);
        phone.runFor(Duration.ofMillis(500));
        assertNull(overlay(controls));

        phone.tap(R.id.actionbar_back_arrow);
        assertNotNull(phone.runUntil(MainActivity.class, Duration.ofSeconds(5)));
    }
}
