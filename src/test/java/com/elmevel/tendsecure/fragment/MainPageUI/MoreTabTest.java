/*
 * Tests the More tab of the main screen: each test creates an account in the shared store, logs in
 * through the app's screens, selects the More tab and reads the settings list through its adapter.
 * Rows are found by their label text and clicked as a user would, and each test then checks which
 * screen opens, which dialog shows or what the store holds afterwards. Changes the app sends to
 * the server are checked in the account's uiSettings, and settings stored there beforehand are
 * checked in the list after login. The public static helpers take a PhoneHost and do not depend on
 * this class's state.
 */
package com.elmevel.tendsecure.fragment.MainPageUI;

import android.app.AlertDialog;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.activity.AppSettingsOptionsActivity;
import com.elmevel.tendsecure.activity.BleCameraSetupActivity;
import com.elmevel.tendsecure.activity.CameraSettingsActivity;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.activity.OnboardIntroductionActivity;
import com.elmevel.tendsecure.activity.WebViewActivity;
import com.elmevel.tendsecure.host.PhoneHost;
import com.elmevel.tendsecure.model.AppSettingsModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

    private final Store store = StandIns.start().store;

    /** Leaves the app logged out with its live view stopped, as the next test expects of a fresh start. */
    @After
    public void logOut() {
        // JUnit runs this after every test, failing ones included, so a failed assertion does not
        // leave a logged-in session for the next test.
        PhoneHost.endSession();
    }

    public static String text(int id) {
        // Labels are resolved against the running application so they compare equal to the text
        // the app puts in its rows.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Logs a fresh account in through the screens and opens the More tab. */
    public static PhoneHost openMoreTab(Store.Account me) {
        PhoneHost phone = PhoneHost.logIn(me.username, "secret-pw");
        MainActivity main = phone.runUntil(MainActivity.class, Duration.ofSeconds(30));
        assertNotNull(main);
        // The pause lets the main screen load before the tab is switched.
        phone.runFor(Duration.ofSeconds(2));
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        // The second pause lets the More tab fill its list before callers read it.
        phone.runFor(Duration.ofSeconds(2));
        return phone;
    }

    public static ListView list(PhoneHost phone, int listId) {
        ListView list = phone.current().findViewById(listId);
        assertNotNull(list);
        return list;
    }

    /**
     * Only AppSettingsModel items are compared, so items of other types are skipped; when two rows
     * share a label the first one wins, and the adapter position returned is also the position
     * performItemClick expects.
     */
    public static int row(ListView list, String label) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof AppSettingsModel && label.equals(((AppSettingsModel) item).getText())) {
                return i;
            }
        }
        // Throwing AssertionError makes a missing row fail the test like a failed assertion rather
        // than an error.
        throw new AssertionError("no row " + label);
    }

    /** The labels of all rows, including those scrolled out of view. */
    public static List<String> labels(ListView list) {
        // Reading the adapter instead of the ListView's children gives every row, not only the
        // ones currently laid out.
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AppSettingsModel) {
                labels.add(((AppSettingsModel) item).getText());
            }
        }
        return labels;
    }

    /** Taps the row with the given label as the user would, then lets the app follow it. */
    public static PhoneHost tapRow(PhoneHost phone, int listId, String label) {
        ListView list = list(phone, listId);
        int position = row(list, label);
        // A null convertView makes the adapter build a fresh row view, and the position doubles as
        // the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return phone.runFor(Duration.ofSeconds(1));
    }

    private Store.Account newAccount() {
        String name = "moreTab" + Store.nextId();
        return store.createAccount(name, "secret-pw", name + "@example.com");
    }

    @Test
    public void moreTabListsTheUserRowsAndCamerasWithGears() {
        Store.Account me = newAccount();
        Store.Device porch = store.addDevice(me.id, me.alias + ":cam1", "Porch", "Tend Cam");
        Store.Device shed = store.addDevice(me.id, me.alias + ":cam2", "Shed", "Tend Cam");
        // The camera is marked offline before login, so the app sees it offline from the first
        // device list.
        shed.online = false;

        PhoneHost phone = openMoreTab(me);
        List<String> seen = labels(list(phone, R.id.app_settings_list));
        // Only presence is checked, not the order of the rows.
        for (int label : new int[] {R.string.app_version, R.string.auto_login, R.string.change_email,
                R.string.change_password, R.string.about, R.string.help, R.string.account_settings_add_new_camera}) {
            assertTrue(text(label), seen.contains(text(label)));
        }
        assertTrue(seen.contains("Porch"));
        assertTrue(seen.contains("Shed"));
        assertTrue(PhoneHost.texts(phone.current()).contains(text(R.string.app_version)));
        // getView builds the log-off row directly, since it may be scrolled out of view; its
        // detail text should be the account's username.
        View logoff = list(phone, R.id.app_settings_list).getAdapter()
                .getView(seen.indexOf(text(R.string.logoff)), null, list(phone, R.id.app_settings_list));
        assertEquals(me.username, ((TextView) logoff.findViewById(R.id.account_settings_item_detail)).getText().toString());

        ListView list = list(phone, R.id.app_settings_list);
        View shedRow = list.getAdapter().getView(row(list, "Shed"), null, list);
        // A gear tap on an offline camera shows a dialog instead of opening its settings.
        shedRow.findViewById(R.id.settings_icon_text_view).performClick();
        phone.runFor(Duration.ofMillis(500));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(text(R.string.dialog_device_offline_no_settings), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        View porchRow = list.getAdapter().getView(row(list, "Porch"), null, list);
        porchRow.findViewById(R.id.settings_icon_text_view).performClick();
        // The online camera's gear opens its settings, identified by the camera's alias in the
        // "deviceAlias" extra.
        CameraSettingsActivity settings = phone.runUntil(CameraSettingsActivity.class, Duration.ofSeconds(5));
        assertNotNull(settings);
        assertEquals(porch.alias, settings.getIntent().getStringExtra("deviceAlias"));
    }

    @Test
    public void addCameraRowStartsTheCameraSetup() {
        PhoneHost phone = openMoreTab(newAccount());
        tapRow(phone, R.id.app_settings_list, text(R.string.account_settings_add_new_camera));
        assertNotNull(phone.runUntil(BleCameraSetupActivity.class, Duration.ofSeconds(5)));
    }

    @Test
    public void aboutRowOpensTheAboutPage() {
        PhoneHost phone = openMoreTab(newAccount());
        tapRow(phone, R.id.app_settings_list, text(R.string.about));
        WebViewActivity page = phone.runUntil(WebViewActivity.class, Duration.ofSeconds(5));
        assertNotNull(page);
        assertEquals("https://www.camera-shop.example/pages/about",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertTrue(PhoneHost.texts(page).contains(text(R.string.about_web_view_title)));
    }

    @Test
    public void timeDisplayChoiceIsSavedAtTheServerAndShownInTheList() {
        Store.Account me = newAccount();
        PhoneHost phone = openMoreTab(me);
        assertTrue(PhoneHost.texts(phone.current()).contains(text(R.string.time_display_12hr_text)));

        tapRow(phone, R.id.app_settings_list, text(R.string.time_display));
        assertNotNull(phone.runUntil(AppSettingsOptionsActivity.class, Duration.ofSeconds(5)));
        ListView options = list(phone, R.id.option_list);
        // Position 1 is taken as the 24-hour option; the later checks of clock 24 and the 24-hour
        // text confirm the choice.
        View row24 = options.getAdapter().getView(1, null, options);
        options.performItemClick(row24, 1, 1);
        // Choosing an option returns to the main screen; the longer wait covers the save at the
        // server.
        assertNotNull(phone.runUntil(MainActivity.class, Duration.ofSeconds(10)));
        phone.runFor(Duration.ofSeconds(2));

        // The value in the store's account record shows the choice reached the server, not only
        // local storage.
        assertEquals(24, me.uiSettings.get("clock").getAsInt());
        assertTrue(PhoneHost.texts(phone.current()).contains(text(R.string.time_display_24hr_text)));
    }

    @Test
    public void timeDisplayStoredAtTheServerIsShownAfterLogin() {
        Store.Account me = newAccount();
        // The value is set before login, so the 24-hour text can only come from what the server
        // returns at login.
        me.uiSettings.addProperty("clock", 24);
        PhoneHost phone = openMoreTab(me);
        assertTrue(PhoneHost.texts(phone.current()).contains(text(R.string.time_display_24hr_text)));
    }
}
