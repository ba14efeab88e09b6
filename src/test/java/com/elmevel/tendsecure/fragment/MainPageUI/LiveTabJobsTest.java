/*
 * Robolectric tests of the Live tab's other jobs: the face-profile prompt, the page shown with no
 * camera, service and product rows, and the app-rating prompt. Before each test, process-wide
 * statics and the player's singleton are reset by reflection, so no earlier test's state leaks in.
 * Each test builds an account and cameras in Store, grants services through Cloud, logs in via
 * LiveViewTest and drives the pager and tabs. Dialogs are read from Robolectric's dialog shadows
 * and counted over the whole test. The last test calls AppRatingTracker directly, with one gate
 * failing at a time.
 */
package com.elmevel.tendsecure.fragment.MainPageUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.FaceRecognitionActivity;
import com.elmevel.tendsecure.activity.WebViewActivity;
import com.elmevel.tendsecure.adapter.CircularViewPagerAdapter;
import com.elmevel.tendsecure.fragment.Tutorials.TutorialFragment;
import com.elmevel.tendsecure.host.PhoneHost;
import com.elmevel.tendsecure.util.AppRatingTracker;
import com.elmevel.tendsecure.util.Constants;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.TendVideoPlayerUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import standin.CameraMedia;
import standin.Cloud;
import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Live tab's other jobs: the face-profile prompt, the no-camera page, services and products, rating the app. */
@RunWith(RobolectricTestRunner.class)
public class LiveTabJobsTest {

    /**
     * StandIns starts per test instance; app is used for strings, preferences and
     * SharedPrefsHelper.
     */
    private final Store store = StandIns.start().store;
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Writes a static field by reflection, even a private one; the null receiver marks it static.
     * For a boolean field, Field.set unboxes the Boolean passed in.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * State that lives as long as the process starts fresh, as on a phone: the rating tracker
     * keeps the first context it saw, a tutorial of an earlier screen (never destroyed here) would
     * count as shown, and the player keeps the start time of an earlier stream.
     */
    @Before
    public void freshProcessState() throws ReflectiveOperationException {
        // The player is stopped before its start time is zeroed, so a stream left from an earlier
        // test does not keep timing.
        LiveViewTest.countThisAppsActivities();
        TendVideoPlayerUtil.SHARED_INSTANCE.stopVideo();
        // Clearing sInstance makes the next getInstance build a tracker around this test's
        // context.
        setStatic(AppRatingTracker.class, "sInstance", null);
        setStatic(TutorialFragment.class, "fragmentBeingShown", false);
        // videoStartTime is an instance field, so it is set on SHARED_INSTANCE rather than through
        // setStatic.
        Field start = TendVideoPlayerUtil.class.getDeclaredField("videoStartTime");
        start.setAccessible(true);
        start.setLong(TendVideoPlayerUtil.SHARED_INSTANCE, 0);
    }

    private Store.Account newAccount() {
        String name = "tab" + Store.nextId();
        return store.createAccount(name, "secret-pw", name + "@example.com");
    }

    /** A camera whose firmware brings no prompt of its own. */
    private Store.Device camera(Store.Account owner, int n, String name) {
        // Storing "N" for the camera keeps the firmware dialog out of the way of the prompts these
        // tests look for.
        Store.Device d = store.addDevice(owner.id, owner.alias + ":cam" + n, name, "Tend Cam");
        Cloud.firmwareImportance.put(d.id, "N");
        return d;
    }

    /** Turns the pager to the camera's page; the list may open on either camera. */
    private static void show(PhoneHost phone, Store.Device camera) {
        ViewPager pager = phone.current().findViewById(R.id.frag_live_view_pager);
        // The adapter's item at the current index is compared with the camera alias. If they
        // differ, the pager turns once, which reaches the other camera only when the account has
        // two.
        if (!camera.alias.equals(((CircularViewPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()))) {
            LiveViewTest.turn(phone, pager.getCurrentItem() == 0);
        }
    }

    private static AlertDialog shownDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static int shownDialogs(Predicate<AlertDialog> which) {
        // ShadowDialog keeps every dialog shown so far, so this counts matching prompts across the
        // whole test, including dismissed ones.
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && which.test((AlertDialog) d)) {
                n++;
            }
        }
        return n;
    }

    private boolean isFacePrompt(AlertDialog d) {
        CharSequence m = shadowOf(d).getMessage();
        // Both checks are null-safe: a dialog without a message or title simply does not match.
        return m != null && m.toString().equals(app.getString(R.string.face_add_dialog_message));
    }

    private boolean isRatingPrompt(AlertDialog d) {
        CharSequence t = shadowOf(d).getTitle();
        return t != null && t.toString().equals(app.getString(R.string.enjoy_app_dialog_msg, Constants.APP_DISPLAY_NAME));
    }

    @Test
    public void faceProfilePromptComesOncePerCamera() {
        Store.Account me = newAccount();
        Store.Device porch = camera(me, 1, "Porch");
        Store.Device shed = camera(me, 2, "Shed");
        // Both cameras get the faces service, so each should prompt once.
        Cloud.running().grantService(porch, "faces", "2099-01-01T00:00:00Z");
        Cloud.running().grantService(shed, "faces", "2099-01-01T00:00:00Z");

        PhoneHost phone = LiveViewTest.logIn(me);
        // Waits until Shed's service status has been fetched with a 200.
        assertTrue(LiveViewTest.settledAfter(phone, 0, "GET /cxs/api/services/forDevice/" + shed.id + "/statusFull 200"));
        // On the first page the prompt comes only if the service status was already there.
        if (shownDialog() != null) {
            shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            phone.runFor(Duration.ofMillis(300));
        }
        // The list may open on either camera.
        boolean onFirst = ((ViewPager) phone.current().findViewById(R.id.frag_live_view_pager)).getCurrentItem() == 0;
        LiveViewTest.turn(phone, onFirst);
        AlertDialog prompt = shownDialog();
        assertNotNull("prompt on the second camera", prompt);
        assertTrue(isFacePrompt(prompt));
        // Accepting must open FaceRecognitionActivity on addNameFrag with one of the two camera
        // ids.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FaceRecognitionActivity faces = phone.runUntil(FaceRecognitionActivity.class, Duration.ofSeconds(5));
        assertNotNull(faces);
        assertEquals("addNameFrag", faces.getIntent().getStringExtra("faceForwardFrag"));
        String second = faces.getIntent().getStringExtra("deviceId");
        faces.finish();
        phone.runFor(Duration.ofSeconds(1));

        // Turns back, declines any prompt, then turns away and back again. After this the total
        // must stay at two, and neither camera may still need the alert.
        LiveViewTest.turn(phone, !onFirst);
        if (shownDialog() != null) {
            shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            phone.runFor(Duration.ofMillis(300));
        }
        LiveViewTest.turn(phone, onFirst);
        LiveViewTest.turn(phone, !onFirst);
        assertEquals("one prompt per camera", 2, shownDialogs(this::isFacePrompt));
        assertFalse(SharedPrefsHelper.isFdfrProfileAlertNeeded(app, porch.id));
        assertFalse(SharedPrefsHelper.isFdfrProfileAlertNeeded(app, shed.id));
        assertTrue(second.equals(porch.id) || second.equals(shed.id));
    }

    @Test
    public void accountWithoutCamerasSeesTheStorePageUntilOneArrives() {
        Store.Account me = newAccount();
        PhoneHost phone = LiveViewTest.logIn(me);
        // With no camera, the no-camera WebView must show the store page and the device list must
        // have been fetched.
        WebView page = phone.current().findViewById(R.id.live_view_no_camera);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("https://www.store.example/collections/lynx", shadowOf(page).getLastLoadedUrl());
        assertTrue(Cloud.running().requests.contains("GET /cxs/api/devices 200"));

        Store.Device porch = camera(me, 1, "Porch");
        // Announcing the new camera through Hub must bring its page within ten seconds and hide
        // the store page with GONE.
        standin.Hub.get().announceAdded(porch);
        assertTrue("camera shown", LiveViewTest.runUntil(phone, () -> LiveViewTest.page(phone, "Porch") != null, 10));
        assertEquals(View.GONE, page.getVisibility());
    }

    @Test
    public void serviceStatusAndProductsChooseTheRows() {
        Store.Account me = newAccount();
        Store.Device porch = camera(me, 1, "Porch");
        Store.Device shed = camera(me, 2, "Shed");
        // Porch gets highlights30 and faces. Shed gets only trial30 with a past end, which the
        // expected rows treat as ended.
        Cloud.running().grantService(porch, "highlights30", "2099-01-01T00:00:00Z");
        Cloud.running().grantService(porch, "faces", "2099-01-01T00:00:00Z");
        Cloud.running().grantService(shed, "trial30", "2020-01-01T00:00:00Z");
        // Marking Porch's face alert as not needed keeps that prompt from covering the rows.
        SharedPrefsHelper.setFdfrProfileAlertNeeded(app, porch.id, false);

        PhoneHost phone = LiveViewTest.logIn(me);
        List<String> requests = Cloud.running().requests;
        // Waits until both status requests and the product list have come back with 200 before
        // reading rows.
        assertTrue(LiveViewTest.runUntil(phone, () -> requests.contains("GET /cxs/api/services/forDevice/" + porch.id + "/statusFull 200")
                && requests.contains("GET /cxs/api/services/forDevice/" + shed.id + "/statusFull 200")
                && requests.contains("GET /cxs/api/services/subscription/change/user/availProducts 200"), 10));
        String pets = app.getString(R.string.quick_settings_title_pet_highlight_reel);
        String faces = app.getString(R.string.quick_settings_title_face_recognition);
        String upgrade = app.getString(R.string.quick_settings_title_subscription);

        // Porch has every subscription product: highlights and faces, nothing left to buy.
        show(phone, porch);
        assertTrue(LiveViewTest.runUntil(phone, () -> QuickSettingsTest.headlines(phone).contains(faces), 10));
        List<String> rows = QuickSettingsTest.headlines(phone);
        // Porch must show the pet-highlight row and no upgrade row, once its face row is present.
        assertTrue(rows.toString(), rows.contains(pets) && !rows.contains(upgrade));

        // Shed's trial has ended: no highlights, an upgrade to buy.
        show(phone, shed);
        assertTrue(LiveViewTest.runUntil(phone, () -> QuickSettingsTest.headlines(phone).contains(upgrade), 10));
        rows = QuickSettingsTest.headlines(phone);
        // Shed must show the upgrade row and neither the pet-highlight nor the face row.
        assertTrue(rows.toString(), !rows.contains(pets) && !rows.contains(faces));
    }

    @Test
    public void goodStreamsLeadToTheRatingPromptAndItsFeedbackPage() {
        Store.Account me = newAccount();
        Store.Device porch = camera(me, 1, "Porch");
        // A user who has seen the app's tips before.
        for (int page = 1; page <= 5; page++) {
            SharedPrefsHelper.setTutorialPageShown(app, page);
        }
        PhoneHost phone = LiveViewTest.logIn(me);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The count is set after login to 4, so the next good stream makes it 5.
        prefs.edit().putInt("successfulStreamingCount", 4).commit();

        // A fifth stream whose first frame comes within five seconds counts.
        LiveViewTest.page(phone, "Porch").findViewById(R.id.play_icon_layout).performClick();
        // Waits until the renderer has a width above zero, meaning frames were drawn; the count
        // must then be 5.
        assertTrue("frames drawn", LiveViewTest.runUntil(phone, () -> LiveViewTest.rendererWidth(LiveViewTest.page(phone, "Porch")) > 0, 10));
        assertEquals(5, prefs.getInt("successfulStreamingCount", 0));
        // It keeps coming though the app sends the camera nothing for over half a minute of real time.
        LiveViewTest.runUntil(phone, () -> false, 33);
        assertEquals(1, CameraMedia.running(standin.Hub.get().camera(porch.alias), true));
        // ... and it has run for four minutes when the user turns to the Events tab.
        try {
            Field start = TendVideoPlayerUtil.class.getDeclaredField("videoStartTime");
            start.setAccessible(true);
            // Moving videoStartTime back by 240,000 ms makes the stream look four minutes old when
            // the tab changes, so lastStreamingDuration must be at least that.
            start.setLong(TendVideoPlayerUtil.SHARED_INSTANCE, start.getLong(TendVideoPlayerUtil.SHARED_INSTANCE) - 4 * 60_000);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        TabLayout tabs = phone.current().findViewById(R.id.sliding_tabs);
        tabs.getTabAt(1).select();
        phone.runFor(Duration.ofMillis(500));
        assertTrue(prefs.getLong("lastStreamingDuration", 0) >= 4 * 60_000);

        // Back on the Live tab the app asks about three times in ten; forty returns make it certain.
        for (int i = 0; i < 40 && shownDialog() == null; i++) {
            tabs.getTabAt(0).select();
            phone.runFor(Duration.ofMillis(300));
            if (shownDialog() == null) {
                tabs.getTabAt(1).select();
                phone.runFor(Duration.ofMillis(300));
            }
        }
        AlertDialog prompt = shownDialog();
        assertNotNull("rating prompt; tip shown " + TutorialFragment.isFragmentBeingShown() + ", " + prefs.getAll(), prompt);
        assertTrue(isRatingPrompt(prompt));
        // The prompt must be the rating title and pastPropromtCount must be 1.
        assertEquals(1, prefs.getInt("pastPropromtCount", 0));

        // Declining must show the feedback dialog and set userDisliedApp. Accepting that must open
        // WebViewActivity with bundleKey 4.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.runFor(Duration.ofMillis(300));
        AlertDialog feedback = shownDialog();
        assertEquals(app.getString(R.string.feedback_dialog_msg), shadowOf(feedback).getTitle().toString());
        assertTrue(prefs.getBoolean("userDisliedApp", false));
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity web = phone.runUntil(WebViewActivity.class, Duration.ofSeconds(5));
        assertNotNull(web);
        assertEquals(4, web.getIntent().getIntExtra("bundleKey", 0));
        web.finish();
        phone.runFor(Duration.ofSeconds(1));

        // A user who said no is not asked again.
        for (int i = 0; i < 10; i++) {
            tabs.getTabAt(1).select();
            phone.runFor(Duration.ofMillis(200));
            tabs.getTabAt(0).select();
            phone.runFor(Duration.ofMillis(200));
        }
        assertEquals(1, shownDialogs(this::isRatingPrompt));
    }

    /** The rating gates, each alone on top of an otherwise ready history. */
    @Test
    public void ratingGates() throws ReflectiveOperationException {
        // Only tutorial page 2 is marked as shown here.
        SharedPrefsHelper.setTutorialPageShown(app, 2);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        long now = System.currentTimeMillis();
        String[] gates = {"none", "alreadyRated", "userDisliedApp", "lastRemindLaterTime", "lastReconnectionFailTime",
                "lastStreamingDuration", "successfulStreamingCount", "tutorial"};
        for (String gate : gates) {
            // Each round clears preferences and sets the ready base: 180,000 ms of streaming and
            // five good streams. It then spoils exactly one gate, except for "none".
            prefs.edit().clear().putLong("lastStreamingDuration", 3 * 60_000).putInt("successfulStreamingCount", 5).commit();
            // The tutorial gate is the static showing flag, set true only for the "tutorial"
            // round.
            setStatic(TutorialFragment.class, "fragmentBeingShown", gate.equals("tutorial"));
            SharedPreferences.Editor e = prefs.edit();
            switch (gate) {
                case "alreadyRated":
                case "userDisliedApp":
                    e.putBoolean(gate, true);
                    break;
                case "lastRemindLaterTime":
                    // Ten days (864,000,000 ms) since remind-later must still block; the end of
                    // the test shows eleven days allows.
                    e.putLong(gate, now - 10 * 24 * 3600_000L);
                    break;
                case "lastReconnectionFailTime":
                    // A reconnection failure 47 hours ago must block.
                    e.putLong(gate, now - 47 * 3600_000L);
                    break;
                case "lastStreamingDuration":
                    // One millisecond short of three minutes of streaming must block.
                    e.putLong(gate, 3 * 60_000 - 1);
                    break;
                case "successfulStreamingCount":
                    e.putInt(gate, 4);
                    break;
                default:
                    break;
            }
            e.commit();
            int ready = 0;
            // Readiness is drawn by chance, so it is asked 60 times. At 3 in 10, all 60 fail with
            // chance 0.7^60, about 5 in ten billion.
            for (int i = 0; i < 60; i++) {
                ready += AppRatingTracker.getInstance(app).isReadyForRating() ? 1 : 0;
            }
            // Only the "none" round may be ready; the gate name is the failure message.
            assertEquals(gate, gate.equals("none"), ready > 0);
        }
        // The tutorial flag is cleared and remind-later set to eleven days ago on the preferences
        // left by the last round, so the app must become ready within 60 tries.
        setStatic(TutorialFragment.class, "fragmentBeingShown", false);
        // Eleven days after "no thanks" the app may ask again.
        prefs.edit().putLong("lastRemindLaterTime", now - 11 * 24 * 3600_000L).commit();
        boolean asked = false;
        for (int i = 0; i < 60 && !asked; i++) {
            asked = AppRatingTracker.getInstance(app).isReadyForRating();
        }
        assertTrue(asked);
    }
}
