/*
 * Checks, on a Robolectric-simulated phone, that granting and then revoking a friend's access to a
 * camera through DevicesManager changes what the Store lets that friend see. The test makes two
 * accounts and a camera in the Store and logs in through the app's screens with PhoneHost. It then
 * polls the DevicesManager singleton until the camera has its settings, and only then sends the
 * grant. waitFor and await advance the phone's clock in 200 ms steps, and the listener callbacks
 * arrive only while they run.
 */
package com.renriza.mobilesdk;

import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The cloud's rules as the app meets them through its managers, after logging in on its screens. */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {

    /**
     * The Store in which accounts and devices are created, and from which the checks read
     * visibility and sharedWith back.
     */
    private final Store store = StandIns.start().store;
    /**
     * Set by logInAndGet; waitFor and await advance this phone, so any waiting must come after a
     * login.
     */
    private PhoneHost phone;

    private Store.Account newAccount() {
        String name = "cloud" + Store.nextId();
        return store.createAccount(name, "Secret-pw-1", name + "@example.com");
    }

    /** Logs in on the app's screens and waits until the camera came with its capabilities and settings from GET /devices. */
    private Device logInAndGet(Store.Account account, String password, Store.Device camera) {
        phone = PhoneHost.logIn(account.username, password);
        try {
            // Drives the login flow until MainActivity is reached, allowing at most five seconds.
            phone.runUntil(MainActivity.class, Duration.ofSeconds(5));
        } catch (IllegalStateException e) {
            // The simulated phone has no Google Play services, which the app checks after the login.
            if (!String.valueOf(e.getMessage()).contains("com.google.android.gms.version")) {
                throw e;
            }
        }
        // Every link of the chain is checked, so the lookup on the next line returns a device
        // whose capabilities and motion service settings are already filled in.
        waitFor(() -> {
            Device d = DevicesManager.getInstance().getDeviceById(camera.id);
            return d != null && d.getCapabilities() != null && d.getSettings() != null
                    && d.getSettings().getCamSettings() != null
                    && d.getSettings().getCamSettings().getMotionServiceSettings() != null;
        });
        return DevicesManager.getInstance().getDeviceById(camera.id);
    }

    private void waitFor(BooleanSupplier condition) {
        // At most 75 steps of 200 ms, about 15 seconds of simulated time, before the final assert
        // fails the test.
        for (int i = 0; i < 75 && !condition.getAsBoolean(); i++) {
            phone.runFor(Duration.ofMillis(200));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Holds 200 after success and the given error code after failure; 0 means no answer yet.
     */
    private static class Outcome implements DevicesManager.DirectAccessGrantListener {
        final AtomicInteger code = new AtomicInteger();

        @Override public void onDirectAccessGrantSucceeded() { code.set(200); }
        @Override public void onDirectAccessGrantFailed(int errorCode, ErrorResponse errorResponse) { code.set(errorCode); }
    }

    /**
     * waitFor asserts a nonzero code first, so a failure reported with error code 0 would look
     * like no answer and fail as a timeout.
     */
    private int await(Outcome outcome) {
        waitFor(() -> outcome.code.get() != 0);
        return outcome.code.get();
    }

    @Test
    public void grantingAndRevokingAccessChangesWhoSeesTheCamera() {
        Store.Account me = newAccount();
        Store.Account friend = newAccount();
        Store.Device camera = store.addDevice(me.id, me.alias + ":cam1", "Garage", "LynxIndoor");
        logInAndGet(me, "Secret-pw-1", camera);
        // The friend can't see the camera before the grant, so the later check shows that the
        // grant made the difference.
        assertFalse(store.devicesVisibleTo(friend.id).contains(camera));

        Outcome grant = new Outcome();
        // The third AccessGrant argument reads back as the friend's entry in camera.sharedWith,
        // checked below.
        DevicesManager.getInstance().grantDirectAccess(new AccessGrant(camera.id, friend.id, "live"), grant);
        assertEquals(200, await(grant));
        assertTrue(store.devicesVisibleTo(friend.id).contains(camera));
        assertEquals("live", camera.sharedWith.get(friend.id));

        // Revoking reuses the grant that AccessControlManager holds after the first call, which
        // carries an id; marking it INACTIVE and sending it again through grantDirectAccess
        // removes the friend's view.
        AccessGrant stored = AccessControlManager.getInstance().getAccessGrant(camera.id, friend.id);
        assertNotNull(stored.getId());
        stored.setStatus(AccessGrant.Status.INACTIVE);
        Outcome revoke = new Outcome();
        DevicesManager.getInstance().grantDirectAccess(stored, revoke);
        assertEquals(200, await(revoke));
        assertFalse(store.devicesVisibleTo(friend.id).contains(camera));
    }
}
