/*
 * Drives the app under Robolectric through the upkeep jobs on a camera's settings screen: the
 * model's product support page, the firmware update offer and run, the update blocked on low
 * battery, removing a shared camera and an own offline camera, a pet highlight reel with chosen
 * music, and rows by a shared user's role. Each test adds fresh accounts and devices to the store,
 * opens settings as one user with helpers from CameraSharingTest, acts on views, then checks both
 * the screens and the store or cloud state. Since that state changes in the background, it is
 * polled with waitFor and not read once. logOut ends the PhoneHost session after every test.
 */
package com.elmevel.tendsecure.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.fragment.CameraSettingsUi.FirmwareUpdateInProgressFragment;
import com.elmevel.tendsecure.fragment.CameraSettingsUi.HighLightsFragment;
import com.elmevel.tendsecure.fragment.CameraSettingsUi.MusicSelectionFragment;
import com.elmevel.tendsecure.fragment.MainPageUI.MoreTabTest;
import com.elmevel.tendsecure.host.PhoneHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renriza.mobilesdk.DevicesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import standin.Cloud;
import standin.Hub;
import standin.HubCamera;
import standin.StandIns;
import standin.Store;

import static com.elmevel.tendsecure.activity.CameraSharingTest.headlines;
import static com.elmevel.tendsecure.activity.CameraSharingTest.model;
import static com.elmevel.tendsecure.activity.CameraSharingTest.openSettings;
import static com.elmevel.tendsecure.activity.CameraSharingTest.settingsList;
import static com.elmevel.tendsecure.activity.CameraSharingTest.shown;
import static com.elmevel.tendsecure.activity.CameraSharingTest.tapRow;
import static com.elmevel.tendsecure.activity.CameraSharingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A camera's support page, firmware update, removal and pet highlight reel, from its settings. */
@RunWith(RobolectricTestRunner.class)
public class CameraMaintenanceTest {

    /**
     * JUnit makes a new instance for each test method, so StandIns.start() runs once per test and
     * every test gets its own store handle.
     */
    private final StandIns standIns = StandIns.start();
    private final Store store = standIns.store;

    @After
    public void logOut() {
        PhoneHost.endSession();
    }

    /**
     * Resolves string resources the same way the More tab tests do, so expected texts come from
     * the app's own resources.
     */
    private static String text(int id) {
        return MoreTabTest.text(id);
    }

    /**
     * Each call makes a separate account; tests that need an owner and a sharer call it twice.
     */
    private Store.Account newAccount() {
        return CameraSharingTest.newAccount(store, "upkeep");
    }

    @Test
    public void productSupportRowOpensThePageOfTheModel() {
        Store.Account me = newAccount();
        // The device's model "LynxIndoor" is what the support row shows and what picks the support
        // page path checked below.
        store.addDevice(me.id, me.alias + ":cam1", "Porch", "LynxIndoor");
        PhoneHost phone = openSettings(me, "Porch");
        assertEquals("LynxIndoor", model(settingsList(phone), text(R.string.product_support)).getDescription());
        // An owner sees the Sharing row but no Delete camera row; the role test below checks the
        // reverse for shared users.
        assertTrue(headlines(settingsList(phone)).contains(text(R.string.sharing)));
        assertFalse(headlines(settingsList(phone)).contains(text(R.string.delete_camera)));

        tapRow(phone, settingsList(phone), text(R.string.product_support));
        WebViewActivity page = phone.runUntil(WebViewActivity.class, Duration.ofSeconds(5));
        assertNotNull(page);
        // Reading with default 0 means a missing extra fails here as well as a wrong one.
        assertEquals(2, page.getIntent().getIntExtra("bundleKey", 0));
        String url = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The URL goes in as the message so a failure shows what was loaded; the model
        // "LynxIndoor" becomes the path "lynxIndoorProductSupport", followed by a query string.
        assertTrue(url, url.startsWith("https://" + StandIns.HOST + ":" + standIns.cloudPort + "/app/m/lynxIndoorProductSupport?"));
    }

    @Test
    public void firmwareUpdateShowsTheOfferAndEndsOnTheNewVersion() {
        Store.Account me = newAccount();
        Store.Device porch = store.addDevice(me.id, me.alias + ":cam1", "Porch", "LynxIndoor");
        PhoneHost phone = openSettings(me, "Porch");
        // A new device reports firmware "1.0.0" while the cloud offers Cloud.LATEST_FIRMWARE, so
        // the warning names both versions.
        assertTrue(PhoneHost.texts(phone.current()).contains(
                phone.current().getString(R.string.warning_firmware_out_of_date, "1.0.0", Cloud.LATEST_FIRMWARE)));

        phone.tap(R.id.update_firmware_btn);
        FirmwareUpdateActivity update = phone.runUntil(FirmwareUpdateActivity.class, Duration.ofSeconds(5));
        assertNotNull(update);
        List<String> texts = PhoneHost.texts(update);
        assertTrue(texts.toString(), texts.contains(update.getString(R.string.firmware_update_current_version, "1.0.0")));
        assertTrue(texts.contains(update.getString(R.string.firmware_update_new_version, Cloud.LATEST_FIRMWARE)));
        assertTrue(texts.contains(update.getString(R.string.update_firmware_warning)));

        // The update screen reuses the button id; the 500 ms run lets the start request reach the
        // cloud before polling.
        phone.tap(R.id.update_firmware_btn).runFor(Duration.ofMillis(500));
        assertTrue(waitFor(phone, () -> porch.upgradeInProgress, 5));
        assertTrue(update.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof FirmwareUpdateInProgressFragment);
        ProgressBar progress = update.findViewById(R.id.firmware_update_progressbar);
        // The wait is the cloud's working time for an upgrade, Cloud.WORK_SECONDS, plus 5 seconds
        // of slack.
        assertTrue(waitFor(phone, () -> Cloud.LATEST_FIRMWARE.equals(porch.firmwareVer), Cloud.WORK_SECONDS + 5));
        assertTrue(waitFor(phone, () -> progress.getProgress() == progress.getMax(), 10));
        update.onBackPressed();
        assertNotNull(phone.runUntil(MainActivity.class, Duration.ofSeconds(5)));
        // Settings are reopened on the same phone after returning to MainActivity, so the text
        // shows the version the device now reports.
        openSettings(phone, "Porch");
        assertTrue(PhoneHost.texts(phone.current()).contains(
                phone.current().getString(R.string.firmware_update_text, Cloud.LATEST_FIRMWARE)));
    }

    @Test
    public void lowBatteryDisablesTheUpgrade() {
        Store.Account me = newAccount();
        Store.Device porch = store.addDevice(me.id, me.alias + ":cam1", "Porch", "LynxIndoor");
        HubCamera camera = Hub.get().camera(porch.alias);
        // Level and threshold are both 20; the test needs the button disabled, so a level equal to
        // the threshold counts as too low.
        camera.batteryLevel = 20;
        camera.batteryLevelForFirmwareUpgrade = 20;
        PhoneHost phone = openSettings(me, "Porch");
        phone.tap(R.id.update_firmware_btn);
        FirmwareUpdateActivity update = phone.runUntil(FirmwareUpdateActivity.class, Duration.ofSeconds(5));
        assertNotNull(update);
        assertFalse(((Button) update.findViewById(R.id.update_firmware_btn)).isEnabled());
        assertTrue(PhoneHost.texts(update).contains(update.getString(R.string.updating_firmware_low_battery_alert_msg, 20)));
        // No upgrade may start while the button is disabled.
        assertFalse(porch.upgradeInProgress);
    }

    /**
     * Needs the delete dialog to be the latest one shown; checks its message, presses the positive
     * button and runs 2 seconds so the delete request goes out.
     */
    private static void confirmDelete(PhoneHost phone) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.delete_camera_confirmation), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.runFor(Duration.ofSeconds(2));
    }

    @Test
    public void sharedCameraIsRemovedFromTheAccount() {
        Store.Account owner = newAccount();
        Store.Account me = newAccount();
        Store.Device porch = store.addDevice(owner.id, owner.alias + ":cam1", "Porch", "LynxIndoor");
        // The sharer gets a "liveAndEvent" grant; the owner keeps the device.
        store.setGrant(porch, me.id, "liveAndEvent", true);

        PhoneHost phone = openSettings(me, "Porch");
        tapRow(phone, settingsList(phone), text(R.string.delete_camera));
        confirmDelete(phone);
        // For a sharer, delete only drops their own entry in sharedWith.
        assertTrue(waitFor(phone, () -> !porch.sharedWith.containsKey(me.id), 10));
        // The device itself stays in the store for the owner.
        assertNotNull(store.device(porch.id));
        MainActivity main = phone.runUntil(MainActivity.class, Duration.ofSeconds(5));
        assertNotNull(main);
        // After returning to MainActivity, the More tab list must no longer list the camera.
        assertTrue(waitFor(phone, () -> !MoreTabTest.labels(MoreTabTest.list(phone, R.id.app_settings_list)).contains("Porch"), 5));
    }

    @Test
    public void ownOfflineCameraIsDeletedFromTheLiveTabGear() {
        Store.Account me = newAccount();
        Store.Device shed = store.addDevice(me.id, me.alias + ":cam1", "Shed", "LynxIndoor");
        // An offline camera is reached from the live tab's gear, not from the More tab.
        shed.online = false;
        // Logs in by password directly instead of using openSettings, then runs 3 seconds so the
        // live tab loads its camera before the gear is tapped.
        PhoneHost phone = PhoneHost.logIn(me.username, "secret-pw");
        assertNotNull(phone.runUntil(MainActivity.class, Duration.ofSeconds(30)));
        phone.runFor(Duration.ofSeconds(3));
        phone.tap(R.id.camera_setting_view);
        assertNotNull(phone.runUntil(CameraSettingsActivity.class, Duration.ofSeconds(5)));
        // The delete row's description is the delete_camera_info text for the owner's camera.
        assertEquals(text(R.string.delete_camera_info), model(settingsList(phone), text(R.string.delete_camera)).getDescription());

        tapRow(phone, settingsList(phone), text(R.string.delete_camera));
        confirmDelete(phone);
        // For an owner, delete removes the device from the store, and then the SDK's device list
        // drops the alias too.
        assertTrue(waitFor(phone, () -> store.device(shed.id) == null, 10));
        assertNotNull(phone.runUntil(MainActivity.class, Duration.ofSeconds(5)));
        assertTrue(waitFor(phone, () -> DevicesManager.getInstance().getDeviceByAlias(shed.alias) == null, 5));
    }

    @Test
    public void highlightReelWithChosenMusicIsGenerated() {
        Store.Account me = newAccount();
        Store.Device porch = store.addDevice(me.id, me.alias + ":cam1", "Porch", "LynxIndoor");
        // Gives the camera a service plan; the role test grants the same before it expects the
        // highlights row.
        Cloud.running().grantService(porch, "trial30", "2099-01-01T00:00:00Z");
        // Stored UI settings preselect "calm", which the music row must show.
        porch.uiSettings = JsonParser.parseString("{\"highlight\":{\"music\":\"calm\"}}").getAsJsonObject();
        PhoneHost phone = openSettings(me, "Porch");
        tapRow(phone, settingsList(phone), text(R.string.high_lights_txt));
        assertNotNull(phone.runUntil(PetHighlightGenerateActivity.class, Duration.ofSeconds(5)));
        phone.runFor(Duration.ofSeconds(2));
        HighLightsFragment highlights = (HighLightsFragment) shown(phone);
        assertEquals("calm", model(highlights.getListView(), text(R.string.highlights_headline_music)).getDescription());

        tapRow(phone, highlights.getListView(), text(R.string.highlights_headline_music));
        assertTrue(shown(phone) instanceof MusicSelectionFragment);
        ListView music = phone.current().findViewById(R.id.music_list);
        // Item 1 of the music list; the wait below shows that it saves "upbeat".
        music.performItemClick(music.getAdapter().getView(1, null, music), 1, 1);
        phone.current().onBackPressed();
        // Going back saves the choice, and the cloud's uiSettings then hold the new music.
        assertTrue(waitFor(phone, () -> porch.uiSettings.toString().contains("\"music\":\"upbeat\""), 10));

        highlights = (HighLightsFragment) shown(phone);
        ListView rows = highlights.getListView();
        int generate = CameraSharingTest.position(rows, text(R.string.highlights_generate));
        // The generate action is a button inside the row, so the row view is bound and its button
        // clicked instead of an item click.
        rows.getAdapter().getView(generate, null, rows).findViewById(R.id.highlight_button).performClick();
        assertTrue(waitFor(phone, () -> PhoneHost.texts(phone.current()).contains(text(R.string.pet_highlight_reel_generating)), 10));
        JsonObject job = null;
        // Keeps the last job whose deviceId is this camera's, ignoring jobs of other devices.
        for (JsonObject j : Cloud.running().highlightJobs()) {
            job = porch.id.equals(j.get("deviceId").getAsString()) ? j : job;
        }
        assertEquals("upbeat", job.get("bgMusic").getAsString());
    }

    @Test
    public void rowsFollowThePermissionsOfASharedUsersRole() {
        Store.Account owner = newAccount();
        Store.Account manager = newAccount();
        Store.Account watcher = newAccount();
        Store.Device porch = store.addDevice(owner.id, owner.alias + ":cam1", "Porch", "LynxIndoor");
        Cloud.running().grantService(porch, "trial30", "2099-01-01T00:00:00Z");
        // The manager gets a "manage" grant and the watcher a "live" grant on the same camera.
        store.setGrant(porch, manager.id, "manage", true);
        store.setGrant(porch, watcher.id, "live", true);

        PhoneHost phone = openSettings(manager, "Porch");
        List<String> rows = headlines(settingsList(phone));
        // A manager sees highlights and delete but neither sharing nor product support, and
        // neither the name field nor the firmware section is shown.
        assertTrue(rows.toString(), rows.contains(text(R.string.high_lights_txt)) && rows.contains(text(R.string.delete_camera)));
        assertFalse(rows.contains(text(R.string.sharing)));
        assertFalse(rows.contains(text(R.string.product_support)));
        assertFalse(phone.current().findViewById(R.id.camera_display_name_text).isShown());
        assertFalse(phone.current().findViewById(R.id.firmware_update_settings).isShown());

        // The watcher's "live" role leaves a single row, Delete camera.
        phone = openSettings(CameraSharingTest.switchTo(watcher), "Porch");
        assertEquals(Collections.singletonList(text(R.string.delete_camera)), headlines(settingsList(phone)));
    }
}
