/*
 * Robolectric tests that drive a camera's Sharing settings the way a user would and then check the
 * effect in the Store. An owner logs in, opens the camera's settings from the More tab and opens
 * Sharing. From there the owner invites, resends, cancels, changes roles or removes a shared user.
 * The tests then read the device's `invitations` list, its `sharedWith` map and the mails the
 * store recorded. The static helpers find rows by headline through the list adapter, click them,
 * and advance the app with `PhoneHost.runFor` or the polling `waitFor`. Each test creates its own
 * accounts and device, and the `@After` hook ends the session so the next test starts logged out.
 */
package com.elmevel.tendsecure.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.fragment.CameraSettingsUi.AccessControlFragment;
import com.elmevel.tendsecure.fragment.CameraSettingsUi.AccessLevelSelectionFragment;
import com.elmevel.tendsecure.fragment.CameraSettingsUi.InvitationFragment;
import com.elmevel.tendsecure.fragment.CameraSettingsUi.InvitationManagementFragment;
import com.elmevel.tendsecure.fragment.CameraSettingsUi.SharingFragment;
import com.elmevel.tendsecure.fragment.MainPageUI.MoreTabTest;
import com.elmevel.tendsecure.host.PhoneHost;
import com.elmevel.tendsecure.model.CameraSettingsModel;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Sharing a camera from its settings (mode 6): invitations, roles, removing a shared user. */
@RunWith(RobolectricTestRunner.class)
public class CameraSharingTest {

    /**
     * Each test names its accounts with `Store.nextId`, so no test depends on what the store
     * already holds.
     */
    private final Store store = StandIns.start().store;

    @After
    public void logOut() {
        // Runs after every test, so the next test's login starts from a clean session.
        PhoneHost.endSession();
    }

    /** Logs the app out and starts it afresh (introduction, login page) as another account, on the More tab. */
    static PhoneHost switchTo(Store.Account other) {
        PhoneHost.endSession();
        // Sets the first-use flag back to true so the restarted app runs its introduction before
        // the login page, as it does on a first start.
        SharedPrefsHelper.setFirstUseFlag(RuntimeEnvironment.getApplication(), true);
        return MoreTabTest.openMoreTab(other);
    }

    static Store.Account newAccount(Store store, String prefix) {
        // For example, the prefix "share" gives a name of "share" followed by the next id, and the
        // e-mail is that name at example.com. Every account gets the same password.
        String name = prefix + Store.nextId();
        return store.createAccount(name, "secret-pw", name + "@example.com");
    }

    /** From the app's start: logged in, the More tab, the gear of the named camera. */
    static PhoneHost openSettings(Store.Account me, String camera) {
        return openSettings(MoreTabTest.openMoreTab(me), camera);
    }

    /**
     * Finds the camera's row in the More tab settings list and clicks the gear icon on that row.
     * It then waits up to 5 s for `CameraSettingsActivity` and runs one more second so the
     * settings list can fill.
     */
    static PhoneHost openSettings(PhoneHost phone, String camera) {
        ListView list = MoreTabTest.list(phone, R.id.app_settings_list);
        // The row view is built from the adapter, not taken from the visible children, so the
        // click does not depend on which rows are laid out on screen.
        list.getAdapter().getView(MoreTabTest.row(list, camera), null, list)
                .findViewById(R.id.settings_icon_text_view).performClick();
        assertNotNull(phone.runUntil(CameraSettingsActivity.class, Duration.ofSeconds(5)));
        phone.runFor(Duration.ofSeconds(1));
        return phone;
    }

    /**
     * Collects only `CameraSettingsModel` items, skipping headers and other item types. It serves
     * the failure message in `position`.
     */
    static List<String> headlines(ListView list) {
        List<String> h = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof CameraSettingsModel) {
                h.add(((CameraSettingsModel) item).getHeadLine());
            }
        }
        return h;
    }

    /** The list position (headers counted) of the row with this headline. */
    static int position(ListView list, String headline) {
        // Scans adapter positions, so header rows are counted, and returns the first match. If the
        // headline is missing, the test fails with the list of headlines that were present.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof CameraSettingsModel && headline.equals(((CameraSettingsModel) item).getHeadLine())) {
                return i;
            }
        }
        throw new AssertionError(headline + " not in " + headlines(list));
    }

    static CameraSettingsModel model(ListView list, String headline) {
        return (CameraSettingsModel) list.getAdapter().getItem(position(list, headline));
    }

    static void tapRow(PhoneHost phone, ListView list, String headline) {
        int p = position(list, headline);
        // Passes the position as both the position and the id, and builds a fresh row view from
        // the adapter for the click.
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        phone.runFor(Duration.ofSeconds(1));
    }

    /** Lets the app run until the condition holds, at most the given seconds of real time. */
    static boolean waitFor(PhoneHost phone, BooleanSupplier condition, int seconds) {
        // The deadline is in real nanoseconds, while each slice advances the app by 100 ms. The
        // `L` keeps the product in long: 10 seconds is 10,000,000,000 ns, which overflows an int.
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            phone.runFor(Duration.ofMillis(100));
        }
        // Evaluates the condition once more after the loop, so a condition that turns true right
        // at the deadline still counts.
        return condition.getAsBoolean();
    }

    static ListView settingsList(PhoneHost phone) {
        return phone.current().findViewById(R.id.camera_settings_list);
    }

    static Fragment shown(PhoneHost phone) {
        // Returns the fragment currently in `R.id.container`, or null if there is none. The cast
        // fails if the current activity is not a `FragmentActivity`.
        return ((FragmentActivity) phone.current()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(int id) {
        return MoreTabTest.text(id);
    }

    /** Opens the Sharing page of the camera's settings. */
    private static SharingFragment openSharing(PhoneHost phone) {
        tapRow(phone, settingsList(phone), text(R.string.sharing));
        // The Sharing row opens a separate activity. The cast on the next lines throws if any
        // fragment other than `SharingFragment` is shown.
        assertNotNull(phone.runUntil(CameraSettingsOptionActivity.class, Duration.ofSeconds(5)));
        phone.runFor(Duration.ofSeconds(1));
        return (SharingFragment) shown(phone);
    }

    private static void pickRole(PhoneHost phone, String roleId) {
        // Robolectric does no layout pass on its own, so the list is measured and laid out at
        // 1000×5000 to create the role rows. Each row is then matched on its `settings_id` text,
        // which holds the role id, not its label.
        RecyclerView roles = phone.current().findViewById(R.id.access_level_choice);
        roles.measure(0, 0);
        roles.layout(0, 0, 1000, 5000);
        for (int i = 0; i < roles.getChildCount(); i++) {
            View row = roles.getChildAt(i);
            if (roleId.equals(((TextView) row.findViewById(R.id.settings_id)).getText().toString())) {
                row.performClick();
                phone.runFor(Duration.ofMillis(500));
                return;
            }
        }
        // Fails the test when no laid-out row carries the requested role id.
        throw new AssertionError("no role " + roleId);
    }

    /** Share with: the e-mail, the role picked on the access level page, Share. */
    private static void invite(PhoneHost phone, String email, String roleId) {
        tapRow(phone, ((ListFragment) shown(phone)).getListView(), text(R.string.share_with));
        assertTrue(shown(phone) instanceof InvitationFragment);
        phone.type(R.id.invitaion_email_address_edit_text, email);
        phone.tap(R.id.access_level_selection).runFor(Duration.ofMillis(500));
        assertTrue(shown(phone) instanceof AccessLevelSelectionFragment);
        pickRole(phone, roleId);
        // Back leaves the access level page and returns to the invitation form. The Share button
        // is tapped only after this, because the form is where it lives.
        phone.current().onBackPressed();
        phone.runFor(Duration.ofMillis(500));
        phone.tap(R.id.share_btn).runFor(Duration.ofMillis(500));
    }

    private JsonObject invitation(Store.Device d, String email) {
        // Returns the first invitation for that address with status "A", or null if there is none.
        // After a resend, the old entry no longer matches once its status has become "I".
        for (JsonObject inv : d.invitations) {
            if (email.equals(inv.get("emailAddress").getAsString()) && "A".equals(inv.get("status").getAsString())) {
                return inv;
            }
        }
        return null;
    }

    /** The invited person opens the link of the mail while logged in on the web. */
    private int openMailLink(Store.Account invitee) throws Exception {
        String link = null;
        for (Store.Mail m : store.mails) {
            if (m.to.equals(invitee.email) && m.kind.equals("userInvitation")) {
                link = m.text.substring(m.text.indexOf("https://"));
            }
        }
        // If no invitation mail was found, `link` is still null and `new URL(null)` throws
        // `MalformedURLException`, failing the test.
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        // Sends the invitee's store session as a cookie, so the request counts as that person
        // logged in on the web.
        c.setRequestProperty("Cookie", "RenrizaSession=" + store.openSession(invitee));
        return c.getResponseCode();
    }

    @Test
    public void invitedUserWithTheChosenRoleSeesTheCamera() throws Exception {
        Store.Account owner = newAccount(store, "share");
        Store.Account friend = newAccount(store, "friend");
        Store.Device porch = store.addDevice(owner.id, owner.alias + ":cam1", "Porch", "LynxIndoor");

        PhoneHost phone = openSettings(owner, "Porch");
        openSharing(phone);
        invite(phone, friend.email, "liveAndEvent");

        // The Sharing page must be back and must list the friend's address before the stored
        // invitation is checked.
        assertTrue(waitFor(phone, () -> shown(phone) instanceof SharingFragment
                && PhoneHost.texts(phone.current()).contains(friend.email), 10));
        assertEquals("liveAndEvent", invitation(porch, friend.email).get("roleId").getAsString());

        // Accepting the invitation over HTTP must both answer 200 and record the chosen role in
        // `sharedWith`. The friend then logs in on the phone and must see the camera.
        assertEquals(200, openMailLink(friend));
        assertEquals("liveAndEvent", porch.sharedWith.get(friend.id));
        PhoneHost other = switchTo(friend);
        assertTrue(MoreTabTest.labels(MoreTabTest.list(other, R.id.app_settings_list)).contains("Porch"));
    }

    private static void answerYes() {
        // Reads the latest platform `AlertDialog`. The delete confirmation in the role test is a
        // support-library dialog, which is why that test looks it up through `ShadowDialog`
        // instead.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pendingInvitationIsResentThenCancelled() {
        Store.Account owner = newAccount(store, "share");
        Store.Device porch = store.addDevice(owner.id, owner.alias + ":cam1", "Porch", "LynxIndoor");
        // Seeds a pending invitation on the device by hand: role "live", status "A", and an expiry
        // 86400 s (one day) ahead, so it is still open when the app loads it.
        JsonObject old = new JsonObject();
        old.addProperty("id", Store.nextId());
        old.addProperty("deviceId", porch.id);
        old.addProperty("emailAddress", "guest@example.com");
        old.addProperty("roleId", "live");
        old.add("roleIdList", new JsonArray());
        old.getAsJsonArray("roleIdList").add("live");
        old.addProperty("status", "A");
        old.addProperty("expirationDttm", Store.now().plusSeconds(86400).toString());
        porch.invitations.add(old);

        PhoneHost phone = openSettings(owner, "Porch");
        SharingFragment sharing = openSharing(phone);
        tapRow(phone, sharing.getListView(), "guest@example.com");
        assertTrue(shown(phone) instanceof InvitationManagementFragment);
        // The management page shows the pending invitation's role and the name of the device it
        // was sent for.
        assertEquals("live", ((TextView) phone.current().findViewById(R.id.role)).getText().toString());
        assertEquals("Porch", ((TextView) phone.current().findViewById(R.id.device)).getText().toString());

        phone.tap(R.id.resend_invitation_btn).runFor(Duration.ofMillis(500));
        // Resend fills the invitation form with the old address. Share then asks for confirmation,
        // which `answerYes` accepts.
        assertEquals("guest@example.com", ((TextView) phone.current().findViewById(R.id.invitaion_email_address_edit_text)).getText().toString());
        phone.tap(R.id.share_btn).runFor(Duration.ofMillis(500));
        answerYes();
        assertTrue(waitFor(phone, () -> shown(phone) instanceof SharingFragment
                && PhoneHost.texts(phone.current()).contains("guest@example.com"), 10));
        // `old` is the same object held in `porch.invitations`, so this reads whatever the store
        // wrote: the resent invitation closes the old one and opens a new one with the same role.
        assertEquals("I", old.get("status").getAsString());
        JsonObject resent = invitation(porch, "guest@example.com");
        assertEquals("live", resent.get("roleId").getAsString());

        sharing = (SharingFragment) shown(phone);
        tapRow(phone, sharing.getListView(), "guest@example.com");
        phone.tap(R.id.delete_invitation_btn);
        // Deleting needs no confirmation here. The row must leave the Sharing page, and the
        // invitation's status becomes "I".
        assertTrue(waitFor(phone, () -> shown(phone) instanceof SharingFragment
                && !PhoneHost.texts(phone.current()).contains("guest@example.com"), 10));
        assertEquals("I", resent.get("status").getAsString());
    }

    @Test
    public void sharedUserRoleIsChangedThenTheUserRemoved() {
        Store.Account owner = newAccount(store, "share");
        Store.Account friend = newAccount(store, "friend");
        Store.Device porch = store.addDevice(owner.id, owner.alias + ":cam1", "Porch", "LynxIndoor");
        // Gives the friend an existing "liveAndEvent" grant, so the settings row's description
        // shows the friend's alias before Sharing is opened.
        store.setGrant(porch, friend.id, "liveAndEvent", true);

        PhoneHost phone = openSettings(owner, "Porch");
        assertEquals(friend.alias, model(settingsList(phone), text(R.string.sharing)).getDescription());
        SharingFragment sharing = openSharing(phone);
        tapRow(phone, sharing.getListView(), friend.alias);
        assertTrue(shown(phone) instanceof AccessControlFragment);
        // Picking a role on the access control page is applied with no Save step. The test waits
        // for the store's grant to change.
        pickRole(phone, "live");
        assertTrue(waitFor(phone, () -> "live".equals(porch.sharedWith.get(friend.id)), 10));

        phone.tap(R.id.delete_btn).runFor(Duration.ofMillis(500));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(phone, () -> shown(phone) instanceof SharingFragment, 10));
        assertFalse(porch.sharedWith.containsKey(friend.id));
    }

    @Test
    public void invalidAddressIsRefusedOnTheForm() {
        Store.Account owner = newAccount(store, "share");
        Store.Device porch = store.addDevice(owner.id, owner.alias + ":cam1", "Porch", "LynxIndoor");
        PhoneHost phone = openSettings(owner, "Porch");
        SharingFragment sharing = openSharing(phone);
        tapRow(phone, sharing.getListView(), text(R.string.share_with));
        // No role is picked; the form rejects the address first. The error shows on the field
        // itself, and no invitation reaches the device.
        phone.type(R.id.invitaion_email_address_edit_text, "not-an-address").tap(R.id.share_btn);
        phone.runFor(Duration.ofSeconds(1));
        assertEquals(text(R.string.error_invalid_email),
                String.valueOf(((TextView) phone.current().findViewById(R.id.invitaion_email_address_edit_text)).getError()));
        assertTrue(porch.invitations.isEmpty());
    }
}
