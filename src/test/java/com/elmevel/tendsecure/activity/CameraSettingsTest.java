/*
 * Changes each camera setting on the screens a user touches (rename, speaker slider, battery push
 * switch, timestamp switches, audio alerts, night vision, rotation and time zone). For each, it
 * checks the exact diff the camera received and that cloud and camera both hold the new value. Its
 * public static helpers for JSON, waiting, row lookup and taps are also imported by
 * CameraSettingsRulesTest. A test typically goes newCamera, openSettings, act on a row's bound
 * view or an option screen, then assertDiff and assertHeld.
 */
package com.elmevel.tendsecure.activity;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.fragment.MainPageUI.MoreTabTest;
import com.elmevel.tendsecure.host.PhoneHost;
import com.elmevel.tendsecure.model.CameraSettingOptionsModel;
import com.elmevel.tendsecure.model.CameraSettingsModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Hub;
import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A camera's settings, changed on its settings screens as the user does: each change is the SDK's diff, held by cloud and camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {

    private final Store store = StandIns.start().store;

    @After
    public void logOut() {
        PhoneHost.endSession();
    }

    public static String text(int id) {
        return MoreTabTest.text(id);
    }

    private Store.Account newAccount() {
        String name = "settings" + Store.nextId();
        return store.createAccount(name, "secret-pw", name + "@example.com");
    }

    /** A camera of the account that reports battery-level pushes and has an event storage plan. */
    public static Store.Device newCamera(Store store, Store.Account owner, String name) {
        // The nextId suffix gives each camera of one owner its own alias.
        Store.Device d = store.addDevice(owner.id, owner.alias + ":cam" + Store.nextId(), name, "LynxIndoor");
        d.cap.getAsJsonObject("pwr").getAsJsonObject("battLvNotification").addProperty("push", true);
        // Adds a 7-day storage entry to the motion service capability.
        d.cap.getAsJsonObject("cam").getAsJsonObject("motionService").add("storage", json("{'days':7}"));
        return d;
    }

    public static JsonObject json(String s) {
        // Single quotes become double quotes so JSON can be written inside Java strings; a value
        // can therefore hold no apostrophe.
        return JsonParser.parseString(s.replace('\'', '"')).getAsJsonObject();
    }

    public static JsonObject at(JsonObject o, String path) {
        // Walks a dotted path of nested objects, e.g. "pwr.battLvNotification" gives
        // o.pwr.battLvNotification; every key must exist and hold an object.
        for (String key : path.split("\\.")) {
            o = o.getAsJsonObject(key);
        }
        return o;
    }

    public static boolean waitFor(BooleanSupplier condition) {
        // Gives up after 8000 ms and returns false; callers either assert the result or check
        // afterwards.
        return PhoneHost.waitFor(condition, 8000);
    }

    /** The change the camera got last: the app's diff, as the cloud forwarded it. */
    public static JsonObject lastChange(Store.Device d) {
        List<JsonObject> changes = Hub.get().camera(d.alias).settingsChanges;
        // Null when the camera has received no change yet.
        return changes.isEmpty() ? null : changes.get(changes.size() - 1);
    }

    public static void assertDiff(Store.Device d, String diff) {
        JsonObject want = json(diff);
        // The result of the wait is ignored so that the assertion after it reports the actual last
        // diff on a timeout.
        waitFor(() -> want.equals(lastChange(d)));
        assertEquals(want, lastChange(d));
    }

    /** The cloud and the camera both hold the value (JSON text) under the dotted path. */
    public static void assertHeld(Store.Device d, String path, String value) {
        // Checks the store's copy first, then the camera's, with the path as the failure message.
        for (JsonElement e : new JsonElement[] {d.settings, Hub.get().camera(d.alias).settings}) {
            for (String key : path.split("\\.")) {
                e = e.getAsJsonObject().get(key);
            }
            // The expected text is parsed as JSON, so "'UTC'" compares as the string UTC and "5"
            // as the number 5.
            assertEquals(path, JsonParser.parseString(value.replace('\'', '"')), e);
        }
    }

    /** From the app's start: logged in, the More tab, the gear of the named camera. */
    public static PhoneHost openSettings(Store.Account me, String camera) {
        PhoneHost phone = MoreTabTest.openMoreTab(me);
        ListView list = MoreTabTest.list(phone, R.id.app_settings_list);
        // Binds the named camera's row in the More tab and clicks its gear view, not the row
        // itself.
        list.getAdapter().getView(MoreTabTest.row(list, camera), null, list)
                .findViewById(R.id.settings_icon_text_view).performClick();
        assertNotNull(phone.runUntil(CameraSettingsActivity.class, Duration.ofSeconds(5)));
        // One second lets the settings rows load before callers read them.
        phone.runFor(Duration.ofSeconds(1));
        return phone;
    }

    public static List<CameraSettingsModel> rows(ListView list) {
        List<CameraSettingsModel> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items that are not CameraSettingsModel stay as null, so list indexes match adapter
            // positions.
            rows.add(item instanceof CameraSettingsModel ? (CameraSettingsModel) item : null);
        }
        return rows;
    }

    public static List<String> headlines(ListView list) {
        List<String> h = new ArrayList<>();
        rows(list).stream().filter(m -> m != null).forEach(m -> h.add(m.getHeadLine()));
        return h;
    }

    public static ListView settingsList(PhoneHost phone) {
        return phone.current().findViewById(R.id.camera_settings_list);
    }

    public static int position(ListView list, String headline) {
        List<CameraSettingsModel> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) != null && headline.equals(rows.get(i).getHeadLine())) {
                return i;
            }
        }
        // A missing headline fails with the headlines that are present.
        throw new AssertionError("no row " + headline + " in " + headlines(list));
    }

    /** The row's view, bound as the list binds it. */
    public static View rowView(ListView list, String headline) {
        // A null convertView binds a fresh view, so clicks on its children reach the listeners the
        // adapter sets.
        return list.getAdapter().getView(position(list, headline), null, list);
    }

    public static CameraSettingsModel row(ListView list, String headline) {
        return rows(list).get(position(list, headline));
    }

    public static void tapRow(PhoneHost phone, ListView list, String headline) {
        int p = position(list, headline);
        // The position is passed as both position and id.
        list.performItemClick(rowView(list, headline), p, p);
        phone.runFor(Duration.ofSeconds(1));
    }

    /** The user drags the slider to the value and lets go. */
    public static void slide(SeekBar bar, int value) {
        // setProgress alone saves nothing; the stop-tracking call is what acts as the release.
        bar.setProgress(value);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Opens the row's option screen (CameraSettingsOptionActivity) and returns its list. */
    public static ListView openOption(PhoneHost phone, int headline, int listId) {
        tapRow(phone, settingsList(phone), text(headline));
        assertNotNull(phone.runUntil(CameraSettingsOptionActivity.class, Duration.ofSeconds(5)));
        phone.runFor(Duration.ofMillis(500));
        return phone.current().findViewById(listId);
    }

    static void pick(PhoneHost phone, ListView options, int position) {
        // Choosing an option returns to CameraSettingsActivity; 500 ms lets the change go out.
        options.performItemClick(options.getAdapter().getView(position, null, options), position, position);
        assertNotNull(phone.runUntil(CameraSettingsActivity.class, Duration.ofSeconds(5)));
        phone.runFor(Duration.ofMillis(500));
    }

    // ------------------------------------------------------------------ one test per job

    @Test
    public void renameRefusesAnEmptyNameAndSavesANewOne() {
        Store.Account me = newAccount();
        Store.Device d = newCamera(store, me, "Porch");
        PhoneHost phone = openSettings(me, "Porch");
        EditText name = phone.current().findViewById(R.id.camera_display_name_text);
        assertEquals("Porch", name.getText().toString());

        // A name of only spaces counts as empty and is refused with a toast.
        name.setText("   ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        phone.runFor(Duration.ofMillis(500));
        assertEquals(text(R.string.error_camera_name_cannot_be_empty), ShadowToast.getTextOfLatestToast());

        // Surrounding spaces are trimmed from the name that is sent.
        name.setText(" Back Yard ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertDiff(d, "{'displayName':'Back Yard'}");
        assertHeld(d, "displayName", "'Back Yard'");
        assertEquals("Back Yard", d.name);
        // Exactly one change reached the camera.
        assertEquals(1, Hub.get().camera(d.alias).settingsChanges.size());

        // leaving the screen sends no second, untrimmed name
        phone.current().finish();
        // Two seconds lets any save on leaving reach the camera; the count must stay 1.
        phone.runFor(Duration.ofSeconds(2));
        assertEquals("Back Yard", d.name);
        assertEquals(1, Hub.get().camera(d.alias).settingsChanges.size());
        assertTrue(MoreTabTest.labels(MoreTabTest.list(phone, R.id.app_settings_list)).contains("Back Yard"));
        // Reopened from the renamed More tab row; the other settings still read as before.
        CameraSharingTest.openSettings(phone, "Back Yard");
        assertEquals(text(R.string.option_enabled_mode), row(settingsList(phone), text(R.string.motion_detection_text)).getDescription());
        assertTrue(headlines(settingsList(phone)).contains(text(R.string.night_vision)));
    }

    @Test
    public void speakerVolumeSliderSetsTheVolume() {
        Store.Account me = newAccount();
        Store.Device d = newCamera(store, me, "Hall");
        PhoneHost phone = openSettings(me, "Hall");
        SeekBar volume = rowView(settingsList(phone), text(R.string.speaker_volume)).findViewById(R.id.speaker_volume_seekbar);
        // The slider runs 0 to 10 and starts at the camera's volume of 5.
        assertEquals(10, volume.getMax());
        assertEquals(5, volume.getProgress());

        slide(volume, 8);
        assertDiff(d, "{'spk':{'vol':8}}");
        assertHeld(d, "spk.vol", "8");
    }

    @Test
    public void batteryLevelPushSwitchTurnsThePushOn() {
        Store.Account me = newAccount();
        Store.Device d = newCamera(store, me, "Shed");
        PhoneHost phone = openSettings(me, "Shed");
        View toggle = rowView(settingsList(phone), text(R.string.battery_level_notifications)).findViewById(R.id.settings_switch);
        // Battery push starts off, so one click turns it on.
        assertFalse(((Switch) toggle).isChecked());

        toggle.performClick();
        assertDiff(d, "{'pwr':{'battLvNotification':{'push':true}}}");
        assertHeld(d, "pwr.battLvNotification.push", "true");
    }

    @Test
    public void burnInTimestampSwitchesForLiveAndRecording() {
        Store.Account me = newAccount();
        Store.Device d = newCamera(store, me, "Gate");
        PhoneHost phone = openSettings(me, "Gate");
        ListView list = settingsList(phone);
        // Live timestamps start off and recording timestamps on, so each click flips one field and
        // sends only that field.
        assertFalse(row(list, text(R.string.live_timestamp_txt)).getDefaultSwitchPosition());
        assertTrue(row(list, text(R.string.recording_timestamp_txt)).getDefaultSwitchPosition());

        rowView(list, text(R.string.live_timestamp_txt)).findViewById(R.id.settings_switch).performClick();
        assertDiff(d, "{'cam':{'burnInTimestampLive':true}}");
        rowView(list, text(R.string.recording_timestamp_txt)).findViewById(R.id.settings_switch).performClick();
        assertDiff(d, "{'cam':{'burnInTimestampRecording':false}}");

        assertHeld(d, "cam.burnInTimestampLive", "true");
        assertHeld(d, "cam.burnInTimestampRecording", "false");
    }

    @Test
    public void audioAlertsTurnOnWithSensitivityAndPush() {
        Store.Account me = newAccount();
        Store.Device d = newCamera(store, me, "Nursery");
        PhoneHost phone = openSettings(me, "Nursery");
        assertEquals(text(R.string.option_disabled_mode), row(settingsList(phone), text(R.string.audio_alerts)).getDescription());
        tapRow(phone, settingsList(phone), text(R.string.audio_alerts));
        Activity page = phone.runUntil(CameraSettingsOptionActivity.class, Duration.ofSeconds(5));
        assertNotNull(page);

        // The toggle's right icon turns alerts on; the wait is on the cloud's value, as the diff
        // may hold more fields than eventsEnabled.
        page.findViewById(R.id.audio_alert_toggle).findViewById(R.id.right_pos_icon).performClick();
        waitFor(() -> at(d.settings, "mic").get("eventsEnabled").getAsBoolean());
        assertTrue(at(lastChange(d), "mic").get("eventsEnabled").getAsBoolean());
        // Once alerts are on, the footer with sensitivity and push controls shows.
        assertTrue(page.findViewById(R.id.audio_alert_footer_container).isShown());

        slide(page.findViewById(R.id.audio_sensitivity_seek_bar), 5);
        assertDiff(d, "{'mic':{'eventSens':5}}");
        page.findViewById(R.id.notification_toggle).findViewById(R.id.right_pos_icon).performClick();
        assertDiff(d, "{'mic':{'eventService':{'notification':{'push':true}}}}");

        // The mic object held afterwards also has enabled true, along with the three changed
        // values.
        assertHeld(d, "mic", "{'enabled':true,'eventsEnabled':true,'eventSens':5,'eventService':{'notification':{'push':true}}}");

        page.finish();
        assertNotNull(phone.runUntil(CameraSettingsActivity.class, Duration.ofSeconds(5)));
        // Back on the settings list, the row reads as enabled.
        assertEquals(text(R.string.option_enabled_mode), row(settingsList(phone), text(R.string.audio_alerts)).getDescription());
    }

    @Test
    public void nightVisionAndRotationOptions() {
        Store.Account me = newAccount();
        Store.Device d = newCamera(store, me, "Garage");
        PhoneHost phone = openSettings(me, "Garage");
        // Option 2 of night vision is stored as ir 2 and shown as night_vision_auto.
        pick(phone, openOption(phone, R.string.night_vision, R.id.option_list), 2);
        assertDiff(d, "{'cam':{'ir':2}}");
        assertHeld(d, "cam.ir", "2");
        assertEquals(text(R.string.night_vision_auto), row(settingsList(phone), text(R.string.night_vision)).getDescription());

        // Option 1 of rotation is stored as rotation 4 and shown as rotation_flip.
        pick(phone, openOption(phone, R.string.rotation, R.id.option_list), 1);
        assertDiff(d, "{'cam':{'rotation':4}}");
        assertHeld(d, "cam.rotation", "4");
        assertEquals(text(R.string.rotation_flip), row(settingsList(phone), text(R.string.rotation)).getDescription());
    }

    @Test
    public void timeZoneFromTheList() {
        Store.Account me = newAccount();
        Store.Device d = newCamera(store, me, "Cellar");
        PhoneHost phone = openSettings(me, "Cellar");
        ListView zones = openOption(phone, R.string.time_zone, R.id.timezone_list);
        int newYork = -1;
        // The adapter's last item is not scanned; the zone is found by its id, not by a fixed
        // position.
        for (int i = 0; i < zones.getAdapter().getCount() - 1; i++) {
            if ("America/New_York".equals(((CameraSettingOptionsModel) zones.getAdapter().getItem(i)).getZoneId())) {
                newYork = i;
            }
        }
        assertTrue(newYork >= 0);
        pick(phone, zones, newYork);
        assertDiff(d, "{'timeZone':'America/New_York'}");
        assertHeld(d, "timeZone", "'America/New_York'");
        // The row shows the zone's display name, which begins with "Eastern".
        assertTrue(row(settingsList(phone), text(R.string.time_zone)).getDescription().startsWith("Eastern"));
    }
}
