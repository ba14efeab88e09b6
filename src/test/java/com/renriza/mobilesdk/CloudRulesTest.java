package com.renriza.mobilesdk;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.activity.OnboardIntroductionActivity;
import com.elmevel.tendsecure.host.PhoneHost;
import com.google.gson.JsonObject;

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

    private final Store store = StandIns.start().store;
    private PhoneHost phone;

    private Store.Account newAccount() {
        String name = "cloud" + Store.nextId();
        return store.createAccount(name, "Secret-pw-1", name + "@example.com");
    }

    /** Logs in on the app's screens and waits until the camera came with its capabilities and settings from GET /devices. */
    private Device logInAndGet(Store.Account account, String password, Store.Device camera) {
        phone = PhoneHost.logIn(account.username, password);
        try {
            phone.runUntil(MainActivity.class, Duration.ofSeconds(5));
        } catch (IllegalStateException e) {
            // The simulated phone has no Google Play services, which the app checks after the login.
            if (!String.valueOf(e.getMessage()).contains("com.google.android.gms.version")) {
                throw e;
            }
        }
        waitFor(() -> {
            Device d = DevicesManager.getInstance().getDeviceById(camera.id);
            return d != null && d.getCapabilities() != null && d.getSettings() != null
                    && d.getSettings().getCamSettings() != null
                    && d.getSettings().getCamSettings().getMotionServiceSettings() != null;
        });
        return DevicesManager.getInstance().getDeviceById(camera.id);
    }

    private void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 75 && !condition.getAsBoolean(); i++) {
            phone.runFor(Duration.ofMillis(200));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static class Outcome implements DevicesManager.DeviceUpdateListener, DevicesManager.DirectAccessGrantListener,
            AuthenticationManager.ChangePasswordListener, UsersManager.EmailSubscriptionUpdateListener,
            UiSettingsManager.UiSettingsForUserUpdateListener {
        final AtomicInteger code = new AtomicInteger();

        @Override public void onChangePasswordSucceeded() { code.set(200); }
        @Override public void onChangePasswordFailed(int errorCode, ErrorResponse errorResponse) { code.set(errorCode); }
        @Override public void onEmailSubscriptionUpdateSucceeded() { code.set(200); }
        @Override public void onEmailSubscriptionUpdateFailed(int errorCode, ErrorResponse errorResponse) { code.set(errorCode); }
        @Override public void onUiSettingsForUserUpdateSucceeded() { code.set(200); }
        @Override public void onUiSettingsForUserUpdateFailed(int errorCode, ErrorResponse errorResponse) { code.set(errorCode); }

        @Override public void onDeviceUpdated(String deviceId) { code.set(200); }
        @Override public void onDeviceUpdateFailed(int errorCode, ErrorResponse errorResponse) { code.set(errorCode); }
        @Override public void onDirectAccessGrantSucceeded() { code.set(200); }
        @Override public void onDirectAccessGrantFailed(int errorCode, ErrorResponse errorResponse) { code.set(errorCode); }
    }

    private int await(Outcome outcome) {
        waitFor(() -> outcome.code.get() != 0);
        return outcome.code.get();
    }

    @Test
    public void changedSettingsMergeIntoTheCamerasStoredSettings() {
        Store.Account me = newAccount();
        Store.Device camera = store.addDevice(me.id, me.alias + ":cam1", "Hall", "LynxIndoor");
        Device device = logInAndGet(me, "Secret-pw-1", camera);

        device.getSettings().getCamSettings().setMotionSensitivity(5);
        Outcome first = new Outcome();
        DevicesManager.getInstance().updateDevice(device, first);
        assertEquals(200, await(first));

        Device again = DevicesManager.getInstance().getDeviceById(camera.id);
        again.getSettings().getCamSettings().getMotionServiceSettings().getNotificationSettings().setPushNotificationEnabled(false);
        Outcome second = new Outcome();
        DevicesManager.getInstance().updateDevice(again, second);
        assertEquals(200, await(second));

        JsonObject cam = camera.settings.getAsJsonObject("cam");
        assertEquals(5, cam.get("motionSens").getAsInt());
        assertEquals("720p", cam.get("res").getAsString());
        JsonObject notification = cam.getAsJsonObject("motionService").getAsJsonObject("notification");
        assertFalse(notification.get("push").getAsBoolean());
        assertFalse(notification.get("email").getAsBoolean());
        assertEquals("Hall", camera.name);
    }

    @Test
    public void aSharedUserWithoutSettingsPermissionCannotChangeThem() {
        Store.Account owner = newAccount();
        Store.Account viewer = newAccount();
        Store.Device camera = store.addDevice(owner.id, owner.alias + ":cam1", "Yard", "LynxIndoor");
        store.setGrant(camera, viewer.id, "liveAndEvent", true);
        Device device = logInAndGet(viewer, "Secret-pw-1", camera);

        device.getSettings().getCamSettings().setMotionSensitivity(1);
        Outcome outcome = new Outcome();
        DevicesManager.getInstance().updateDevice(device, outcome);

        assertEquals(403, await(outcome));
        assertEquals(3, camera.settings.getAsJsonObject("cam").get("motionSens").getAsInt());
    }

    @Test
    public void grantingAndRevokingAccessChangesWhoSeesTheCamera() {
        Store.Account me = newAccount();
        Store.Account friend = newAccount();
        Store.Device camera = store.addDevice(me.id, me.alias + ":cam1", "Garage", "LynxIndoor");
        logInAndGet(me, "Secret-pw-1", camera);
        assertFalse(store.devicesVisibleTo(friend.id).contains(camera));

        Outcome grant = new Outcome();
        DevicesManager.getInstance().grantDirectAccess(new AccessGrant(camera.id, friend.id, "live"), grant);
        assertEquals(200, await(grant));
        assertTrue(store.devicesVisibleTo(friend.id).contains(camera));
        assertEquals("live", camera.sharedWith.get(friend.id));

        AccessGrant stored = AccessControlManager.getInstance().getAccessGrant(camera.id, friend.id);
        assertNotNull(stored.getId());
        stored.setStatus(AccessGrant.Status.INACTIVE);
        Outcome revoke = new Outcome();
        DevicesManager.getInstance().grantDirectAccess(stored, revoke);
        assertEquals(200, await(revoke));
        assertFalse(store.devicesVisibleTo(friend.id).contains(camera));
    }

    @Test
    public void changingThePasswordNeedsTheCurrentOne() {
        Store.Account me = newAccount();
        Store.Device camera = store.addDevice(me.id, me.alias + ":cam1", "Den", "LynxIndoor");
        logInAndGet(me, "Secret-pw-1", camera);

        Outcome wrong = new Outcome();
        AuthenticationManager.getInstance().changePassword("not-it", "Brand-new-2", wrong);
        assertEquals(400, await(wrong));
        assertEquals("Secret-pw-1", me.password);

        Outcome right = new Outcome();
        AuthenticationManager.getInstance().changePassword("Secret-pw-1", "Brand-new-2", right);
        assertEquals(200, await(right));
        assertEquals("Brand-new-2", me.password);
    }

    @Test
    public void emailListsAndTheClockSettingAreKeptForTheUser() {
        Store.Account me = newAccount();
        Store.Device camera = store.addDevice(me.id, me.alias + ":cam1", "Attic", "LynxIndoor");
        logInAndGet(me, "Secret-pw-1", camera);

        EmailSubscription basic = new EmailSubscription();
        basic.setName("basic");
        basic.setSubscribed(true);
        Outcome subscribed = new Outcome();
        UsersManager.getInstance().updateCurrentUserEmailSubscription(basic, subscribed);
        assertEquals(200, await(subscribed));
        assertTrue(me.emailLists.get("basic").get("subscribed").getAsBoolean());

        UiSettingsForUser clock = new UiSettingsForUser();
        clock.setClock(UiSettingClockType.CLOCK_24HR);
        Outcome saved = new Outcome();
        UiSettingsManager.getInstance().updateUiSettingsForUser(clock, saved);
        assertEquals(200, await(saved));
        assertEquals(24, me.uiSettings.get("clock").getAsInt());
    }
}
