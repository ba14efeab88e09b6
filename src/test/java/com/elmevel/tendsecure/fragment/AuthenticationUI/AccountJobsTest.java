/*
 * Robolectric tests for the account tasks reachable from the app's start: login with and without
 * remember-me, auto-login, access-token deep links, policy links, the forgot forms, password and
 * e-mail changes, log off, background logout, the login page's checks, app version answers and the
 * hidden server dialog. Each test launches the app through PhoneHost, acts on view ids, and checks
 * results in Hub sessions, Store accounts and mails, shared preferences and the SDK's managers.
 * The @Before method resets the SDK session and the callback handler before any launch.
 * openLoginPage, logIn, openMoreTab and tapRow each expect the screen the previous helper left, so
 * they are called in that order.
 */
package com.elmevel.tendsecure.fragment.AuthenticationUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.TendApplication;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.activity.AppSettingsOptionsActivity;
import com.elmevel.tendsecure.activity.AppVersionSupportActivity;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.activity.OnboardIntroductionActivity;
import com.elmevel.tendsecure.activity.TendPolicyActivity;
import com.elmevel.tendsecure.application.ApplicationCallBackHandler;
import com.elmevel.tendsecure.host.HostTendApplication;
import com.elmevel.tendsecure.host.PhoneHost;
import com.elmevel.tendsecure.model.AppSettingsModel;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.renriza.im.ConnectionManager;
import com.renriza.im.ServerManager;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.RenrizaAccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.Cloud;
import standin.Hub;
import standin.HubCamera;
import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs from the app's start. Logging in with a wrong password and the kick-out from the
 * hub are in LoginThroughHubTest; sign-up and a taken user name in SignUpTest; the password reset
 * mail in ForgotPasswordTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * One password for every account; tests compare it with what the store and SDK hold, and job 2
     * checks that the saved preference does not contain it.
     */
    private static final String PASSWORD = "secret-pw";

    private final Store store = StandIns.start().store;

    /**
     * Each test has a new application, as after a new start of the app's process: the SDK's
     * session of an earlier test is ended, and the lifecycle counter is registered with this
     * application (it registers once per process).
     */
    @Before
    public void freshProcess() throws Exception {
        // getInstance may return null, so it is checked before asking about the session.
        if (AuthenticationManager.getInstance() != null && AuthenticationManager.getInstance().isLoggedIn()) {
            AuthenticationManager.getInstance().logout(null, null);
        }
        // Clearing the private static instance by reflection makes init on the next lines build a
        // handler for this test's application instead of keeping one bound to an earlier
        // application.
        Field instance = ApplicationCallBackHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ApplicationCallBackHandler.init(RuntimeEnvironment.getApplication());
        // The flag is static and a token deep link sets it to true, so it is reset here;
        // deepLinkWithAnUnknownTokenShowsTheLoginPage expects it to stay false.
        ApplicationCallBackHandler.logoutUponBackgrounding = false;
    }

    private Store.Account newAccount() {
        String name = "account" + Store.nextId();
        return store.createAccount(name, PASSWORD, name + "@example.com");
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Polls up to 60 times with 200 ms of app time each, about 12 s in all, then checks once more,
     * so a condition that turns true on the last step still passes.
     */
    private static boolean waitFor(PhoneHost phone, BooleanSupplier condition) {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            phone.runFor(Duration.ofMillis(200));
        }
        return condition.getAsBoolean();
    }

    /**
     * Launches like the home-screen icon, expects the onboarding intro first, then taps login and
     * expects AccountActivity.
     */
    private static PhoneHost openLoginPage() {
        PhoneHost phone = PhoneHost.launch(PhoneHost.launcherIntent());
        assertNotNull(phone.runUntil(OnboardIntroductionActivity.class, Duration.ofSeconds(5)));
        phone.tap(R.id.login_btn);
        assertNotNull(phone.runUntil(AccountActivity.class, Duration.ofSeconds(5)));
        return phone;
    }

    /**
     * Must be called on AccountActivity; after MainActivity appears (up to 30 s), two more seconds
     * let the post-login work settle before the caller's checks.
     */
    private static MainActivity logIn(PhoneHost phone, String user, String password, boolean rememberMe) {
        CheckBox remember = phone.current().findViewById(R.id.login_remember_me_checkbox);
        remember.setChecked(rememberMe);
        phone.type(R.id.login_username_edit, user).type(R.id.login_password_edit, password)
                .tap(R.id.continue_button);
        MainActivity main = phone.runUntil(MainActivity.class, Duration.ofSeconds(30));
        assertNotNull(main);
        phone.runFor(Duration.ofSeconds(2));
        return main;
    }

    /**
     * Tab 2 is the tab holding the app settings list that tapRow and logOff use; the current
     * screen must be MainActivity.
     */
    private static void openMoreTab(PhoneHost phone) {
        ((TabLayout) phone.current().findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        phone.runFor(Duration.ofSeconds(2));
    }

    /**
     * Searches the adapter's items rather than the child views, so off-screen rows are found too;
     * items that are not AppSettingsModel are skipped, and a missing label fails with its name.
     */
    private static int row(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AppSettingsModel && label.equals(((AppSettingsModel) item).getText())) {
                return i;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static void tapRow(PhoneHost phone, int label) {
        ListView list = phone.current().findViewById(R.id.app_settings_list);
        int position = row(list, text(label));
        // The row view comes straight from the adapter, and the position serves as both position
        // and id, so the click does not depend on the list's layout.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        phone.runFor(Duration.ofSeconds(1));
    }

    private static String shown(Activity activity, int viewId) {
        TextView view = activity.findViewById(viewId);
        // A hidden view counts as "", so a check on a message fails both when the text is wrong
        // and when the view is not shown.
        return view.isShown() ? view.getText().toString() : "";
    }

    // Job 1: log in; remember-me off keeps the user name only.
    @Test
    public void logInWithoutRememberMeOpensMainAndRemembersOnlyTheUserName() {
        Store.Account me = newAccount();
        PhoneHost phone = openLoginPage();

        logIn(phone, me.username, PASSWORD, false);

        assertTrue(Hub.get().isLoggedIn(me.id));
        assertEquals(me.alias, AuthenticationManager.getInstance().getCurrentUser().getAlias());
        // With remember-me off, the flag stays false while the SDK still keeps the user name.
        assertFalse(SharedPrefsHelper.isRememberMe(phone.current()));
        assertEquals(me.username, RenrizaAccountManager.getInstance().getUsername());
    }

    // Job 2: auto-login at launch from the stored, encrypted credentials.
    @Test
    public void autoLoginAtLaunchReachesMainWithoutTheLoginScreen() {
        Store.Account me = newAccount();
        // After saving, the test reads "pwd" from default preferences and requires it to be set
        // but not to contain the plain password.
        RenrizaAccountManager.getInstance().saveAccount(me.username, PASSWORD);
        SharedPrefsHelper.setRememberMe(RuntimeEnvironment.getApplication(), true);
        SharedPrefsHelper.setFirstUseFlag(RuntimeEnvironment.getApplication(), false);
        String storedPassword = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("pwd", null);
        assertNotNull(storedPassword);
        assertFalse(storedPassword.contains(PASSWORD));

        PhoneHost phone = PhoneHost.launch(PhoneHost.launcherIntent());

        assertNotNull(phone.runUntil(MainActivity.class, Duration.ofSeconds(30)));
        // No AccountActivity anywhere in the screen history proves that the login page was never
        // shown.
        for (Activity a : phone.screens()) {
            assertFalse(a instanceof AccountActivity);
        }
        assertTrue(Hub.get().isLoggedIn(me.id));
    }

    // Job 3: a deep link with an access token logs its account in and plays that camera.
    @Test
    public void deepLinkWithAnAccessTokenOpensThatCamerasStream() {
        Store.Account me = newAccount();
        // Two cameras on one account; the link names only porch, so garden's frame count must stay
        // 0.
        Store.Device garden = store.addDevice(me.id, me.alias + ":cam1", "Garden", "Tend Cam");
        Store.Device porch = store.addDevice(me.id, me.alias + ":cam2", "Porch", "Tend Cam");
        String token = store.issueAccessToken(me);
        HubCamera camera = Hub.get().camera(porch.alias);
        HubCamera other = Hub.get().camera(garden.alias);

        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("tendsecure://app/v1/link/devices/" + porch.id + "/stream?accessToken=" + token));
        PhoneHost phone = PhoneHost.launch(link);

        assertNotNull(phone.runUntil(MainActivity.class, Duration.ofSeconds(30)));
        assertTrue(Hub.get().isLoggedIn(me.id));
        // Polls for up to about 12 s until the porch camera has sent at least one video frame.
        assertTrue(waitFor(phone, () -> camera.videoFramesSent.get() > 0));
        assertEquals(0, other.videoFramesSent.get());
        // A login made through a deep link turns on logout when the app goes to the background.
        assertTrue(ApplicationCallBackHandler.logoutUponBackgrounding);
    }

    // Job 4: the terms links of the sign-up page open the policy text.
    @Test
    public void termsLinkOpensThePolicyWithItsText() {
        PhoneHost phone = openLoginPage();
        phone.tap(R.id.login_sign_up_text).runFor(Duration.ofSeconds(1));
        // Clicks the span with that text inside the agreement checkbox's label.
        phone.link(R.id.mReadAgreedCheckBoxText, text(R.string.terms_of_services));
        TendPolicyActivity policy = phone.runUntil(TendPolicyActivity.class, Duration.ofSeconds(2));
        assertNotNull(policy);

        String policyText = ((TextView) policy.findViewById(R.id.tend_policy_terms_text)).getText().toString();
        // More than 200 characters shows that the policy body was loaded into the view rather than
        // left empty.
        assertTrue(policyText.length() > 200);
        phone.tap(R.id.actionbar_back_arrow);
        assertNotNull(phone.runUntil(AccountActivity.class, Duration.ofSeconds(2)));
    }

    // Job 5: forgot password, a malformed e-mail (the mail itself: ForgotPasswordTest).
    // Job 6: forgot user name.
    @Test
    public void forgotUserNameMailsTheNameAndABadEmailIsRefusedByTheApp() {
        Store.Account me = newAccount();
        PhoneHost phone = openLoginPage();
        phone.tap(R.id.login_forgot_text).runFor(Duration.ofSeconds(1));
        // Mail count taken before any submit, so the invalid addresses can be shown to send
        // nothing.
        int mails = store.mails.size();

        phone.type(R.id.forgot_usr_edit, me.username).type(R.id.forgot_pw_email_edit, "not-an-email")
                .tap(R.id.forgot_pw_reset_button).runFor(Duration.ofSeconds(1));
        assertEquals(text(R.string.error_invalid_email), shown(phone.current(), R.id.forgot_pw_validation_text));

        phone.tap(R.id.forgot_pw_forgot_username_text).runFor(Duration.ofSeconds(1));
        phone.type(R.id.email_edit, "nobody@").tap(R.id.submit_btn).runFor(Duration.ofSeconds(1));
        assertEquals(text(R.string.error_invalid_email), shown(phone.current(), R.id.email_validation_text));
        assertEquals(mails, store.mails.size());

        phone.type(R.id.email_edit, me.email).tap(R.id.submit_btn);
        // Requires a mail to the account's address, of kind usernameReminder, whose text contains
        // the user name.
        assertTrue(waitFor(phone, () -> store.mails.stream().anyMatch(m -> m.to.equals(me.email)
                && m.kind.equals("usernameReminder") && m.text.contains(me.username))));
        phone.runFor(Duration.ofSeconds(1));
        assertFalse("the form gives way to the success text", phone.current().findViewById(R.id.email_edit).isShown());
    }

    // Job 7: change password.
    @Test
    public void changePasswordChecksTheOldOneAndTheNewOneLogsInNextTime() {
        Store.Account me = newAccount();
        PhoneHost phone = openLoginPage();
        logIn(phone, me.username, PASSWORD, false);
        openMoreTab(phone);
        tapRow(phone, R.string.change_password);
        assertNotNull(phone.runUntil(AppSettingsOptionsActivity.class, Duration.ofSeconds(5)));

        // A wrong old password must show the mismatch message and leave the stored password
        // unchanged.
        phone.type(R.id.account_old_password_edit, "not-" + PASSWORD).type(R.id.account_new_password_edit, "Blue-Sky-42x")
                .tap(R.id.account_change_password_btn).runFor(Duration.ofSeconds(1));
        assertEquals(text(R.string.error_old_password_not_matched), shown(phone.current(), R.id.account_password_validation_text));
        assertEquals(PASSWORD, me.password);

        // Only the old password is retyped; the new-password field still holds "Blue-Sky-42x" from
        // the first attempt, and success returns to MainActivity.
        phone.type(R.id.account_old_password_edit, PASSWORD).tap(R.id.account_change_password_btn);
        assertNotNull(phone.runUntil(MainActivity.class, Duration.ofSeconds(10)));
        assertEquals("Blue-Sky-42x", me.password);

        // Logging off and back in with the new password proves the server accepts it.
        logOff(phone);
        logIn(phone, me.username, "Blue-Sky-42x", false);
        assertTrue(Hub.get().isLoggedIn(me.id));
    }

    // Job 8: change e-mail and resend the verification.
    @Test
    public void changeEmailResendsTheVerificationAndSavesTheNewAddress() {
        Store.Account me = newAccount();
        PhoneHost phone = openLoginPage();
        logIn(phone, me.username, PASSWORD, false);
        openMoreTab(phone);
        tapRow(phone, R.string.change_email);
        assertNotNull(phone.runUntil(AppSettingsOptionsActivity.class, Duration.ofSeconds(5)));
        phone.runFor(Duration.ofSeconds(2));
        TextView email = phone.current().findViewById(R.id.account_email_edit);
        assertEquals(me.email, email.getText().toString());
        // With the stored address unchanged in the field, the button reads as resend.
        assertEquals(text(R.string.resend_email), ((TextView) phone.current().findViewById(R.id.change_email_btn)).getText().toString());

        // The old address is captured because the change later in the test replaces me.email.
        String oldEmail = me.email;
        phone.tap(R.id.change_email_btn);
        assertTrue(waitFor(phone, () -> store.mails.stream().anyMatch(m -> m.to.equals(oldEmail) && m.kind.equals("verifyEmail"))));
        assertTrue(waitFor(phone, () -> text(R.string.email_sent_message).equals(shown(phone.current(), R.id.email_validation_text))));

        // Back on the main screen, the change-email row is opened a second time to edit the
        // address.
        phone.tap(R.id.actionbar_back_arrow);
        assertNotNull(phone.runUntil(MainActivity.class, Duration.ofSeconds(5)));
        tapRow(phone, R.string.change_email);
        assertNotNull(phone.runUntil(AppSettingsOptionsActivity.class, Duration.ofSeconds(5)));
        phone.runFor(Duration.ofSeconds(2));
        String newEmail = "moved." + me.username + "@example.org";
        phone.type(R.id.account_email_edit, newEmail).tap(R.id.change_email_btn);
        // Both waits pass only after the store account holds the new address and a verification
        // mail has gone to it.
        assertTrue(waitFor(phone, () -> newEmail.equals(me.email)));
        assertTrue(waitFor(phone, () -> store.mails.stream().anyMatch(m -> m.to.equals(newEmail) && m.kind.equals("verifyEmail"))));
    }

    // Job 9: remember me, on the login page and in the More tab's auto-login row.
    @Test
    public void rememberMeFillsThePasswordInAndTheMoreTabRowTurnsItOff() {
        Store.Account me = newAccount();
        PhoneHost phone = openLoginPage();
        logIn(phone, me.username, PASSWORD, true);
        assertTrue(SharedPrefsHelper.isRememberMe(phone.current()));
        // With remember-me on, the SDK hands back the plain password.
        assertEquals(PASSWORD, RenrizaAccountManager.getInstance().getPassword());

        openMoreTab(phone);
        ListView list = phone.current().findViewById(R.id.app_settings_list);
        // The checkbox belongs to a row view the adapter builds on the spot; its click turns
        // remember-me off at once, checked without running the app.
        CheckBox autoLogin = list.getAdapter().getView(row(list, text(R.string.auto_login)), null, list)
                .findViewById(R.id.auto_login_check_box);
        assertTrue(autoLogin.isChecked());
        autoLogin.performClick();
        assertFalse(SharedPrefsHelper.isRememberMe(phone.current()));
    }

    /**
     * Needs MainActivity; the log-off row must open a confirmation with the expected message, and
     * confirming must reach AccountActivity within 10 s.
     */
    private static void logOff(PhoneHost phone) {
        openMoreTab(phone);
        tapRow(phone, R.string.logoff);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.logoff_confirmation), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(phone.runUntil(AccountActivity.class, Duration.ofSeconds(10)));
        phone.runFor(Duration.ofSeconds(1));
    }

    // Job 10: log off.
    @Test
    public void logOffEndsTheSessionAndKeepsOnlyTheUserName() {
        Store.Account me = newAccount();
        PhoneHost phone = openLoginPage();
        logIn(phone, me.username, PASSWORD, true);

        logOff(phone);

        // The hub session ends asynchronously, so it is polled for up to about 12 s.
        assertTrue(waitFor(phone, () -> !Hub.get().isLoggedIn(me.id)));
        assertFalse(AuthenticationManager.getInstance().isLoggedIn());
        assertEquals(me.username, RenrizaAccountManager.getInstance().getUsername());
        // After log off the saved password is "" while the user name stays, and the login page
        // shows the name and an empty password field.
        assertEquals("", RenrizaAccountManager.getInstance().getPassword());
        assertEquals(me.username, shown(phone.current(), R.id.login_username_edit));
        assertEquals("", shown(phone.current(), R.id.login_password_edit));
    }

    // Job 11: the logout when the app goes to the background (the hub's kick-out: LoginThroughHubTest).
    @Test
    public void goingToTheBackgroundLogsOut() {
        Store.Account me = newAccount();
        PhoneHost phone = openLoginPage();
        MainActivity main = logIn(phone, me.username, PASSWORD, false);
        // The app must count as foreground before it is sent to the background, or the check that
        // follows would prove nothing.
        assertTrue(ApplicationCallBackHandler.get().isForeground());

        phone.toBackground();

        assertTrue(waitFor(phone, () -> !Hub.get().isLoggedIn(me.id)));
        assertFalse(AuthenticationManager.getInstance().isLoggedIn());
        // Besides ending both sessions, backgrounding finishes the main screen.
        assertTrue(main.isFinishing());
    }

    // The login page's own checks come before any call to the hub.
    @Test
    public void loginRefusesAnEmptyUserNameOrPasswordWithTheAppsMessages() {
        Store.Account me = newAccount();
        PhoneHost phone = openLoginPage();

        // An empty user name gives the empty-name message; an empty password gives the
        // password-length message.
        phone.type(R.id.login_username_edit, "").type(R.id.login_password_edit, PASSWORD).tap(R.id.continue_button);
        assertEquals(text(R.string.error_username_empty), shown(phone.current(), R.id.login_validation_text));

        phone.type(R.id.login_username_edit, me.username).type(R.id.login_password_edit, "").tap(R.id.continue_button);
        assertEquals(text(R.string.error_password_length), shown(phone.current(), R.id.login_validation_text));

        // Two seconds later the app is still on the login page with no hub session, so neither
        // attempt reached the hub.
        phone.runFor(Duration.ofSeconds(2));
        assertTrue(phone.current() instanceof AccountActivity);
        assertFalse(Hub.get().isLoggedIn(me.id));
    }

    // A token the hub does not know falls back to the login page.
    @Test
    public void deepLinkWithAnUnknownTokenShowsTheLoginPage() {
        // First use is switched off because this test expects the launch to land on
        // AccountActivity directly, without the onboarding intro.
        SharedPrefsHelper.setFirstUseFlag(RuntimeEnvironment.getApplication(), false);
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("tendsecure://app/v1/link/devices/cam0/stream?accessToken=unknown-token"));
        PhoneHost phone = PhoneHost.launch(link);

        assertNotNull(phone.runUntil(AccountActivity.class, Duration.ofSeconds(30)));
        // A refused token must not turn on logout when the app goes to the background.
        assertFalse(ApplicationCallBackHandler.logoutUponBackgrounding);

        // A link that names no camera starts the app as usual.
        PhoneHost plain = PhoneHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tendsecure://app/v1/link")));
        assertNotNull(plain.runUntil(AccountActivity.class, Duration.ofSeconds(30)));
    }

    // Job 12: the service's answer for this app version decides what the start shows.
    @Test
    public void appVersionSupportAnswersDecideTheScreens() throws Exception {
        Store.Account me = newAccount();
        String appId = RuntimeEnvironment.getApplication().getPackageName();
        // The release record is keyed by the running package's versionName, so the service's
        // answer applies to this build.
        String version = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(appId, 0).versionName;
        Store.AppRelease current = store.addAppRelease(appId, "Android", version, "UNSUPPORTED");
        // A later SUPPORTED release, "99.0", supplies the store link and the update text used
        // below.
        Store.AppRelease next = store.addAppRelease(appId, "Android", "99.0", "SUPPORTED");
        next.appStoreId = "market://details?id=" + appId;
        next.shortDescr = "Tend Secure 99.0 is out.";
        // The finally block removes both releases from the shared store, so later tests start with
        // no version rules.
        try {
            // UNSUPPORTED: the start ends on the upgrade screen, which links to the store.
            PhoneHost phone = PhoneHost.launch(PhoneHost.launcherIntent());
            AppVersionSupportActivity blocked = phone.runUntil(AppVersionSupportActivity.class, Duration.ofSeconds(10));
            assertNotNull(blocked);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(text(R.string.app_version_upgrade_your_app_alert_title), shadowOf(alert).getTitle().toString());
            assertEquals(String.format(text(R.string.app_version_unsupported_app_alert_body), text(R.string.app_name)),
                    shadowOf(alert).getMessage().toString());
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Running the main looper lets the button's work start the store intent, whose data
            // must be the release's store link.
            ShadowLooper.idleMainLooper();
            assertEquals(Uri.parse(next.appStoreId), shadowOf(blocked).getNextStartedActivity().getData());

            // SUPPORTED with a later release: the login goes on and the main screen offers the update.
            current.status = "SUPPORTED";
            phone = openLoginPage();
            logIn(phone, me.username, PASSWORD, false);
            // The update offer is a popup window whose text is the later release's shortDescr.
            PopupWindow offer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(offer.isShowing());
            assertEquals(next.shortDescr, ((TextView) offer.getContentView().findViewById(R.id.Toast2TextView)).getText().toString());

            // DEPRECATED: the next start nags with the last day of support and an upgrade button.
            current.status = "DEPRECATED";
            // The deprecation message must contain this date, formatted LONG in the default
            // locale, followed by the app name.
            current.supportedThrough = Instant.now().plus(60, ChronoUnit.DAYS);
            phone = PhoneHost.launch(PhoneHost.launcherIntent());
            assertNotNull(phone.runUntil(MainActivity.class, Duration.ofSeconds(30)));
            phone.runFor(Duration.ofSeconds(2));
            alert = ShadowAlertDialog.getLatestAlertDialog();
            String lastDay = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(Date.from(current.supportedThrough));
            assertEquals(String.format(text(R.string.app_version_deprecated_app_alert_body), lastDay, text(R.string.app_name)),
                    shadowOf(alert).getMessage().toString());
            assertEquals(text(R.string.app_version_upgrade_button_title), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            // The deprecation alert does not end the login session.
            assertTrue(Hub.get().isLoggedIn(me.id));
        } finally {
            store.appReleases.remove(current);
            store.appReleases.remove(next);
        }
    }

    /**
     * A new start of the app's process: TendApplication.onCreate runs again with what was saved.
     * The test host's own settings are written only before the first start of each test.
     */
    private static void restartTheApp() throws Throwable {
        // findSpecial binds TendApplication.onCreate non-virtually, so HostTendApplication's
        // override is skipped; privateLookupIn gives the lookup the access this requires.
        MethodHandles.privateLookupIn(HostTendApplication.class, MethodHandles.lookup())
                .findSpecial(TendApplication.class, "onCreate", MethodType.methodType(void.class), HostTendApplication.class)
                .invoke((HostTendApplication) RuntimeEnvironment.getApplication());
    }

    // Job 13: holding Login 10 s shows the Server button; the hosts saved in its dialog serve the next start.
    @Test
    public void serverHostsSavedInTheHiddenDialogServeTheNextStart() throws Throwable {
        Store.Account me = newAccount();
        int cloudPort = StandIns.start().cloudPort;
        String cloud = "localhost:" + cloudPort;
        PhoneHost phone = openLoginPage();
        View login = phone.current().findViewById(R.id.continue_button);
        assertFalse(phone.current().findViewById(R.id.server_button).isShown());
        try {
            // Down and up share the same downTime, so together they form one long press; the
            // Server button must appear before the press is released.
            long down = SystemClock.uptimeMillis();
            login.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
            assertTrue(PhoneHost.waitFor(() -> phone.current().findViewById(R.id.server_button).isShown(), 60_000));
            login.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
            phone.tap(R.id.server_button);

            View form = ((FragmentActivity) phone.current()).getSupportFragmentManager()
                    .findFragmentByTag("serverDialogFragment").getView();
            TextView server = form.findViewById(R.id.server_edit);
            // The dialog opens with the current login host, StandIns.HOST.
            assertEquals(StandIns.HOST, server.getText().toString());
            server.setText("");
            // Saving with an empty server field must show the empty-server message and leave the
            // dialog open.
            form.findViewById(R.id.server_done_btn).performClick();
            assertEquals(text(R.string.error_login_server_empty), ((TextView) form.findViewById(R.id.server_validation_text)).getText().toString());

            // The login host becomes "localhost", while the API and website hosts name localhost
            // with the cloud's port so requests still reach the cloud.
            server.setText("localhost");
            ((TextView) form.findViewById(R.id.api_host_edit)).setText(cloud);
            ((TextView) form.findViewById(R.id.website_host_edit)).setText(cloud);
            form.findViewById(R.id.server_done_btn).performClick();
            phone.runFor(Duration.ofSeconds(1));
            assertEquals(text(R.string.success_server_changed), ShadowToast.getTextOfLatestToast());
            // After a successful save the dialog fragment is gone, and no hub session has been
            // made.
            assertNull(((FragmentActivity) phone.current()).getSupportFragmentManager().findFragmentByTag("serverDialogFragment"));
            assertFalse(Hub.get().isLoggedIn(me.id));

            // before marks how many requests were logged so far; only the entries after it, taken
            // with subList, are checked after the restart.
            int before = Cloud.running().requestHosts.size();
            restartTheApp();
            PhoneHost next = PhoneHost.launch(PhoneHost.launcherIntent());
            assertNotNull(next.runUntil(AccountActivity.class, Duration.ofSeconds(30)));
            assertEquals("https://" + cloud, ServerManager.getApiHost());
            assertEquals("https://" + cloud, ServerManager.getWebsiteHost());
            List<String> served = new ArrayList<>(Cloud.running().requestHosts);
            served = served.subList(before, served.size());
            // Entries read as "host METHOD path", so these checks prove that the URL list and the
            // version check were fetched from the saved host.
            assertTrue(served.toString(), served.contains(cloud + " GET /app/c/url.json"));
            assertTrue(served.toString(), served.contains(cloud + " GET /cxs/api/util/appVersionSupport"));
            logIn(next, me.username, PASSWORD, false);
            assertTrue(Hub.get().isLoggedIn(me.id));
            // The login host is read from ConnectionManager's private serverHost field by
            // reflection.
            Field loginHost = ConnectionManager.class.getDeclaredField("serverHost");
            loginHost.setAccessible(true);
            assertEquals("localhost", loginHost.get(ConnectionManager.getInstance()));
        } finally {
            // Even when an assertion fails, the saved hosts are set back to StandIns.HOST with the
            // cloud port, any session is ended and the app is restarted, so later tests use the
            // original servers.
            String standInCloud = StandIns.HOST + ":" + cloudPort;
            SharedPrefsHelper.setLoginHost(RuntimeEnvironment.getApplication(), StandIns.HOST);
            SharedPrefsHelper.setApiHost(RuntimeEnvironment.getApplication(), standInCloud);
            SharedPrefsHelper.setWebsiteHost(RuntimeEnvironment.getApplication(), standInCloud);
            if (AuthenticationManager.getInstance().isLoggedIn()) {
                AuthenticationManager.getInstance().logout(null, null);
            }
            restartTheApp();
        }
    }
}
