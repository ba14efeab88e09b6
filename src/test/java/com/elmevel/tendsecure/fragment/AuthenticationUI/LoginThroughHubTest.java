package com.elmevel.tendsecure.fragment.AuthenticationUI;

import android.app.Activity;
import android.app.AlertDialog;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.activity.OnboardIntroductionActivity;
import com.elmevel.tendsecure.host.PhoneHost;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.DevicesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.Hub;
import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginThroughHubTest {

    private final Store store = StandIns.start().store;

    private Store.Account newAccount() {
        String name = "liveAndEvent" + Store.nextId();
        return store.createAccount(name, "secret-pw", name + "@example.com");
    }

    /**
     * The returned phone has submitted the login; the caller decides how long to run it.
     */
    private PhoneHost openLogin(String user, String password) {
        PhoneHost phone = PhoneHost.logIn(user, password);
        return phone;
    }

    /**
     * Login passes through the hub and the device loading before the main screen, so this wait is
     * longer than the 5 seconds used for plain page changes.
     */
    private static MainActivity untilMain(PhoneHost phone) {
        return phone.runUntil(MainActivity.class, Duration.ofSeconds(30));
    }

    @Test
    public void goodPasswordOpensMainWithTheAccountsCameras() {
        Store.Account me = newAccount();
        // Building the camera alias from the account alias plus ":cam1" keeps the aliases of
        // different accounts' cameras distinct.
        Store.Device own = store.addDevice(me.id, me.alias + ":cam1", "Porch", "Tend Cam");
        Store.Account friend = newAccount();
        Store.Device shared = store.addDevice(friend.id, friend.alias + ":cam1", "Garden", "Tend Cam");
        // Sharing the friend's camera with this account under "liveAndEvent" means it must be
        // listed but must not count as one of this account's own devices.
        shared.sharedWith.put(me.id, "liveAndEvent");

        PhoneHost phone = openLogin(me.username, "secret-pw");

        MainActivity main = untilMain(phone);
        assertTrue(Hub.get().isLoggedIn(me.id));
        // The hub's first session for the account must exist in the store, so the hub login is
        // tied to a real stored session.
        assertNotNull(store.session(Hub.get().sessionsOf(me.id).get(0).sid));
        assertEquals(me.alias, AuthenticationManager.getInstance().getCurrentUser().getAlias());
        DevicesManager devices = DevicesManager.getInstance();
        assertNotNull(devices.getDeviceByAlias(own.alias));
        assertTrue(devices.isDeviceMine(devices.getDeviceByAlias(own.alias)));
        assertNotNull(devices.getDeviceByAlias(shared.alias));
        assertFalse(devices.isDeviceMine(devices.getDeviceByAlias(shared.alias)));
        // The device id the SDK holds must be the one the store gave the own camera.
        assertEquals(own.id, devices.getDeviceByAlias(own.alias).getDeviceId());

        assertNotNull(main);
        // Three seconds let the main screen render, after which the own camera's name "Porch" is
        // among the texts on screen.
        phone.runFor(Duration.ofSeconds(3));
        assertTrue(PhoneHost.texts(phone.current()).contains("Porch"));
    }

    @Test
    public void kickOutFromTheHubReturnsToLoginWithTheAppsDialog() {
        Store.Account me = newAccount();
        PhoneHost phone = openLogin(me.username, "secret-pw");
        MainActivity main = untilMain(phone);
        assertNotNull(main);

        // The hub ends the session from the server side; the assertion requires that the hub
        // actually had the account to kick.
        assertTrue(Hub.get().kickOut(me.id));

        assertNotNull(phone.runUntil(AccountActivity.class, Duration.ofSeconds(30)));
        // The latest alert dialog is the one the app raised on the kick-out; its message must be
        // the app's kick-out text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.dialog_kick_out_alert_msg), shadowOf(dialog).getMessage().toString());
        // The app's logout from the hub can lag the screen change, so this polls up to 50 times
        // 100 ms, or 5 seconds.
        for (int i = 0; i < 50 && Hub.get().isLoggedIn(me.id); i++) {
            phone.runFor(Duration.ofMillis(100));
        }
        assertFalse("the app logged out of the hub", Hub.get().isLoggedIn(me.id));
    }

    @Test
    public void wrongPasswordShowsTheAppsMessageAndStaysOnLogin() {
        Store.Account me = newAccount();

        PhoneHost phone = openLogin(me.username, "not-the-password");
        // Five seconds give the rejected login time to come back before the page is checked.
        phone.runFor(Duration.ofSeconds(5));

        Activity current = phone.current();
        assertTrue(current instanceof AccountActivity);
        assertTrue(PhoneHost.texts(current).contains(
                RuntimeEnvironment.getApplication().getString(R.string.error_login_invalid_credential)));
        // Every screen the phone reports is checked, so a MainActivity that was opened and left
        // behind would also fail the test.
        for (Activity a : phone.screens()) {
            assertFalse(a instanceof MainActivity);
        }
        assertFalse(Hub.get().isLoggedIn(me.id));
    }
}
