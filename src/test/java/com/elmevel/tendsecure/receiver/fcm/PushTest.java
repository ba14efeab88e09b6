package com.elmevel.tendsecure.receiver.fcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.activity.OnboardIntroductionActivity;
import com.elmevel.tendsecure.activity.SplashActivity;
import com.elmevel.tendsecure.application.ApplicationCallBackHandler;
import com.elmevel.tendsecure.fragment.MainPageUI.EventsFragment;
import com.elmevel.tendsecure.host.PhoneHost;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import standin.Hub;
import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: registering the Firebase token after login (job 65) and opening an event from a push (job 25). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final StandIns standIns = StandIns.start();
    private final Store store = standIns.store;
    private final Application app = RuntimeEnvironment.getApplication();

    private Store.Account me;
    private Store.Device cam;
    private PhoneHost phone;

    @Before
    public void accountWithACamera() {
        // Store.nextId keeps the username distinct from accounts that other tests create. The
        // device alias is built from the account's alias plus ":cam1".
        String name = "push" + Store.nextId();
        me = store.createAccount(name, "secret-pw", name + "@example.com");
        cam = store.addDevice(me.id, me.alias + ":cam1", "Yard", "Tend Cam");
    }

    /** Leaves the app logged out, as the tests after this one expect of a fresh start. */
    @After
    public void logOut() {
        // Waits up to 5 s until both the SDK and the hub no longer show this account logged in.
        PhoneHost.endSession(me.id);
    }

    private MainActivity logIn() {
        phone = PhoneHost.logIn(me.username, "secret-pw");
        // Allows 30 s of simulated time for the login round trip. A null here means MainActivity
        // was never shown, and the assertion fails.
        MainActivity main = phone.runUntil(MainActivity.class, Duration.ofSeconds(30));
        assertNotNull(main);
        return main;
    }

    /** Waits until the stand-in holds this device's token registered for me; returns what was sent. */
    private Map<String, String> registration() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
        assertTrue(PhoneHost.waitFor(() -> store.pushRegistrations.containsKey(token)
                && me.alias.equals(store.pushRegistrations.get(token).get("seedonk_user")), 10000));
        return store.pushRegistrations.get(token);
    }

    /** Firebase delivers a data message to the app's messaging service. */
    private static void push(Map<String, String> data) {
        // Each data entry becomes a string extra on the MESSAGING_EVENT intent. startCommand then
        // hands that intent to the service once, with start id 1.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /** Sets how many of the app's screens are in front, as the lifecycle callbacks count them; returns the old count. */
    private static int screensInFront(int count) throws Exception {
        // Reads and writes the private counter through reflection. Callers set it to 0 before a
        // push and restore the returned old value in a finally block, so a failing push cannot
        // leave the count changed.
        Field f = ApplicationCallBackHandler.class.getDeclaredField("numForegroundActivities");
        f.setAccessible(true);
        int old = f.getInt(ApplicationCallBackHandler.get());
        f.setInt(ApplicationCallBackHandler.get(), count);
        return old;
    }

    private static String get(String url, String cookie) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Cookie", cookie);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void loginRegistersTheFirebaseTokenAtThePushServer() throws Exception {
        logIn();

        Map<String, String> sent = registration();
        assertEquals("register", sent.get("task"));
        assertEquals(me.alias, sent.get("seedonk_user"));
        assertEquals("Tend", sent.get("appname"));
        assertEquals("android", sent.get("os"));
        assertEquals("enabled", sent.get("pushalert"));
        // These values depend on the build and the device, so only their presence is checked.
        assertFalse(sent.get("appversion").isEmpty());
        assertFalse(sent.get("deviceuid").isEmpty());
        assertFalse(sent.get("devicemodel").isEmpty());
    }

    @Test
    public void pushOfAMotionEventOpensItOnTheEventsTab() throws Exception {
        // The event is recorded on the hub before login. Its id is read back to compare against
        // the notification and the loaded page.
        JsonObject event = Hub.get().camera(cam.alias).recordEvent("Motion in the yard", 4);
        String eventId = event.get("id").getAsString();
        logIn();

        int before = screensInFront(0);
        try {
            push(Map.of("payload", "Motion detected on Yard", "key1", cam.alias, "key2", eventId, "messagetype", "MOTION"));
            // a later face alert gets its own notification and leaves this one's event as it was
            push(Map.of("payload", "Face seen on Yard", "key1", cam.alias, "key2", "face-" + eventId, "messagetype", "FACE_DETECTION"));
        } finally {
            screensInFront(before);
        }

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 must still hold the motion text. Its saved intent must open
        // SplashActivity and carry the event's id as "eventId".
        Notification n = shadowOf(nm).getNotification(0);
        assertNotNull(n);
        assertEquals("Motion detected on Yard", shadowOf(n).getContentText().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(eventId, tap.getStringExtra("eventId"));

        // A new PhoneHost starts the app from the tap intent, as a cold start from the
        // notification would.
        PhoneHost opened = PhoneHost.launch(tap);
        MainActivity main = opened.runUntil(MainActivity.class, Duration.ofSeconds(30));
        assertNotNull(main);
        // Two more simulated seconds let the pager settle and the events page start loading before
        // it is checked.
        opened.runFor(Duration.ofSeconds(2));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        EventsFragment events = null;
        // Keeps the last EventsFragment found among the activity's fragments.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof EventsFragment) {
                events = (EventsFragment) f;
            }
        }
        assertNotNull(events);
        WebView wv = events.getView().findViewById(R.id.event_web_view);
        String url = shadowOf(wv).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://127.0.0.1:" + standIns.cloudPort + "/app/m/mobileDvrPlayEvent?eventId=" + eventId));
        assertEquals("Tend", shadowOf(wv).getLastAdditionalHttpHeaders().get("RenrizaPartnerId"));
        // Fetching the same URL with the WebView's cookie must return a page naming the camera, so
        // the session cookie set during login is accepted.
        String html = get(url, CookieManager.getInstance().getCookie(url));
        assertTrue(html, html.contains(cam.alias));
    }

    @Test
    public void pushForACameraSharedWithTheUserOpensTheLiveTab() throws Exception {
        // A second account owns the camera and shares it with this user as "liveAndEvent". The
        // push for it carries an empty key2, so it has no event id.
        String friendName = "pushFriend" + Store.nextId();
        Store.Account friend = store.createAccount(friendName, "secret-pw", friendName + "@example.com");
        Store.Device shared = store.addDevice(friend.id, friend.alias + ":cam1", "Gate", "Tend Cam");
        shared.sharedWith.put(me.id, "liveAndEvent");
        logIn();

        int before = screensInFront(0);
        try {
            push(Map.of("payload", "Motion detected on Gate", "key1", shared.alias, "key2", "", "messagetype", "MOTION"));
        } finally {
            screensInFront(before);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        // With no event, the tap intent carries only the device alias and no "events" extra, and
        // MainActivity stays on page 0.
        assertFalse(tap.hasExtra("events"));
        assertEquals(shared.alias, tap.getStringExtra("deviceAlias"));

        MainActivity main = PhoneHost.launch(tap).runUntil(MainActivity.class, Duration.ofSeconds(30));
        assertNotNull(main);
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void aNewTokenFromFirebaseIsRegisteredAgainForTheLoggedInUser() throws Exception {
        logIn();
        registration();
        // Removing the token's entry means only a fresh registration, sent after the token-refresh
        // service runs, can satisfy the assertions below.
        String token = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "");
        store.pushRegistrations.remove(token);

        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);

        assertEquals(me.alias, store.pushRegistrations.get(token).get("seedonk_user"));
        // The refreshed token must also be saved in the app's shared preferences.
        assertEquals(token, SharedPrefsHelper.getFCMToken(app));
    }
}
