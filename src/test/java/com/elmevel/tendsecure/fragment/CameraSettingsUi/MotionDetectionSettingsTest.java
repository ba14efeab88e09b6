package com.elmevel.tendsecure.fragment.CameraSettingsUi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.CameraSettingsActivity;
import com.elmevel.tendsecure.activity.CameraSettingsOptionActivity;
import com.elmevel.tendsecure.activity.FaceRecognitionActivity;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.activity.WebViewActivity;
import com.elmevel.tendsecure.host.PhoneHost;
import com.elmevel.tendsecure.model.CameraSettingsModel;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.Cloud;
import standin.StandIns;
import standin.Store;

import static com.elmevel.tendsecure.activity.CameraSettingsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Motion detection settings (mode 5): recording, sensitivity, push per face, the notification schedule, the face library. */
@RunWith(RobolectricTestRunner.class)
public class MotionDetectionSettingsTest {

    private final Store store = StandIns.start().store;

    /**
     * Ending the session after each test means the next one starts logged out.
     */
    @After
    public void logOut() {
        PhoneHost.endSession();
    }

    private Store.Account newAccount() {
        String name = "motion" + Store.nextId();
        return store.createAccount(name, "secret-pw", name + "@example.com");
    }

    /**
     * Opens the motion-detection option from the camera settings list and returns the option
     * page's ListView.
     */
    static ListView openMotion(PhoneHost phone) {
        return openOption(phone, R.string.motion_detection_text, R.id.listView);
    }

    /** The phone-notification switch of the motion page with this headline, bound as the page binds it. */
    public static View notificationSwitch(ListView list, String headline) {
        // The notification switches live in the first row whose model type is "recyclerView";
        // get() throws if the page has no such row.
        CameraSettingsModel model = rows(list).stream().filter(m -> m != null && "recyclerView".equals(m.getType())).findFirst().get();
        RecyclerView.Adapter adapter = model.getRecyclerViewAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A holder is created on a throwaway FrameLayout and bound for each position, instead
            // of reading on-screen children, so rows need not be laid out. The first row whose
            // headline matches wins.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(list.getContext()), adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            if (headline.equals(((TextView) holder.itemView.findViewById(R.id.headline_text)).getText().toString())) {
                return holder.itemView.findViewById(R.id.toggle_switch);
            }
        }
        // No matching headline fails the calling test.
        throw new AssertionError("no notification row " + headline);
    }

    /** Opens the schedule dialog, picks "set times", drops the given days and saves. */
    public static void setSchedule(PhoneHost phone, ListView list, int... daysOff) {
        // The row's position is passed both as position and as id to performItemClick, as the
        // list's click listener receives them.
        int p = position(list, text(R.string.notification_schedule_txt));
        list.performItemClick(rowView(list, text(R.string.notification_schedule_txt)), p, p);
        // Half a second lets the schedule dialog show before it is checked.
        phone.runFor(Duration.ofMillis(500));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text(R.string.notification_schedule_txt), shadowOf(dialog).getTitle().toString());
        // "Set times" must be chosen before the day buttons are clicked; each listed day is
        // clicked once.
        dialog.findViewById(R.id.setTimesBtn).performClick();
        for (int day : daysOff) {
            dialog.findViewById(day).performClick();
        }
        // The positive button saves, and the following half second lets the save reach the cloud.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.runFor(Duration.ofMillis(500));
    }

    /**
     * Builds a feed/notification filter that lasts all day (from 00:00:00 for 24:00:00) on all
     * seven days. The caller supplies the device, status and last-modified time.
     */
    public static JsonObject filter(String deviceId, String status, String lastModTime) {
        JsonObject s = json("{'type':'filter','function':'feed/notification','startTime':'00:00:00','duration':'24:00:00',"
                + "'mo':true,'tu':true,'we':true,'th':true,'fr':true,'sa':true,'su':true}");
        s.addProperty("deviceId", deviceId);
        s.addProperty("status", status);
        s.addProperty("lastModTime", lastModTime);
        return s;
    }

    @Test
    public void motionDetectionRecordingSensitivityScheduleAndPush() {
        Store.Account me = newAccount();
        Store.Device d = newCamera(store, me, "Yard");
        PhoneHost phone = openSettings(me, "Yard");
        // A new camera's settings list shows motion detection as enabled before the page is
        // opened.
        assertEquals(text(R.string.option_enabled_mode), row(settingsList(phone), text(R.string.motion_detection_text)).getDescription());
        ListView list = openMotion(phone);
        assertEquals(text(R.string.always_send), row(list, text(R.string.notification_schedule_txt)).getDescription());

        // Turning recording off must send only motionEnabled false and disable the sensitivity
        // row; turning it back on sends true.
        rowView(list, text(R.string.event_recording_txt)).findViewById(R.id.toggle_switch).performClick();
        assertDiff(d, "{'cam':{'motionEnabled':false}}");
        assertFalse(row(list, text(R.string.motion_sensitivity)).isEnabled());
        rowView(list, text(R.string.event_recording_txt)).findViewById(R.id.toggle_switch).performClick();
        assertDiff(d, "{'cam':{'motionEnabled':true}}");

        // Sliding to position 4 is saved as motionSens 5 and shown as the highest sensitivity, so
        // the stored value is the slider position plus one.
        slide(rowView(list, text(R.string.motion_sensitivity)).findViewById(R.id.sensitivity_progress), 4);
        assertDiff(d, "{'cam':{'motionSens':5}}");
        assertEquals(text(R.string.sensitivity_highest), row(list, text(R.string.motion_sensitivity)).getDescription());

        setSchedule(phone, list, R.id.sunday);
        Cloud cloud = Cloud.running();
        // Dropping Sunday creates one scheduler. Status, function, Monday and Sunday are joined
        // into one string, "A/feed/notification/true/false", so a single assert checks all four.
        assertTrue(waitFor(() -> cloud.schedulers(me, d.id).size() == 1));
        JsonObject added = cloud.schedulers(me, d.id).get(0);
        assertEquals("A/feed/notification/true/false", added.get("status").getAsString() + "/" + added.get("function").getAsString()
                + "/" + added.get("mo").getAsBoolean() + "/" + added.get("su").getAsBoolean());
        // The row's description can update after the cloud does, so it is waited for before the
        // assert, and the dialog must be closed by then.
        waitFor(() -> text(R.string.within_set_times).equals(row(list, text(R.string.notification_schedule_txt)).getDescription()));
        assertEquals(text(R.string.within_set_times), row(list, text(R.string.notification_schedule_txt)).getDescription());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Switching phone push off sends only that flag. The held notification keeps email false,
        // and the earlier sensitivity of 5 is still held.
        notificationSwitch(list, text(R.string.phone_notifications)).performClick();
        assertDiff(d, "{'cam':{'motionService':{'notification':{'push':false}}}}");
        assertHeld(d, "cam.motionService.notification", "{'push':false,'email':false}");
        assertHeld(d, "cam.motionSens", "5");
    }

    @Test
    public void motionDetectionPerFaceNotificationsScheduleUpdateAndFaceLibrary() {
        Store.Account me = newAccount();
        Store.Device d = newCamera(store, me, "Drive");
        Cloud cloud = Cloud.running();
        // The faces service is granted with a far-off end so face rows appear; Alice's identity
        // then gets its own notification switch.
        cloud.grantService(d, "faces", "2099-01-01T00:00:00Z");
        JsonObject alice = cloud.addFaceIdentity(me, "Alice", new byte[] {1, 2, 3});
        // Two schedulers with status "I" differ only in lastModTime; the later one, kept as
        // latest, is the one expected to survive the edit.
        cloud.addScheduler(me, filter(d.id, "I", "2026-01-01T00:00:00.000Z"));
        JsonObject latest = cloud.addScheduler(me, filter(d.id, "I", "2026-02-01T00:00:00.000Z"));
        PhoneHost phone = openSettings(me, "Drive");
        ListView list = openMotion(phone);

        // Turning Alice's push off is waited for on the cloud identity. The app then shows the
        // alert that all profile notifications are unchecked, which is dismissed.
        notificationSwitch(list, "Alice").performClick();
        assertTrue(waitFor(() -> !at(alice, "notification").get("push").getAsBoolean()));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.all_profile_notification_unchecked_alert_msg),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.dismiss();

        // After Saturday and Sunday are dropped, only one scheduler remains. It has the newer
        // scheduler's id, status "A" and Saturday false.
        setSchedule(phone, list, R.id.saturday, R.id.sunday);
        assertTrue(waitFor(() -> cloud.schedulers(me, d.id).size() == 1));
        JsonObject kept = cloud.schedulers(me, d.id).get(0);
        assertEquals(latest.get("id"), kept.get("id"));
        assertEquals("A/false", kept.get("status").getAsString() + "/" + kept.get("sa").getAsBoolean());

        // The action bar's right text opens the face library on its library fragment for this
        // device.
        phone.current().findViewById(R.id.actionbar_right_text).performClick();
        Activity library = phone.runUntil(FaceRecognitionActivity.class, Duration.ofSeconds(5));
        assertNotNull(library);
        assertEquals("libraryFrag", library.getIntent().getStringExtra("faceForwardFrag"));
        assertEquals(d.id, library.getIntent().getStringExtra("deviceId"));
    }

    @Test
    public void bipaRestrictedCameraTurnsFaceNotificationsOffAndLinksToTheBipaPage() {
        Store.Account me = newAccount();
        // This camera is added directly as model "LynxIndoor" rather than through newCamera.
        Store.Device d = store.addDevice(me.id, me.alias + ":cam1", "Porch", "LynxIndoor");
        Cloud.running().grantService(d, "faces", "2099-01-01T00:00:00Z");
        Cloud.running().addFaceIdentity(me, "Alice", new byte[] {1, 2, 3});
        // The stored geolocation marks the camera as outside the EU and BIPA-restricted, which
        // drives the face restrictions checked below.
        store.geoLocations.put(d.id, json("{'isEu':false,'isBipaRestricted':true,'regionCode':'IL','countryCode':'US'}"));

        // This test reaches the motion page through the main screen's quick settings instead of
        // openSettings.
        PhoneHost phone = PhoneHost.logIn(me.username, "secret-pw");
        assertTrue(phone.runUntil(MainActivity.class, Duration.ofSeconds(30)) != null);
        String motion = text(R.string.quick_settings_title_motion_detection);
        ListView quick = phone.current().findViewById(R.id.common_settings_list_view);
        assertTrue(PhoneHost.waitFor(() -> headlines(quick).contains(motion), 10000));
        tapRow(phone, quick, motion);
        assertTrue(phone.runUntil(CameraSettingsOptionActivity.class, Duration.ofSeconds(5)) != null);
        phone.runFor(Duration.ofSeconds(1));

        ListView list = phone.current().findViewById(R.id.listView);
        // Under the restriction, Alice's switch is disabled, the library link is hidden and the
        // face-availability notice is shown.
        assertFalse(notificationSwitch(list, "Alice").isEnabled());
        assertFalse(phone.current().findViewById(R.id.actionbar_right_text).isShown());
        assertTrue(phone.current().findViewById(R.id.mFace_available).isShown());
        phone.tap(R.id.mFace_available);
        WebViewActivity page = phone.runUntil(WebViewActivity.class, Duration.ofSeconds(5));
        assertTrue(page != null);
        // getIntExtra defaults to 0, so a page opened without the bundle key fails here instead of
        // passing.
        assertEquals(6, page.getIntent().getIntExtra("bundleKey", 0));

        // Closing the web page and then the option page must return to MainActivity, whose
        // camera-settings view opens settings for this camera's alias.
        page.finish();
        phone.runFor(Duration.ofMillis(500));
        phone.current().finish();
        assertTrue(phone.runUntil(MainActivity.class, Duration.ofSeconds(5)) != null);
        phone.tap(R.id.camera_setting_view);
        CameraSettingsActivity settings = phone.runUntil(CameraSettingsActivity.class, Duration.ofSeconds(5));
        assertTrue(settings != null);
        assertEquals(d.alias, settings.getIntent().getStringExtra("deviceAlias"));
    }
}
