/*
 * Tests of the onboarding introduction shown on a first launch. Setting up a camera opens the
 * Bluetooth setup, keeps the introduction open and leaves the first-use flag set. Both "shared
 * camera" and "log in" open the login page once, finish the introduction and clear the flag, so
 * the next launch goes straight to login. "Buy" opens the shop page in a web view. Each test
 * starts with no session, and one test resets the first-use flag itself so it can launch twice.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.webkit.WebView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.activity.BleCameraSetupActivity;
import com.elmevel.tendsecure.activity.OnboardIntroductionActivity;
import com.elmevel.tendsecure.activity.WebViewActivity;
import com.elmevel.tendsecure.host.PhoneHost;
import com.elmevel.tendsecure.util.SharedPrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroductionTest {

    /** A fresh install has no session; an earlier test may have left one. */
    @Before
    public void noSession() {
        PhoneHost.endSession();
    }

    /**
     * Launches as from the home screen and fails the test unless the introduction appears within 5
     * seconds.
     */
    private static PhoneHost firstRun() {
        PhoneHost phone = PhoneHost.launch(PhoneHost.launcherIntent());
        assertNotNull(phone.runUntil(OnboardIntroductionActivity.class, Duration.ofSeconds(5)));
        return phone;
    }

    /**
     * Reads the first-use flag from the app's shared preferences.
     */
    private static boolean firstUse() {
        return SharedPrefsHelper.isFirstUse(RuntimeEnvironment.getApplication());
    }

    @Test
    public void setUpACameraStartsTheSetupAndKeepsTheIntroduction() {
        PhoneHost phone = firstRun();
        OnboardIntroductionActivity intro = (OnboardIntroductionActivity) phone.current();
        phone.tap(R.id.setting_cam_btn);
        assertNotNull(phone.runUntil(BleCameraSetupActivity.class, Duration.ofSeconds(5)));
        // The introduction is not finishing, so it stays behind the setup, and the first-use flag
        // is still set.
        assertFalse(intro.isFinishing());
        assertTrue(firstUse());
    }

    @Test
    public void sharedCameraAndLogInOpenTheLoginPageOnce() {
        // Both buttons follow the same path and run in one test. The flag is reset at the end of
        // each pass because passing through to login clears it, and the next launch would
        // otherwise skip the introduction.
        for (int button : new int[] {R.id.share_cam_btn, R.id.login_btn}) {
            PhoneHost phone = firstRun();
            OnboardIntroductionActivity intro = (OnboardIntroductionActivity) phone.current();
            phone.tap(button);
            AccountActivity account = phone.runUntil(AccountActivity.class, Duration.ofSeconds(5));
            assertNotNull(account);
            // The bundle's initialPage must be 1, the login page, whose username field is checked
            // after the half-second run.
            assertEquals(1, account.getIntent().getBundleExtra("bundle").getInt("initialPage"));
            assertTrue(intro.isFinishing());
            assertFalse(firstUse());
            phone.runFor(Duration.ofMillis(500));
            assertTrue(account.findViewById(R.id.login_username_edit).isShown());
            SharedPrefsHelper.setFirstUseFlag(RuntimeEnvironment.getApplication(), true);
        }
    }

    @Test
    public void afterTheIntroductionTheNextStartGoesStraightToLogin() {
        PhoneHost phone = firstRun();
        phone.tap(R.id.login_btn);
        assertNotNull(phone.runUntil(AccountActivity.class, Duration.ofSeconds(5)));

        // A second launch in the same test must reach AccountActivity without the introduction
        // among any of its screens; it is given up to 15 seconds.
        PhoneHost again = PhoneHost.launch(PhoneHost.launcherIntent());
        assertNotNull(again.runUntil(AccountActivity.class, Duration.ofSeconds(15)));
        for (android.app.Activity a : again.screens()) {
            assertFalse(a instanceof OnboardIntroductionActivity);
        }
    }

    @Test
    public void buyOpensTheShopPage() {
        PhoneHost phone = firstRun();
        phone.tap(R.id.buy_btn);
        WebViewActivity page = phone.runUntil(WebViewActivity.class, Duration.ofSeconds(5));
        assertNotNull(page);
        // The web view must have loaded exactly the shop URL, and the first-use flag stays set
        // after buying.
        assertEquals("https://www.camera-shop.example/collections/lynx",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertTrue(PhoneHost.texts(page).contains(page.getString(R.string.buy_the_device)));
        assertTrue(firstUse());
    }
}
