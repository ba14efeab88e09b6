/*
 * Drives WebViewActivity inside a launched app and records the URL its WebView last loaded for a
 * given bundleKey and set of extras. started() launches to onboarding and waits until the
 * page-pattern manager knows the "tendSupport" page. open() then starts each page from the current
 * screen, reads the loaded URL and closes the page with the cross. It waits for the starting
 * screen to return, so several pages can be opened in turn within one test.
 */
package com.elmevel.tendsecure.activity;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.host.PhoneHost;
import com.renriza.mobilesdk.MobilePageUrlsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WebViewActivity builds each page's URL from its bundleKey and, for the server's pages, from url.json. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Every server-page URL must start with this prefix, built from the port the started cloud
     * listens on.
     */
    private static final String PAGES = "https://127.0.0.1:" + StandIns.start().cloudPort + "/app/m/";

    private static PhoneHost started() {
        PhoneHost phone = PhoneHost.launch(PhoneHost.launcherIntent());
        assertNotNull(phone.runUntil(OnboardIntroductionActivity.class, Duration.ofSeconds(5)));
        // Polls at most 50 times, 100 ms apart, so about 5 seconds; it stops early once the
        // pattern appears, and if the pattern never appears it returns anyway and later asserts
        // fail.
        for (int i = 0; i < 50 && MobilePageUrlsManager.getInstance().getMobilePageUrl("tendSupport") == null; i++) {
            phone.runFor(Duration.ofMillis(100));
        }
        return phone;
    }

    private static String open(PhoneHost phone, Intent page) {
        Activity from = phone.current();
        from.startActivity(page.setClass(from, WebViewActivity.class));
        // The short run lets the start request be handled before waiting for the activity.
        WebViewActivity web = phone.runFor(Duration.ofMillis(200)).runUntil(WebViewActivity.class, Duration.ofSeconds(5));
        assertNotNull(web);
        // Robolectric's WebView shadow keeps the last URL passed to loadUrl, so nothing is
        // fetched.
        String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        phone.tap(R.id.actionbar_cross);
        // Waiting for the same screen class to return keeps each call starting where the last one
        // began.
        assertNotNull(phone.runUntil(from.getClass(), Duration.ofSeconds(5)));
        return url;
    }

    @Test
    public void fixedPagesLoadTheirOwnAddresses() {
        PhoneHost phone = started();
        // Keys 0 and 1 load fixed addresses; key 7 loads whatever legalInfoUrlString carries.
        assertEquals("https://www.camera-shop.example/collections/lynx", open(phone, new Intent().putExtra("bundleKey", 0)));
        assertEquals("https://www.camera-shop.example/pages/about", open(phone, new Intent().putExtra("bundleKey", 1)));
        assertEquals("https://www.company.example/pages/terms-and-conditions", open(phone, new Intent().putExtra("bundleKey", 7)
                .putExtra("legalInfoUrlString", "https://www.company.example/pages/terms-and-conditions")));
    }

    @Test
    public void serverPagesComeFromTheMobilePagePatterns() {
        PhoneHost phone = started();
        String url = open(phone, new Intent().putExtra("bundleKey", 3).putExtra("deviceId", "d1"));
        // Only the prefix is checked, because the query after '?' carries per-request parameters.
        assertTrue(url, url.startsWith(PAGES + "mobileServices?"));
        url = open(phone, new Intent().putExtra("bundleKey", 4));
        assertTrue(url, url.startsWith(PAGES + "tendSupport?"));
        url = open(phone, new Intent().putExtra("bundleKey", 6));
        assertTrue(url, url.startsWith(PAGES + "fdfrDisabled?"));
    }

    @Test
    public void modelPagesPickThePageOfTheModel() {
        PhoneHost phone = started();
        // The arrays are parallel: models[i] must open pages[i]. Product support (key 2) reads
        // "modelName", while the setup video (key 5) reads "deviceModel".
        String[] models = {"LynxIndoor", "LynxIndoor2", "LynxPro", "LynxSolar", "StuartCam", "MinionCam", "FlexiCam"};
        String[] pages = {"lynxIndoor", "lynxIndoor2", "lynxPro", "lynxSolar", "stuart", "minion", "flexi"};
        for (int i = 0; i < models.length; i++) {
            String url = open(phone, new Intent().putExtra("bundleKey", 2).putExtra("modelName", models[i]));
            assertTrue(url, url.startsWith(PAGES + pages[i] + "ProductSupport?"));
            url = open(phone, new Intent().putExtra("bundleKey", 5).putExtra("deviceModel", models[i]));
            assertTrue(url, url.startsWith(PAGES + pages[i] + "SetupVideo?"));
        }
        // A model with no page gives an empty loaded URL rather than failing.
        assertEquals("", open(phone, new Intent().putExtra("bundleKey", 2).putExtra("modelName", "Unknown")));
        assertEquals("", open(phone, new Intent().putExtra("bundleKey", 5).putExtra("deviceModel", "Unknown")));
    }
}
