/*
 * Checks which quick-settings rows the main screen lists under the live video, and which screen
 * each row opens, for a camera owner with services and for a viewer without them. Each test makes
 * a fresh account and camera in the Store, sets the camera's battery, Wi-Fi and charging readings
 * on the Hub, grants services through the Cloud, and logs in with LiveViewTest.logIn. The rows
 * arrive some time after login, so the owner test polls until the service-dependent rows are
 * present before reading them. The helpers read the list's CameraSettingsModel items in list
 * order; open taps a row, keeps the screen that became current, then finishes it so the main list
 * is back before the next tap.
 */
package com.elmevel.tendsecure.fragment.MainPageUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.CameraSettingsOptionActivity;
import com.elmevel.tendsecure.activity.FaceRecognitionActivity;
import com.elmevel.tendsecure.activity.FirmwareUpdateActivity;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.activity.PetHighlightGenerateActivity;
import com.elmevel.tendsecure.activity.WebViewActivity;
import com.elmevel.tendsecure.host.PhoneHost;
import com.elmevel.tendsecure.model.CameraSettingsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Cloud;
import standin.Hub;
import standin.HubCamera;
import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The quick-settings rows under the live video, each from capabilities, role permissions and services. */
@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTest {

    private final Store store = StandIns.start().store;

    private Store.Account newAccount() {
        String name = "quick" + Store.nextId();
        return store.createAccount(name, "secret-pw", name + "@example.com");
    }

    private static List<CameraSettingsModel> rows(PhoneHost phone) {
        ListView list = phone.current().findViewById(R.id.common_settings_list_view);
        List<CameraSettingsModel> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Only CameraSettingsModel entries are kept, so any other items the adapter holds are
            // skipped; list order is kept, which lets the owner test take the status row with
            // get(0).
            if (item instanceof CameraSettingsModel) {
                rows.add((CameraSettingsModel) item);
            }
        }
        return rows;
    }

    /**
     * Package-private and built on rows, so the order matches the list; the owner test uses it
     * both in its polling condition and in its failure messages.
     */
    static List<String> headlines(PhoneHost phone) {
        List<String> h = new ArrayList<>();
        for (CameraSettingsModel m : rows(phone)) {
            h.add(m.getHeadLine());
        }
        return h;
    }

    /** Taps the row with this headline and returns the screen it opened, then goes back. */
    private static Activity open(PhoneHost phone, String headline) {
        ListView list = phone.current().findViewById(R.id.common_settings_list_view);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof CameraSettingsModel && headline.equals(((CameraSettingsModel) item).getHeadLine())) {
                // Child views are indexed from the first visible row, so list position i is child
                // i - getFirstVisiblePosition(); the click carries the row's real position and id.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                // One second lets the tapped row start its screen, which then is current;
                // finishing it and running again brings the main list back for the next lookup.
                phone.runFor(Duration.ofSeconds(1));
                Activity opened = phone.current();
                opened.finish();
                phone.runFor(Duration.ofSeconds(1));
                return opened;
            }
        }
        // The message lists every headline present, so a missing or renamed row shows what was
        // there instead.
        throw new AssertionError("no row " + headline + " in " + headlines(phone));
    }

    private static void dismissPrompts() {
        // Only the most recent dialog is checked, and only while it still shows; its negative
        // button closes it so it does not cover the list.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
    }

    @Test
    public void ownerSeesEveryRowAndEachOpensItsScreen() {
        Store.Account me = newAccount();
        Store.Device porch = store.addDevice(me.id, me.alias + ":cam1", "Porch", "Tend Cam");
        HubCamera camera = Hub.get().camera(porch.alias);
        camera.wifiStrength = 3;
        camera.batteryLevel = 80;
        // the battery charges while the solar cell gives nothing
        camera.batteryChargeMw = 1500;
        camera.solarPowerMw = 0;
        // Two services, a trial and face recognition, are granted with a far-off expiry, so the
        // subscription and face rows stay available for the whole test.
        Cloud.running().grantService(porch, "trial30", "2099-01-01T00:00:00Z");
        Cloud.running().grantService(porch, "faces", "2099-01-01T00:00:00Z");

        PhoneHost phone = LiveViewTest.logIn(me);
        MainActivity main = (MainActivity) phone.current();
        // Waits for three rows that depend on the services and the camera's firmware state,
        // because they are added only after the camera data reaches the phone.
        boolean all = LiveViewTest.runUntil(phone, () -> headlines(phone).contains(main.getString(R.string.quick_settings_title_subscription))
                && headlines(phone).contains(main.getString(R.string.new_firmware_available))
                && headlines(phone).contains(main.getString(R.string.quick_settings_title_face_recognition)), 10);
        assertTrue(headlines(phone).toString(), all);
        dismissPrompts();

        CameraSettingsModel status = rows(phone).get(0);
        assertEquals("cameraStatusIcons", status.getType());
        assertEquals(80, status.getCameraStatuses().getInt("batteryLevel"));
        assertEquals(3, status.getCameraStatuses().getInt("wifiStrength"));
        // The 1500 mW charge set above is what makes isCharging true here, even with no solar
        // power.
        assertTrue(status.getCameraStatuses().getBoolean("isCharging"));
        // The 80 % battery level also appears as visible text on the main screen, not only in the
        // row's data.
        assertTrue(PhoneHost.texts(main).contains("80%"));

        assertTrue(open(phone, main.getString(R.string.new_firmware_available)) instanceof FirmwareUpdateActivity);
        assertTrue(open(phone, main.getString(R.string.quick_settings_title_pet_highlight_reel)) instanceof PetHighlightGenerateActivity);
        assertTrue(open(phone, main.getString(R.string.quick_settings_title_motion_detection)) instanceof CameraSettingsOptionActivity);
        Activity faces = open(phone, main.getString(R.string.quick_settings_title_face_recognition));
        assertTrue(faces instanceof FaceRecognitionActivity);
        // The face row opens the face screen on its library fragment through the faceForwardFrag
        // extra.
        assertEquals("libraryFrag", faces.getIntent().getStringExtra("faceForwardFrag"));
        Activity upgrade = open(phone, main.getString(R.string.quick_settings_title_subscription));
        assertTrue(upgrade instanceof WebViewActivity);
        // The subscription row hands the web view bundle key 3 and the camera's id.
        assertEquals(3, upgrade.getIntent().getIntExtra("bundleKey", 0));
        assertEquals(porch.id, upgrade.getIntent().getStringExtra("deviceId"));
    }

    @Test
    public void viewerWithoutServicesSeesOnlyWhatTheRoleAllows() {
        Store.Account owner = newAccount();
        Store.Device garden = store.addDevice(owner.id, owner.alias + ":cam1", "Garden", "Tend Cam");
        Hub.get().camera(garden.alias).batteryLevel = 55;
        Store.Account me = newAccount();
        // Sharing with the live role gives this account the camera without owning it, and no
        // services are granted to it.
        garden.sharedWith.put(me.id, "live");

        PhoneHost phone = LiveViewTest.logIn(me);
        MainActivity main = (MainActivity) phone.current();
        // A fixed wait is used instead of polling, because the test checks that rows stay absent.
        phone.runFor(Duration.ofSeconds(2));
        dismissPrompts();
        List<String> h = headlines(phone);
        assertFalse(h.contains(main.getString(R.string.quick_settings_title_pet_highlight_reel)));
        assertFalse(h.contains(main.getString(R.string.quick_settings_title_face_recognition)));
        assertFalse(h.contains(main.getString(R.string.quick_settings_title_subscription)));
        for (CameraSettingsModel m : rows(phone)) {
            // A status-icon row would need the settingsGeneral permission, which the live role is
            // expected not to carry.
            assertFalse("no status icons without settingsGeneral", "cameraStatusIcons".equals(m.getType()));
        }
    }
}
