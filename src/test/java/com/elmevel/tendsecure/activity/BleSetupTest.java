/*
 * Robolectric tests that run the app's Bluetooth camera setup from start to finish against the
 * StandIns store and a PhoneBluetooth radio. In each flow a camera is put in range, the setup
 * screen is opened, a model is picked, and the single scan result is tapped and named. A Wi-Fi
 * network is then chosen and joined, and the flow ends on the main screen or on account sign-up or
 * login. The public static helpers (opened, chooseModel, toNamePage, waitFor, shown, string) can
 * be called by other tests; waitFor is the polling step that every wait here relies on. Each test
 * makes its own account name from Store.nextId, and the @After method ends the PhoneHost session.
 */
package com.elmevel.tendsecure.activity;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.fragment.MainPageUI.MoreTabTest;
import com.elmevel.tendsecure.host.PhoneBluetooth;
import com.elmevel.tendsecure.host.PhoneHost;
import com.elmevel.tendsecure.model.CameraSettingsModel;
import com.elmevel.tendsecure.view.TendNamedNobelEditText;
import com.renriza.mobilesdk.DeviceSetupVisibleWifi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.AccessPointCamera;
import standin.BleCamera;
import standin.StandIns;
import standin.Store;

import static com.elmevel.tendsecure.activity.AccessPointSetupTest.listed;
import static com.elmevel.tendsecure.activity.AccessPointSetupTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 53: a camera set up over Bluetooth, from the More tab's Add camera or from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class BleSetupTest {

    /**
     * Kept in one constant so the account created, or signed up, with it can later log in with the
     * same value.
     */
    private static final String PASSWORD = "Secret#2468x";

    /**
     * JUnit builds a new instance for each test method, so these initializers run again before
     * every test.
     */
    private final StandIns standIns = StandIns.start();
    private final Store store = standIns.store;
    /**
     * The phone's Bluetooth radio; cameras become visible to a scan only after inRange is called
     * on it.
     */
    private final PhoneBluetooth bluetooth = PhoneBluetooth.on();

    @After
    public void logOut() {
        // Runs after every test, pass or fail, so the next test does not start logged in.
        PhoneHost.endSession();
    }

    @Test
    public void ownerAddsALynxIndoor2FromTheMoreTab() {
        // The nextId suffix keeps the username from clashing with accounts made by other tests in
        // the same store.
        String username = "nursery" + Store.nextId();
        Store.Account owner = store.createAccount(username, "secret-pw", username + "@example.com");
        BleCamera camera = BleCamera.lynxIndoor2(standIns);
        // The camera has to be in range before the scan page opens; toNamePage waits for exactly
        // one scan result.
        bluetooth.inRange(camera);
        PhoneBluetooth.grantSetupPermissions();

        PhoneHost phone = MoreTabTest.openMoreTab(owner);
        // The Add camera row in the More tab's settings list launches the Bluetooth setup screen.
        MoreTabTest.tapRow(phone, R.id.app_settings_list, string(R.string.account_settings_add_new_camera));
        opened(phone);
        chooseModel(phone, "lynxIndoor");
        // After this tap, toNamePage waits for the scan result list.
        phone.tap(R.id.imageButton2);
        toNamePage(phone, camera);

        phone.type(R.id.camera_setup_name_edit_text, "Nursery").tap(R.id.camera_setup_next_button);
        // The network list is complete once it has one row per network the camera reports.
        waitFor(phone, () -> listed(phone) == camera.networks.size());
        // The name typed on the name page has reached the camera by the time its networks are
        // listed.
        assertEquals("Nursery", camera.name());

        // a wrong password gets the camera's error; the right one joins, and the camera logs in as the owner
        AccessPointCamera.Network home = camera.networks.get(0);
        pick(phone, home.ssid);
        phone.tap(R.id.camera_setup_next_button);
        waitFor(phone, () -> shown(phone, R.id.camera_setup_wireless_password));
        phone.type(R.id.camera_setup_wireless_password, "not-the-password").tap(R.id.network_password_join_view);
        String wrong = string(R.string.cam_error_wifi_password_incorrect);
        // The text is compared as well as the visibility, so a validation line showing some other
        // message does not end the wait.
        waitFor(phone, () -> shown(phone, R.id.validation_text) && wrong.equals(text(phone, R.id.validation_text)));
        // A rejected password leaves the camera on no network.
        assertNull(camera.joinedSsid());
        phone.type(R.id.camera_setup_wireless_password, home.password).tap(R.id.network_password_join_view);

        // the position tips and the last step, then done
        waitFor(phone, () -> shown(phone, R.id.camera_setup_cam_position_tips_title));
        // Once the position tips are on screen, the camera has joined the chosen network.
        assertEquals(home.ssid, camera.joinedSsid());
        phone.tap(R.id.next_button);
        waitFor(phone, () -> shown(phone, R.id.camera_setup_last_step_instruction));
        assertEquals(string(R.string.camera_setup_screwdriver_message), text(phone, R.id.camera_setup_last_step_instruction));
        phone.tap(R.id.next_button);
        waitFor(phone, () -> shown(phone, R.id.done_button));
        phone.tap(R.id.done_button);

        // The assertion fails unless runUntil yields MainActivity within ten seconds.
        assertNotNull(phone.runUntil(MainActivity.class, Duration.ofSeconds(10)));
        // The store must hold the camera under the owner's alias with the typed name.
        assertOwnedBy(owner, camera, "Nursery");
        waitFor(phone, () -> PhoneHost.texts(phone.current()).contains("Nursery"));
    }

    @Test
    public void newUserSignsUpThroughAMinionFromTheLoginScreen() {
        BleCamera camera = BleCamera.minion(standIns);
        // This leaves the phone on the account choice, with the camera already joined to an open
        // network.
        PhoneHost phone = toAccountAccess(camera, "Playroom");

        phone.tap(R.id.new_user);
        waitFor(phone, () -> shown(phone, R.id.account_signup_btn));
        String username = "playroom" + Store.nextId();
        phone.type(R.id.account_username_edit, username).type(R.id.email_field, username + "@example.com")
                .type(R.id.account_password_edit, PASSWORD).tap(R.id.mReadAgreedCheckBox).tap(R.id.account_signup_btn);
        // The verify message is formatted with the new email address through string's
        // String.format path.
        String verify = string(R.string.verify_email_message, username + "@example.com");
        // getLatestAlertDialog is null until a dialog has been built, so it is checked before
        // isShowing and before reading the message.
        waitFor(phone, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && verify.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        Store.Account owner = store.account(username);
        assertNotNull(owner);
        // The camera is owned by the new account before the verify dialog is dismissed.
        assertOwnedBy(owner, camera, "Playroom");

        // the camera still answers while its switch is up; once flipped down it goes quiet and setup completes
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(phone, () -> shown(phone, R.id.notice_text_view));
        // The first done tap comes while the camera's switch is still up, and four seconds are
        // allowed for the camera to answer.
        phone.tap(R.id.done_button).runFor(Duration.ofSeconds(4));
        assertEquals(string(R.string.warning_switch_not_flipped), text(phone, R.id.notice_text_view));
        camera.flipSwitchDown();
        // After the switch is flipped, the same done tap ends the notice and leaves the done
        // button shown.
        phone.tap(R.id.done_button);
        waitFor(phone, () -> !shown(phone, R.id.notice_text_view) && shown(phone, R.id.done_button));
        phone.tap(R.id.done_button);
        // Setup returns to the login screen instead of the main screen.
        assertNotNull(phone.runUntil(AccountActivity.class, Duration.ofSeconds(5)));

        // logging in with the new account registers the phone for its pushes
        phone.type(R.id.login_username_edit, username).type(R.id.login_password_edit, PASSWORD).tap(R.id.continue_button);
        // The login is confirmed through a push registration whose seedonk_user entry equals the
        // owner's alias.
        waitFor(phone, () -> store.pushRegistrations.values().stream().anyMatch(r -> owner.alias.equals(r.get("seedonk_user"))));
    }

    @Test
    public void existingUserLogsInAfterAWrongPassword() {
        String username = "den" + Store.nextId();
        Store.Account owner = store.createAccount(username, PASSWORD, username + "@example.com");
        BleCamera camera = BleCamera.minion(standIns);
        PhoneHost phone = toAccountAccess(camera, "Den");

        phone.tap(R.id.existing_user);
        waitFor(phone, () -> shown(phone, R.id.continue_button));
        ((TendNamedNobelEditText) phone.current().findViewById(R.id.username_field)).getEditText().setText(username);
        phone.type(R.id.password_edit, "Wrong#1357x").tap(R.id.continue_button);
        // Any non-empty validation text is accepted as the error.
        waitFor(phone, () -> shown(phone, R.id.validation_text) && !text(phone, R.id.validation_text).isEmpty());
        // A failed login must not attach the camera to the account.
        assertTrue(store.devicesVisibleTo(owner.id).isEmpty());

        phone.type(R.id.password_edit, PASSWORD).tap(R.id.continue_button);
        // The notice view after the correct password marks the end of setup, and by then the
        // camera belongs to the owner.
        waitFor(phone, () -> shown(phone, R.id.notice_text_view));
        assertOwnedBy(owner, camera, "Den");
    }

    /**
     * From the login screen to the account choice: a Minion found over Bluetooth, named, and joined to
     * the open network (no password asked).
     */
    private PhoneHost toAccountAccess(BleCamera camera, String cameraName) {
        bluetooth.inRange(camera);
        PhoneBluetooth.grantSetupPermissions();
        PhoneHost phone = PhoneHost.launch(PhoneHost.launcherIntent());
        assertNotNull(phone.runUntil(OnboardIntroductionActivity.class, Duration.ofSeconds(5)));
        phone.tap(R.id.login_btn);
        assertNotNull(phone.runUntil(AccountActivity.class, Duration.ofSeconds(5)));
        phone.tap(R.id.set_up_your_camera_button);
        opened(phone);
        chooseModel(phone, "minion");
        phone.tap(R.id.imageButton2);
        toNamePage(phone, camera);

        phone.type(R.id.camera_setup_name_edit_text, cameraName).tap(R.id.camera_setup_next_button);
        waitFor(phone, () -> listed(phone) == camera.networks.size());
        // The third network in the camera's list; after it is chosen the account choice appears
        // without a password page.
        AccessPointCamera.Network open = camera.networks.get(2);
        pick(phone, open.ssid);
        phone.tap(R.id.camera_setup_next_button);
        waitFor(phone, () -> shown(phone, R.id.new_user));
        assertEquals(open.ssid, camera.joinedSsid());
        return phone;
    }

    private void assertOwnedBy(Store.Account owner, BleCamera camera, String cameraName) {
        // Devices are looked up by owner alias, a colon, then camera alias; owner "a1" and camera
        // "c7" give "a1:c7".
        Store.Device device = store.deviceByAlias(owner.alias + ":" + camera.alias);
        assertNotNull(device);
        assertEquals(owner.id, device.ownerId);
        assertEquals(cameraName, device.name);
    }

    /** The setup screen, opened on top of the app's screen in the same task. */
    public static BleCameraSetupActivity opened(PhoneHost phone) {
        BleCameraSetupActivity setup = phone.runUntil(BleCameraSetupActivity.class, Duration.ofSeconds(5));
        assertNotNull(setup);
        // The shadow is told the activity is not the task root, so isTaskRoot() returns false as
        // it does for a screen launched above another one.
        shadowOf(setup).setIsTaskRoot(false);
        return setup;
    }

    /** Taps the camera model's row on the first setup page. */
    public static void chooseModel(PhoneHost phone, String model) {
        waitFor(phone, () -> shown(phone, R.id.camera_model_list));
        ListView models = phone.current().findViewById(R.id.camera_model_list);
        // The rows are matched by model id, not by the text on screen; no match ends in an
        // AssertionError.
        for (int i = 0; i < models.getAdapter().getCount(); i++) {
            if (model.equals(((CameraSettingsModel) models.getAdapter().getItem(i)).getId())) {
                // A row view is built from the adapter and clicked at position i with id i; 500 ms
                // then let the next page come up.
                models.performItemClick(models.getAdapter().getView(i, null, models), i, i);
                phone.runFor(Duration.ofMillis(500));
                return;
            }
        }
        throw new AssertionError("no model " + model);
    }

    /** On the scan page: the user picks the camera the scan found, and waits for its name page. */
    public static void toNamePage(PhoneHost phone, BleCamera camera) {
        waitFor(phone, () -> shown(phone, R.id.scan_result));
        RecyclerView found = phone.current().findViewById(R.id.scan_result);
        // Exactly one result is required, so a second camera in range would keep this wait going
        // until waitFor fails.
        waitFor(phone, () -> found.getAdapter().getItemCount() == 1);
        // The row for item 0 is created and bound by hand with view type 0, and then its label and
        // click are used.
        RecyclerView.ViewHolder row = found.getAdapter().createViewHolder(found, 0);
        found.getAdapter().bindViewHolder(row, 0);
        assertEquals(camera.bleName, ((TextView) row.itemView.findViewById(R.id.nameTextView)).getText().toString());
        row.itemView.performClick();
        waitFor(phone, () -> shown(phone, R.id.camera_setup_name_edit_text));
        // The name field starts out filled with the name the camera currently reports.
        assertEquals(camera.name(), text(phone, R.id.camera_setup_name_edit_text));
    }

    public static void waitFor(PhoneHost phone, BooleanSupplier condition) {
        // The wait is at most 150 rounds of 100 ms, about 15 seconds of app time, and stops as
        // soon as the condition holds.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            phone.runFor(Duration.ofMillis(100));
        }
        // On a timeout, the failure message lists the texts on the current screen.
        assertTrue("waited in vain on " + PhoneHost.texts(phone.current()), condition.getAsBoolean());
    }

    public static boolean shown(PhoneHost phone, int id) {
        View view = phone.current().findViewById(id);
        // findViewById gives null when the current layout lacks the id; isShown also needs every
        // ancestor to be visible.
        return view != null && view.isShown();
    }

    public static String string(int id, Object... args) {
        String text = RuntimeEnvironment.getApplication().getString(id);
        // Without arguments the raw string is returned, so a resource containing a percent sign is
        // never passed to format.
        return args.length == 0 ? text : String.format(text, args);
    }

    private static void pick(PhoneHost phone, String ssid) {
        ListView list = phone.current().findViewById(R.id.onboard_wireless_network_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (ssid.equals(((DeviceSetupVisibleWifi) list.getAdapter().getItem(i)).getSsid())) {
                // The click is made with a null row view, so only the position and id reach the
                // list's listener.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(ssid + " is not in the list");
    }
}
