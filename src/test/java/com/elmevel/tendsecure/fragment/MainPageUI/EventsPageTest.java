/*
 * Robolectric tests of the Events tab, driven end to end against the Cloud and Hub services that
 * StandIns starts on the local machine. Before each test, a new account gets one camera, and that
 * camera records an event. Each test then logs in, selects the second tab and finds the
 * EventsFragment. It either inspects what that fragment's WebView loaded or calls the
 * RenrizaAndroid bridge methods by reflection. Results are read back through Robolectric shadows
 * (content resolver writes and inserts, started intents, toasts, requested permissions), through
 * files in shared storage and through Cloud's request log. After each test, that account's session
 * is ended.
 */
package com.elmevel.tendsecure.fragment.MainPageUI;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.activity.OnboardIntroductionActivity;
import com.elmevel.tendsecure.host.PhoneHost;
import com.google.gson.JsonObject;
import com.renriza.mobilesdk.AuthenticationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import standin.Cloud;
import standin.Hub;
import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Events tab (jobs 24, 26, 27, 28): the page the website host names "mobileDvr", loaded with the
 * session cookie and partner header, and the RenrizaAndroid bridge called as the page calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsPageTest {

    /**
     * JUnit builds a new instance for every test method, so StandIns.start() runs and these fields
     * are read once per test; cloudPort and store both come from this object.
     */
    private final StandIns standIns = StandIns.start();
    private final Store store = standIns.store;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * me and event are set in setup; phone stays null until logIn runs, so openEventsTab and every
     * phone call must follow logIn.
     */
    private Store.Account me;
    /**
     * The event's JSON as the hub returned it; str reads fields such as id, thumbUri, videoUri,
     * downloadUri and shareCode from it.
     */
    private JsonObject event;
    private PhoneHost phone;

    /** A fresh account owning a camera that has recorded one motion event (picture and clip). */
    @Before
    public void accountWithARecordedEvent() {
        // The Store.nextId() suffix gives each test its own username and email, so accounts made
        // by earlier tests in the same process are not reused.
        String name = "events" + Store.nextId();
        me = store.createAccount(name, "secret-pw", name + "@example.com");
        // The camera alias is the account alias plus ":cam1"; the next line passes this alias to
        // Hub to reach the same camera.
        Store.Device cam = store.addDevice(me.id, me.alias + ":cam1", "Hall", "Tend Cam");
        event = Hub.get().camera(cam.alias).recordEvent("Motion in the hall", 6);
    }

    /** Leaves the app logged out, as the tests after this one expect of a fresh start. */
    @After
    public void logOut() {
        // The session is ended by account id, the id created in setup.
        PhoneHost.endSession(me.id);
    }

    /**
     * Logs in with the password given in setup and keeps the PhoneHost in the field; a null result
     * from runUntil, meaning MainActivity never came up in the allowed time, fails here rather
     * than later.
     */
    private MainActivity logIn() {
        phone = PhoneHost.logIn(me.username, "secret-pw");
        MainActivity main = phone.runUntil(MainActivity.class, Duration.ofSeconds(30));
        assertNotNull(main);
        return main;
    }

    /** Opens the Events tab and returns its page. */
    private EventsFragment openEventsTab(MainActivity main) {
        // Index 1 of the sliding tabs is the Events tab; the one-second run lets the pager attach
        // the fragment before the search below.
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        tabs.getTabAt(1).select();
        phone.runFor(Duration.ofSeconds(1));
        // The pager's fragments carry no id to look up, so the list is scanned for the first
        // EventsFragment; if none is attached, the test fails with an AssertionError.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof EventsFragment) {
                return (EventsFragment) f;
            }
        }
        throw new AssertionError("no events page");
    }

    private static WebView webView(EventsFragment events) {
        // getView() is non-null only once the fragment's view exists, which openEventsTab ensures.
        return events.getView().findViewById(R.id.event_web_view);
    }

    /** Calls the app's RenrizaAndroid object the way the page's script does. */
    private static void page(EventsFragment events, String method, Object... args) throws Exception {
        // Robolectric's WebView shadow keeps each object passed to addJavascriptInterface under
        // its name; null here means the fragment never registered RenrizaAndroid.
        Object bridge = shadowOf(webView(events)).getJavascriptInterface("RenrizaAndroid");
        assertNotNull(bridge);
        // Only methods marked @JavascriptInterface are matched, as in a real WebView. The first
        // declared method with the name is called, so overloads are not told apart. The args must
        // suit its parameter types; a Boolean unboxes to a boolean parameter.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
                // setAccessible lets the call through when the bridge class is not public.
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        fail("the bridge has no " + method);
    }

    /**
     * Polls done every 50 ms, draining the main looper first so work posted back from other
     * threads runs. With ten seconds this makes at most 200 rounds. It never fails on timeout, so
     * callers assert on the condition themselves.
     */
    private void until(BooleanSupplier done, Duration atMost) {
        for (long waited = 0; waited < atMost.toMillis() && !done.getAsBoolean(); waited += 50) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling; the loop still ends by the time
                // limit.
                Thread.currentThread().interrupt();
            }
        }
        // One last drain runs anything posted during the final sleep, even after done has turned
        // true.
        ShadowLooper.idleMainLooper();
    }

    private static String get(String url, String cookie) throws Exception {
        // The cast means the address must be https. A non-2xx answer makes getInputStream throw,
        // so a refused cookie fails the test here.
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        try (InputStream in = c.getInputStream()) {
            // The whole body is read and decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The bytes the cloud holds for the event under the given link. */
    private static byte[] bytes(String url) throws Exception {
        // Fetched without a cookie, so only links that open without a session work here.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static String str(JsonObject o, String key) {
        // Gson returns null for a missing key, so an absent field fails with a
        // NullPointerException rather than returning null.
        return o.get(key).getAsString();
    }

    /** The phone has its shared storage mounted and the user lets the app write to it. */
    private void grantStorage() {
        // Both steps are needed: the mounted state alone still leaves the app without write
        // permission, as the last test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Collects what the app writes into the gallery's first new image entries. */
    private static Map<Uri, ByteArrayOutputStream> galleryEntries(ShadowContentResolver resolver) {
        // Registers a capture stream for image entries 1 to 4. Writes are seen only if the app's
        // inserts land on those ids. The LinkedHashMap keeps id order, so written checks the
        // lowest id first.
        Map<Uri, ByteArrayOutputStream> entries = new LinkedHashMap<>();
        for (int id = 1; id <= 4; id++) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            entries.put(uri, new ByteArrayOutputStream());
            resolver.registerOutputStream(uri, entries.get(uri));
        }
        return entries;
    }

    private static Uri written(Map<Uri, ByteArrayOutputStream> entries, byte[] content) {
        for (Map.Entry<Uri, ByteArrayOutputStream> e : entries.entrySet()) {
            // A match needs the captured bytes to equal content exactly; a partial write does not
            // count.
            if (Arrays.equals(content, e.getValue().toByteArray())) {
                // Clearing the matched stream means a second call with the same bytes finds only a
                // newer write. So after saveImage and then emailImage, each call proves its own
                // write.
                e.getValue().reset();
                return e.getKey();
            }
        }
        return null;
    }

    @Test
    public void eventsTabLoadsTheDvrPageWithTheSessionAndThePageListsTheEvent() throws Exception {
        MainActivity main = logIn();
        EventsFragment events = openEventsTab(main);
        WebView wv = webView(events);

        // The loaded address must start with the Cloud port's /app/m/mobileDvr path and carry
        // appVersion=1.8.4; the partner header must be "Tend".
        String url = shadowOf(wv).getLastLoadedUrl();
        assertNotNull(url);
        assertTrue(url, url.startsWith("https://127.0.0.1:" + standIns.cloudPort + "/app/m/mobileDvr"));
        assertTrue(url, url.contains("appVersion=1.8.4"));
        assertEquals("Tend", shadowOf(wv).getLastAdditionalHttpHeaders().get("RenrizaPartnerId"));
        String cookie = CookieManager.getInstance().getCookie(url);
        // The cookie must hold the sid of the first session Hub lists for this account.
        String sid = Hub.get().sessionsOf(me.id).get(0).sid;
        assertTrue(cookie, cookie.contains("RenrizaSession=" + sid));

        // Fetching the page with that same cookie and finding the event's deviceAlias and type in
        // the HTML shows the cookie is accepted and the page lists the event.
        String html = get(url, cookie);
        assertTrue(html, html.contains(str(event, "deviceAlias")));
        assertTrue(html, html.contains(str(event, "type")));
    }

    @Test
    public void pageSavesTheEventImageToTheGalleryAndEmailsIt() throws Exception {
        grantStorage();
        MainActivity main = logIn();
        EventsFragment events = openEventsTab(main);
        // The expected picture bytes are fetched first, and the capture streams registered before
        // the bridge call so its write is caught.
        byte[] image = bytes(str(event, "thumbUri"));
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());
        Map<Uri, ByteArrayOutputStream> gallery = galleryEntries(resolver);

        page(events, "saveImage", str(event, "thumbUri"));
        // Draining the looper runs what saveImage posted; these assertions then expect the write
        // to have finished.
        ShadowLooper.idleMainLooper();

        assertNotNull("the picture is in the gallery", written(gallery, image));
        // The first insert must carry image/jpeg as its MIME type; saving must show the
        // image_saved toast and start no activity.
        assertEquals("image/jpeg", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(main.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        page(events, "emailImage", str(event, "thumbUri"));
        ShadowLooper.idleMainLooper();

        // emailImage writes the picture again, and the chooser's ACTION_SEND intent must be
        // message/rfc822 with that same entry as EXTRA_STREAM.
        Uri mailed = written(gallery, image);
        assertNotNull(mailed);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(mailed, mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void pageSavesTheEventVideoToTheTendFolder() throws Exception {
        grantStorage();
        MainActivity main = logIn();
        EventsFragment events = openEventsTab(main);
        byte[] video = bytes(str(event, "videoUri"));
        File folder = new File(Environment.getExternalStorageDirectory(), "Tend");

        // The bridge method name is lower case "savevideo". Its result is found by polling rather
        // than one looper drain.
        page(events, "savevideo", str(event, "videoUri"));
        File[] saved = new File[1];
        until(() -> {
            // The check passes only with exactly one motion_*.mp4 in the Tend folder whose bytes
            // equal the clip. A read error on a half-written file counts as not yet. The
            // one-element array carries the file out of the lambda.
            File[] files = folder.listFiles((dir, name) -> name.startsWith("motion_") && name.endsWith(".mp4"));
            try {
                saved[0] = files != null && files.length == 1 && Arrays.equals(video, Files.readAllBytes(files[0].toPath()))
                        ? files[0] : null;
            } catch (IOException e) {
                saved[0] = null;
            }
            return saved[0] != null;
        }, Duration.ofSeconds(10));

        assertNotNull("the clip is in " + folder, saved[0]);
        // Cloud logs each request as method, path and status, so this line checks that the clip
        // came from the event's video path with a 200.
        assertTrue(Cloud.running().requests.contains("GET /media/events/" + str(event, "id") + "/video 200"));
    }

    @Test
    public void pageSharesTheEventWithAShareCodeAndTheChooser() throws Exception {
        grantStorage();
        MainActivity main = logIn();
        EventsFragment events = openEventsTab(main);
        byte[] video = bytes(str(event, "videoUri"));
        String id = str(event, "id");
        File clip = new File(new File(Environment.getExternalStorageDirectory(), "Tend"), "motion_" + id + ".mp4");

        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "org.example.messenger";
        messenger.activityInfo.name = "org.example.messenger.Share";
        messenger.nonLocalizedLabel = "Messenger";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("video/*"), messenger);

        // shareEvent takes the event's JSON URL-encoded as UTF-8, the same form as a page
        // parameter.
        page(events, "shareEvent", URLEncoder.encode(event.toString(), "UTF-8"));
        until(() -> shadowOf(main).peekNextStartedActivity() != null, Duration.ofSeconds(10));

        // The app must read the event and then write it back, each with a 200; afterwards the
        // event JSON has sharedPublic true and a shareCode.
        assertTrue(Cloud.running().requests.contains("GET /cxs/api/events/" + id + " 200"));
        assertTrue(Cloud.running().requests.contains("PUT /cxs/api/events/" + id + " 200"));
        assertTrue(event.get("sharedPublic").getAsBoolean());
        String shareCode = str(event, "shareCode");
        assertArrayEquals(video, Files.readAllBytes(clip.toPath()));
        // The public link is downloadUri with shareCode=<code> appended directly; it must serve
        // the same bytes as the saved clip.
        assertArrayEquals(video, bytes(str(event, "downloadUri") + "shareCode=" + shareCode));

        // The phone's media scanner enters the clip in the media store; the chooser offers its address.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(main.getString(R.string.chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // getParcelableArrayExtra returns Parcelable[], so the first initial intent is cast back
        // to Intent.
        Intent toMessenger = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri shared = toMessenger.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared address must belong to the media store's video authority, and the first
        // insert must name the clip file.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getAuthority(), shared.getAuthority());
        assertEquals(clip.getName(), shadowOf(main.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Test
    public void pageCallsThatChangeTheScreenOrEndTheSession() throws Exception {
        MainActivity main = logIn();
        EventsFragment events = openEventsTab(main);
        View cancel = main.findViewById(R.id.cancel_text_view);

        // The cancel view is made visible first so that each call's effect can be seen. false
        // leaves it visible; true makes it INVISIBLE, not GONE.
        cancel.setVisibility(View.VISIBLE);
        page(events, "mediaShareSuccess", false);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        page(events, "mediaShareSuccess", true);
        assertEquals(View.INVISIBLE, cancel.getVisibility());

        // Going back from "events" and then "highlights" must leave MainActivity on top.
        page(events, "backButton", "events");
        page(events, "backButton", "highlights");
        phone.runFor(Duration.ofSeconds(1));
        assertTrue(phone.current() instanceof MainActivity);

        // expired with "session" must end at AccountActivity, with the SDK logged out.
        page(events, "expired", "session");
        assertNotNull(phone.runUntil(AccountActivity.class, Duration.ofSeconds(30)));
        assertFalse(AuthenticationManager.getInstance().isLoggedIn());
    }

    @Test
    public void savingWithoutStorageAsksForItAndSavesOnceGranted() throws Exception {
        MainActivity main = logIn();
        EventsFragment events = openEventsTab(main);
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());
        // Storage is mounted but the permission is not granted, so the save must not insert
        // anything and must request WRITE_EXTERNAL_STORAGE.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The returned map is not needed; registering the streams only gives the later write
        // somewhere to land.
        galleryEntries(resolver);

        page(events, "saveImage", str(event, "thumbUri"));
        ShadowLooper.idleMainLooper();
        assertTrue(resolver.getInsertStatements().isEmpty());
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        grantStorage();
        // The permission result is delivered straight to the fragment with request code 2 and a
        // grant. The save must then go ahead once, with exactly one insert and the saved toast.
        events.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        until(() -> !resolver.getInsertStatements().isEmpty(), Duration.ofSeconds(10));
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals(main.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());
    }
}
