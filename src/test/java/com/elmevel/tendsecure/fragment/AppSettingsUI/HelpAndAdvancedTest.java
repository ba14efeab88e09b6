/*
 * Robolectric tests that open the Help and Advanced screens from the More tab and check what each
 * control changes outside the UI. The newsletter switch is checked against the account's
 * email-list record in the Store. The support and product-guide rows are checked by the URL the
 * WebView loads from the cloud's page path, and the legal rows by fixed page URLs. The media
 * connection choice is checked in default shared preferences. Each test makes a new account and
 * opens the More tab with MoreTabTest's helpers, and the @After method ends the PhoneHost session.
 */
package com.elmevel.tendsecure.fragment.AppSettingsUI;

import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AppSettingsOptionsActivity;
import com.elmevel.tendsecure.activity.WebViewActivity;
import com.elmevel.tendsecure.host.PhoneHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.StandIns;
import standin.Store;

import static com.elmevel.tendsecure.fragment.MainPageUI.MoreTabTest.list;
import static com.elmevel.tendsecure.fragment.MainPageUI.MoreTabTest.openMoreTab;
import static com.elmevel.tendsecure.fragment.MainPageUI.MoreTabTest.row;
import static com.elmevel.tendsecure.fragment.MainPageUI.MoreTabTest.tapRow;
import static com.elmevel.tendsecure.fragment.MainPageUI.MoreTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpAndAdvancedTest {

    private static final String PAGES = "https://127.0.0.1:" + StandIns.start().cloudPort + "/app/m/";

    /**
     * Server-side record of accounts and their email lists; tests read it back to see what the app
     * sent.
     */
    private final Store store = StandIns.start().store;

    /** Leaves the app logged out with its live view stopped, as the next test expects of a fresh start. */
    @After
    public void logOut() {
        PhoneHost.endSession();
    }

    /**
     * Store.nextId() makes the user name and e-mail unique, so accounts from different tests never
     * collide in the shared store.
     */
    private Store.Account newAccount() {
        String name = "help" + Store.nextId();
        return store.createAccount(name, "secret-pw", name + "@example.com");
    }

    /**
     * Taps the Help row, waits up to 5 s for AppSettingsOptionsActivity, then runs one more second
     * so the help list is laid out before callers search its rows.
     */
    private static PhoneHost openHelp(Store.Account me) {
        PhoneHost phone = openMoreTab(me);
        tapRow(phone, R.id.app_settings_list, text(R.string.help));
        assertNotNull(phone.runUntil(AppSettingsOptionsActivity.class, Duration.ofSeconds(5)));
        return phone.runFor(Duration.ofSeconds(1));
    }

    /**
     * Waits up to 5 s for WebViewActivity and returns the URL that Robolectric's WebView shadow
     * recorded last; the test fails if no page opens.
     */
    private static String loadedUrl(PhoneHost phone) {
        WebViewActivity page = phone.runUntil(WebViewActivity.class, Duration.ofSeconds(5));
        assertNotNull(page);
        return shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void newsletterSwitchSubscribesAtTheServer() {
        Store.Account me = newAccount();
        PhoneHost phone = openHelp(me);
        ListView help = list(phone, R.id.help_options_list);
        // getChildAt takes the adapter position that row() found, which equals the child index
        // only while the list is unscrolled and that row is on screen.
        Switch toggle = help.getChildAt(row(help, text(R.string.subscribe_text))).findViewById(R.id.toggle_switch);
        assertFalse(toggle.isChecked());

        // Two seconds of running after each click let the request reach the server before the
        // store is read; the second click checks that unsubscribing is sent too.
        toggle.performClick();
        phone.runFor(Duration.ofSeconds(2));
        assertTrue(me.emailLists.get(HelpFragment.SUBSCRIPTION_BASIC).get("subscribed").getAsBoolean());

        toggle.performClick();
        phone.runFor(Duration.ofSeconds(2));
        assertFalse(me.emailLists.get(HelpFragment.SUBSCRIPTION_BASIC).get("subscribed").getAsBoolean());
    }

    @Test
    public void supportPortalOpensTheServersSupportPage() {
        Store.Account me = newAccount();
        PhoneHost phone = openHelp(me);
        tapRow(phone, R.id.help_options_list, text(R.string.customer_support_button_title));
        String url = loadedUrl(phone);
        // The URL must start with the support path and carry this account's id as the userId
        // parameter.
        assertTrue(url, url.startsWith(PAGES + "tendSupport?"));
        assertTrue(url, url.contains("userId=" + me.id));
    }

    @Test
    public void productGuideOpensThePageOfEachModel() {
        PhoneHost phone = openHelp(newAccount());
        tapRow(phone, R.id.help_options_list, text(R.string.product_guide));
        // titles and pages are parallel arrays, so index i pairs a model's row title with its page
        // prefix; for example, i = 4 pairs device_type_stuart_cam with "stuartProductSupport".
        int[] titles = {R.string.device_type_lynx_indoor, R.string.device_type_lynx_indoor2, R.string.device_type_lynx_solar,
                R.string.device_type_lynx_pro, R.string.device_type_stuart_cam, R.string.device_type_minion_cam,
                R.string.device_type_flexi_cam};
        String[] pages = {"lynxIndoor", "lynxIndoor2", "lynxSolar", "lynxPro", "stuart", "minion", "flexi"};
        for (int i = 0; i < titles.length; i++) {
            tapRow(phone, R.id.product_support_list, text(titles[i]));
            String url = loadedUrl(phone);
            assertTrue(url, url.startsWith(PAGES + pages[i] + "ProductSupport"));
            // Closing with the cross and waiting for AppSettingsOptionsActivity brings the product
            // list back, so the next tapRow can find its row.
            phone.tap(R.id.actionbar_cross);
            assertNotNull(phone.runUntil(AppSettingsOptionsActivity.class, Duration.ofSeconds(5)));
        }
    }

    @Test
    public void legalRowsOpenTheCompanysPages() {
        PhoneHost phone = openHelp(newAccount());
        tapRow(phone, R.id.help_options_list, text(R.string.legal));
        int[] titles = {R.string.privacy_policy_web_title, R.string.terms_of_services_web_title,
                R.string.open_source_software_web_title};
        String[] pages = {"privacy-policy", "terms-and-conditions", "open-source-software"};
        for (int i = 0; i < titles.length; i++) {
            tapRow(phone, R.id.legal_info_list, text(titles[i]));
            assertEquals("https://www.company.example/pages/" + pages[i], loadedUrl(phone));
            // Besides the URL, the opened page's visible texts must include the title of the row
            // that was tapped.
            assertTrue(PhoneHost.texts(phone.current()).contains(text(titles[i])));
            phone.tap(R.id.actionbar_cross);
            assertNotNull(phone.runUntil(AppSettingsOptionsActivity.class, Duration.ofSeconds(5)));
        }
    }

    @Test
    public void mediaConnectionTypeIsStoredWhereTheLiveViewReadsIt() {
        // commit() writes synchronously, so advanced_mode is stored before the More tab is opened.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("advanced_mode", true).commit();
        PhoneHost phone = openMoreTab(newAccount());
        tapRow(phone, R.id.app_settings_list, text(R.string.app_settings_advanced));
        assertNotNull(phone.runUntil(AppSettingsOptionsActivity.class, Duration.ofSeconds(5)));
        phone.runFor(Duration.ofSeconds(1));

        ListView advanced = list(phone, R.id.advanced_app_settings_list);
        // Row 0 of the advanced list opens a dialog; picking dialog item 1 must store 1 under
        // media_connection_type and show "Server Relay".
        advanced.performItemClick(advanced.getChildAt(0), 0, 0);
        phone.runFor(Duration.ofMillis(300));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getListView().performItemClick(null, 1, 1);
        phone.runFor(Duration.ofMillis(300));

        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("media_connection_type", 0));
        assertTrue(PhoneHost.texts(phone.current()).contains("Server Relay"));
    }
}
