/*
 * Robolectric tests of the firmware dialog on the Live tab. Each test creates a new account and
 * its cameras in Store. It either writes a remind-me-later time into a camera's uiSettings or puts
 * an importance code in Cloud.firmwareImportance. It then logs in through LiveViewTest and waits
 * for the shown AlertDialog. The postponement is an ISO-8601 UTC time kept in the uiSettings
 * object "fw" under "impRmdDttm". The tests check that one older than a day prompts again, one
 * younger keeps quiet, and the app itself writes that entry when the user picks remind-me-later.
 */
package com.elmevel.tendsecure.fragment.MainPageUI;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.FirmwareUpdateActivity;
import com.elmevel.tendsecure.host.PhoneHost;

import com.google.gson.JsonObject;
import com.renriza.mobilesdk.ISO8601DateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import standin.Cloud;
import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The firmware prompts on the Live tab: critical and important upgrades, remind-me-later for a day. */
@RunWith(RobolectricTestRunner.class)
public class FirmwarePromptTest {

    /**
     * Each test instance starts StandIns and keeps only its Store.
     */
    private final Store store = StandIns.start().store;

    private Store.Account newAccount() {
        // Store.nextId() keeps these usernames apart from accounts made by other tests.
        String name = "fw" + Store.nextId();
        return store.createAccount(name, "secret-pw", name + "@example.com");
    }

    private static AlertDialog shownDialog() {
        // A dialog that was shown and then dismissed is still the latest one, so it counts only
        // while it is showing; otherwise the result is null.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /** The remind-me-later time as the app writes it into uiSettings. */
    private static void postponed(Store.Device d, Instant when) {
        // withZone(UTC) is required: formatting an Instant with year, hour and similar fields
        // needs a zone, or java.time throws. The output has millisecond precision and a literal Z.
        JsonObject fw = new JsonObject();
        fw.addProperty("impRmdDttm", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .withZone(ZoneOffset.UTC).format(when));
        // JsonObject.add replaces any earlier "fw" entry on this device.
        d.uiSettings.add("fw", fw);
    }

    @Test
    public void postponementOlderThanADayPromptsAgain() {
        Store.Account me = newAccount();
        Store.Device porch = store.addDevice(me.id, me.alias + ":cam1", "Porch", "Tend Cam");
        // 25 hours back is just past one day and 23 hours, in the next test, is just inside it, so
        // the pair brackets the day limit. This camera has no importance code set, yet the
        // important message is expected.
        postponed(porch, Instant.now().minus(25, ChronoUnit.HOURS));
        PhoneHost phone = LiveViewTest.logIn(me);
        assertTrue(LiveViewTest.runUntil(phone, () -> shownDialog() != null, 5));
        assertEquals(phone.current().getString(R.string.firmware_update_alert_message_important, "Porch"), message(shownDialog()));
    }

    @Test
    public void postponementYoungerThanADayKeepsQuiet() {
        Store.Account other = newAccount();
        Store.Device hall = store.addDevice(other.id, other.alias + ":cam1", "Hall", "Tend Cam");
        postponed(hall, Instant.now().minus(23, ChronoUnit.HOURS));
        PhoneHost second = LiveViewTest.logIn(other);
        second.runFor(Duration.ofSeconds(2));
        // Two seconds of running must end with no dialog showing.
        assertEquals(null, shownDialog());
    }

    @Test
    public void criticalUpgradeOffersOnlyUpdateNow() {
        Store.Account me = newAccount();
        Store.Device porch = store.addDevice(me.id, me.alias + ":cam1", "Porch", "Tend Cam");
        // With "C" stored for the camera, the critical message must show; the dialog must not be
        // cancelable and its negative button must be hidden.
        Cloud.firmwareImportance.put(porch.id, "C");

        PhoneHost phone = LiveViewTest.logIn(me);
        assertTrue(LiveViewTest.runUntil(phone, () -> shownDialog() != null, 5));
        AlertDialog dialog = shownDialog();
        assertEquals(phone.current().getString(R.string.firmware_update_alert_message_critical, "Porch"), message(dialog));
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());

        // Update-now must open FirmwareUpdateActivity and leave no postponement in the camera's
        // uiSettings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(phone.runUntil(FirmwareUpdateActivity.class, Duration.ofSeconds(5)));
        assertFalse(porch.uiSettings.toString().contains("impRmdDttm"));
    }

    @Test
    public void remindMeLaterIsKeptInUiSettingsAndKeepsTheCameraQuiet() {
        Store.Account me = newAccount();
        Store.Device porch = store.addDevice(me.id, me.alias + ":cam1", "Porch", "Tend Cam");
        Store.Device shed = store.addDevice(me.id, me.alias + ":cam2", "Shed", "Tend Cam");
        // Shed gets "N" and Porch none; the important prompt is expected for Porch only.
        Cloud.firmwareImportance.put(shed.id, "N");

        PhoneHost phone = LiveViewTest.logIn(me);
        android.support.v4.view.ViewPager pager = phone.current().findViewById(R.id.frag_live_view_pager);
        // If no dialog comes on the first page, the pager is turned once to reach Porch.
        if (!LiveViewTest.runUntil(phone, () -> shownDialog() != null, 5)) {
            // The list may open on Shed, whose firmware is current.
            LiveViewTest.turn(phone, pager.getCurrentItem() == 0);
        }
        assertTrue(LiveViewTest.runUntil(phone, () -> shownDialog() != null, 5));
        AlertDialog dialog = shownDialog();
        assertEquals(phone.current().getString(R.string.firmware_update_alert_message_important, "Porch"), message(dialog));
        // The tap time is taken just before remind-me-later, so the stored time can be checked
        // against it.
        long tapped = System.currentTimeMillis();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue("postponement stored", LiveViewTest.runUntil(phone, () -> porch.uiSettings.has("fw"), 5));
        String storedText = porch.uiSettings.getAsJsonObject("fw").get("impRmdDttm").getAsString();
        // The stored value must be a bare string, not JSON-quoted text, and must parse as ISO-8601
        // to within 60 seconds of the tap.
        assertFalse(storedText, storedText.startsWith("\""));
        Date stored = ISO8601DateFormat.parse(storedText);
        assertTrue(String.valueOf(stored), stored != null && Math.abs(stored.getTime() - tapped) < 60_000);

        // Back on the camera, the app reads the postponement from the cloud and stays quiet.
        int before = Cloud.running().requests.size();
        boolean onFirst = pager.getCurrentItem() == 0;
        LiveViewTest.turn(phone, onFirst);
        LiveViewTest.turn(phone, !onFirst);
        assertTrue(LiveViewTest.settledAfter(phone, before, "GET /cxs/api/uiSettings/devices/" + porch.id + " 200"));
        assertEquals(null, shownDialog());
    }
}
