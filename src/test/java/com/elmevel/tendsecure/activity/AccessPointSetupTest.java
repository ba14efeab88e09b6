package com.elmevel.tendsecure.activity;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.model.WirelessNetworkModel;
import com.elmevel.tendsecure.host.PhoneHost;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.view.TendNamedNobelEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.AccessPointCamera;
import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 52: the phone is on the camera's own Wi-Fi (its gateway is the access-point setting's host),
 * the app finds the camera at start and sets it up through its access-point API.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessPointSetupTest {

    /**
     * The same password is used for the signed-up account and the pre-created one, so logging in
     * with it succeeds and any other string is refused.
     */
    private static final String PASSWORD = "Secret#2468x";

    private final Store store = StandIns.start().store;
    /**
     * The tests use networks index 0 as a secured network with a password and index 2 as an open
     * one.
     */
    private final AccessPointCamera camera = AccessPointCamera.get();

    @Before
    public void onTheCamerasWifi() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPrefsHelper.setFirstUseFlag(app, false);
        String[] ip = SharedPrefsHelper.getAccessPointHost(app).split(":")[0].split("\\.");
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo holds the address with its first byte lowest
        for (int i = 3; i >= 0; i--) {
            dhcp.gateway = (dhcp.gateway << 8) | Integer.parseInt(ip[i]);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // Clearing the setup status before each test keeps one test's setup from carrying into the
        // next.
        camera.clearSetupStatus();
    }

    @Test
    public void newOwnerSetsUpTheCameraOverItsAccessPoint() {
        PhoneHost phone = toNetworkList("Porch");

        // a secured network asks for its password; a wrong one gets the camera's error
        AccessPointCamera.Network home = camera.networks.get(0);
        // Selecting a list row by SSID; only a secured network then shows the password page.
        pick(phone, home.ssid);
        phone.tap(R.id.camera_setup_next_button);
        waitFor(phone, () -> shown(phone, R.id.camera_setup_wireless_password));
        phone.type(R.id.camera_setup_wireless_password, "not-the-password").tap(R.id.network_password_join_view);
        String wrong = string(R.string.cam_error_wifi_password_incorrect);
        // The exact localized error must appear, and the camera must have joined nothing.
        waitFor(phone, () -> shown(phone, R.id.validation_text) && wrong.equals(text(phone, R.id.validation_text)));
        assertNull(camera.joinedSsid());

        // the right one joins the network
        phone.type(R.id.camera_setup_wireless_password, home.password).tap(R.id.network_password_join_view);
        waitFor(phone, () -> shown(phone, R.id.new_user));
        assertEquals(home.ssid, camera.joinedSsid());

        // sign up through the camera
        phone.tap(R.id.new_user);
        waitFor(phone, () -> shown(phone, R.id.account_signup_btn));
        // nextId keeps usernames unique, because every test instance shares one store.
        String username = "porch" + Store.nextId();
        // The sign-up button anchors the search, because the login page uses the same field ids.
        field(phone, R.id.account_signup_btn, R.id.username_field).getEditText().setText(username);
        field(phone, R.id.account_signup_btn, R.id.email_field).getEditText().setText(username + "@example.com");
        phone.type(R.id.account_password_edit, PASSWORD).tap(R.id.mReadAgreedCheckBox).tap(R.id.account_signup_btn);
        // the progress dialog shows first; the verification notice follows it
        String verify = string(R.string.verify_email_message, username + "@example.com");
        // Matching the message, not just a showing dialog, skips past the progress dialog that
        // comes first.
        waitFor(phone, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && verify.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        Store.Account owner = store.account(username);
        assertNotNull(owner);
        assertOwnedBy(owner, "Porch");
    }

    @Test
    public void existingOwnerAttachesTheCameraOnAnOpenNetwork() {
        String username = "garage" + Store.nextId();
        // The account exists before launch, so the login path can find it.
        Store.Account owner = store.createAccount(username, PASSWORD, username + "@example.com");
        PhoneHost phone = toNetworkList("Garage");

        // an open network is joined at once, without a password page
        AccessPointCamera.Network open = camera.networks.get(2);
        pick(phone, open.ssid);
        phone.tap(R.id.camera_setup_next_button);
        // An open network leads straight to the login choice.
        waitFor(phone, () -> shown(phone, R.id.login_button));
        assertEquals(open.ssid, camera.joinedSsid());

        // the camera refuses a wrong password, then logs in as the owner
        phone.tap(R.id.login_button);
        field(phone, R.id.continue_button, R.id.username_field).getEditText().setText(username);
        phone.type(R.id.password_edit, "Wrong#1357x").tap(R.id.continue_button);
        String refused = string(R.string.cam_error_login2_failed_to_login);
        waitFor(phone, () -> shown(phone, R.id.validation_text) && refused.equals(text(phone, R.id.validation_text)));
        // A refused login must leave the owner with no visible device.
        assertTrue(store.devicesVisibleTo(owner.id).isEmpty());

        phone.type(R.id.password_edit, PASSWORD).tap(R.id.continue_button);
        waitFor(phone, () -> shown(phone, R.id.done_button));
        assertOwnedBy(owner, "Garage");
    }

    @Test
    public void awayFromTheCamerasWifiTheAppSkipsSetup() {
        DhcpInfo home = new DhcpInfo();
        // This gateway must differ from the access-point host so the app does not treat the phone
        // as on the camera's network.
        home.gateway = 0x0101A8C0; // 192.168.1.1
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(home);

        PhoneHost phone = PhoneHost.launch(PhoneHost.launcherIntent());

        assertNotNull(phone.runUntil(AccountActivity.class, Duration.ofSeconds(15)));
        // Checking every screen ever opened, not just the current one, proves setup was never
        // entered, even briefly.
        for (Object screen : phone.screens()) {
            assertFalse(screen instanceof CameraSetupActivity);
        }
    }

    @Test
    public void leavingWhileTheCameraTakesItsNameEndsTheSetup() {
        PhoneHost phone = PhoneHost.launch(PhoneHost.launcherIntent());
        assertNotNull(phone.runUntil(CameraSetupActivity.class, Duration.ofSeconds(15)));
        waitFor(phone, () -> shown(phone, R.id.camera_setup_name_edit_text));
        // the camera answers only once the user has left
        synchronized (camera) {
            phone.type(R.id.camera_setup_name_edit_text, "Attic").tap(R.id.camera_setup_next_button);
            phone.tap(R.id.camera_setup_back_arrow);
        }
        // The name must reach the camera first; the extra second gives the app time to react to
        // the late answer.
        waitFor(phone, () -> "Attic".equals(camera.name()));
        phone.runFor(Duration.ofSeconds(1));
        assertFalse(phone.current() instanceof CameraSetupActivity);
    }

    @Test
    public void leavingTheManualNetworkPageWhileTheCameraJoinsKeepsTheList() {
        PhoneHost phone = toNetworkList("Loft");
        // The manual page is where SSID and password are typed instead of picked.
        phone.tap(R.id.manual_setup_text_view);
        waitFor(phone, () -> shown(phone, R.id.ssid_edit_text));
        AccessPointCamera.Network home = camera.networks.get(0);
        // Tapping the type field opens a dialog, which is dismissed at once so the next tap
        // reaches the page.
        phone.type(R.id.ssid_edit_text, home.ssid).type(R.id.password_edit_text, home.password).tap(R.id.type_text_view);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        synchronized (camera) {
            phone.tap(R.id.next_button);
            // Back closes the wait dialog, then the page
            phone.current().onBackPressed();
            phone.current().onBackPressed();
            phone.runFor(Duration.ofMillis(200));
        }
        // The join must really happen, and after it the app must stay on the network list rather
        // than move forward.
        waitFor(phone, () -> home.ssid.equals(camera.joinedSsid()));
        phone.runFor(Duration.ofSeconds(1));
        assertTrue(shown(phone, R.id.onboard_wireless_network_list));
    }

    /** From the app's start to the camera's network list, naming the camera on the way. */
    private PhoneHost toNetworkList(String cameraName) {
        PhoneHost phone = PhoneHost.launch(PhoneHost.launcherIntent());
        assertNotNull(phone.runUntil(CameraSetupActivity.class, Duration.ofSeconds(15)));
        waitFor(phone, () -> shown(phone, R.id.camera_setup_name_edit_text));
        phone.type(R.id.camera_setup_name_edit_text, cameraName).tap(R.id.camera_setup_next_button);
        // The camera must have its name and the list must show every one of its networks; listed
        // gives -1 until a list exists, so the wait never passes before that.
        waitFor(phone, () -> listed(phone) == camera.networks.size());
        assertEquals(cameraName, camera.name());
        return phone;
    }

    private void assertOwnedBy(Store.Account owner, String cameraName) {
        Store.Device device = store.deviceByAlias(owner.alias + ":" + camera.alias);
        assertNotNull(device);
        assertEquals(owner.id, device.ownerId);
        assertEquals(cameraName, device.name);
        assertTrue(store.devicesVisibleTo(owner.id).contains(device));
    }

    /**
     * Up to 100 rounds of 100 ms of app time; the final assert includes the screen's texts so a
     * timeout shows where the app stopped.
     */
    private static void waitFor(PhoneHost phone, BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            phone.runFor(Duration.ofMillis(100));
        }
        assertTrue("waited in vain on " + PhoneHost.texts(phone.current()), condition.getAsBoolean());
    }

    /**
     * A null result counts as not shown, and isShown also requires every ancestor to be visible.
     */
    private static boolean shown(PhoneHost phone, int id) {
        View view = phone.current().findViewById(id);
        return view != null && view.isShown();
    }

    /**
     * The args fill the string's format placeholders, as in the e-mail verification message.
     */
    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The field with the given id on the same page as the anchor (both account pages name theirs alike). */
    private static TendNamedNobelEditText field(PhoneHost phone, int anchorId, int fieldId) {
        View page = phone.current().findViewById(anchorId);
        // The walk climbs ancestors until one contains the field; if none does, it ends in an
        // exception rather than returning null.
        while (page.findViewById(fieldId) == null) {
            page = (View) page.getParent();
        }
        return page.findViewById(fieldId);
    }

    /**
     * This method is public because SetupHelpTest imports it; the view must be a TextView or the
     * cast fails.
     */
    public static String text(PhoneHost phone, int id) {
        return ((TextView) phone.current().findViewById(id)).getText().toString();
    }

    static int listed(PhoneHost phone) {
        ListView list = phone.current().findViewById(R.id.onboard_wireless_network_list);
        // The method returns -1 when there is no list or no adapter, so no network count can match
        // it.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    private static void pick(PhoneHost phone, String ssid) {
        ListView list = phone.current().findViewById(R.id.onboard_wireless_network_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (ssid.equals(((WirelessNetworkModel) list.getAdapter().getItem(i)).getNetworkSsid())) {
                // The position is also passed as the row id; without a matching row the method
                // throws AssertionError below.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(ssid + " is not in the list");
    }
}
