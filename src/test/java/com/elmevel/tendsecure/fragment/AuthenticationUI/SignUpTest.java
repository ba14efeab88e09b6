package com.elmevel.tendsecure.fragment.AuthenticationUI;

import android.app.AlertDialog;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.activity.OnboardIntroductionActivity;
import com.elmevel.tendsecure.host.PhoneHost;
import com.renriza.im.ServerManager;
import com.renriza.mobilesdk.AuthenticationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Hub;
import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Static, so the counter keeps rising across tests in one run and sign-ups never reuse a name
     * or email.
     */
    private static final AtomicInteger next = new AtomicInteger();

    /** From the first start: onboarding, "Log in", the sign-up link, then the sign-up page. */
    private static PhoneHost openSignUpPage() {
        PhoneHost phone = PhoneHost.launch(PhoneHost.launcherIntent());
        assertNotNull(phone.runUntil(OnboardIntroductionActivity.class, Duration.ofSeconds(5)));
        phone.tap(R.id.login_btn);
        assertNotNull(phone.runUntil(AccountActivity.class, Duration.ofSeconds(5)));
        // The one-second run lets the sign-up page appear before fillIn types into it.
        phone.tap(R.id.login_sign_up_text).runFor(Duration.ofSeconds(1));
        return phone;
    }

    /**
     * The agreement box is tapped after the fields and before the sign-up button, so the form is
     * submitted with it ticked.
     */
    private static void fillIn(PhoneHost phone, String username, String email, String password) {
        phone.type(R.id.account_username_edit, username)
                .type(R.id.account_email_edit, email)
                .type(R.id.account_password_edit, password)
                .tap(R.id.mReadAgreedCheckBox)
                .tap(R.id.account_signup_btn);
    }

    /**
     * False when no alert dialog exists yet, so it can be polled safely. It is true only while the
     * latest dialog is showing and its title is the verify-your-email text.
     */
    private static boolean verifyEmailShown(PhoneHost phone) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && phone.current().getString(R.string.verify_your_email)
                .contentEquals(shadowOf(dialog).getTitle());
    }

    @Test
    public void signUpCreatesTheAccountThatThenLogsIn() {
        Store store = StandIns.start().store;
        // Counter plus the last five digits of nanoTime, e.g. counter 1 and nanoTime ending in
        // 12345 gives "newcomer112345". This avoids clashes with accounts left in the store by
        // earlier runs.
        String username = "newcomer" + next.incrementAndGet() + System.nanoTime() % 100000;
        String email = username + "@example.org";

        PhoneHost phone = openSignUpPage();
        fillIn(phone, username, email, "Blue-Sky-42x");
        for (int i = 0; i < 50 && !verifyEmailShown(phone); i++) {
            phone.runFor(Duration.ofMillis(200));
        }

        Store.Account account = store.account(username);
        assertNotNull(account);
        assertEquals(email, account.email);
        assertEquals("Blue-Sky-42x", account.password);
        assertFalse(account.emailVerified);
        assertTrue(store.mails.stream().anyMatch(m -> m.to.equals(email) && m.kind.equals("verifyEmail")));
        assertTrue(verifyEmailShown(phone));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        // Confirming the dialog leads back to the login fields, which are typed into after the
        // three-second run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.runFor(Duration.ofSeconds(3));
        phone.type(R.id.login_username_edit, username).type(R.id.login_password_edit, "Blue-Sky-42x")
                .tap(R.id.continue_button);
        // runUntil can throw from the app's own code; only the Play-services version error is
        // tolerated and anything else fails the test.
        try {
            phone.runUntil(MainActivity.class, Duration.ofSeconds(5));
        } catch (IllegalStateException e) {
            // The simulated phone has no Google Play services, which the app checks after the login.
            if (!String.valueOf(e.getMessage()).contains("com.google.android.gms.version")) {
                throw e;
            }
        }
        // The current user may still be unset right after the screen change, so this polls up to
        // 10 seconds before the hub and alias checks.
        for (int i = 0; i < 50 && AuthenticationManager.getInstance().getCurrentUser() == null; i++) {
            phone.runFor(Duration.ofMillis(200));
        }
        assertTrue(Hub.get().isLoggedIn(account.id));
        assertEquals(account.alias, AuthenticationManager.getInstance().getCurrentUser().getAlias());
    }

    @Test
    public void aTakenUserNameShowsTheServersError() {
        Store store = StandIns.start().store;
        Store.Account taken = store.account("owner1");
        String email = "someone" + next.incrementAndGet() + "@example.org";

        PhoneHost phone = openSignUpPage();
        fillIn(phone, taken.username, email, "Blue-Sky-42x");
        TextView validation = phone.current().findViewById(R.id.account_validation_text);
        String message = phone.current().getString(R.string.user_name_already_taken);
        for (int i = 0; i < 50 && !message.contentEquals(validation.getText()); i++) {
            phone.runFor(Duration.ofMillis(200));
        }

        assertEquals(message, validation.getText().toString());
        assertTrue(validation.isShown());
        // The fresh email must not have been registered under any account.
        assertNull(store.accountByEmail(email));
    }

    @Test
    public void aSignUpThatGetsNoAnswerSaysItFailed() {
        StandIns.start();
        PhoneHost phone = openSignUpPage();
        // The current API host is saved so the finally block can restore it; otherwise later tests
        // would also talk to the dead port.
        String apiHost = ServerManager.getApiHost();
        try {
            // nothing listens on port 1
            ServerManager.setApiHost("https://" + StandIns.HOST + ":1");
            fillIn(phone, "nobody" + next.incrementAndGet(), "nobody@example.org", "Blue-Sky-42x");
            TextView validation = phone.current().findViewById(R.id.account_validation_text);
            String message = phone.current().getString(R.string.error_register_failed_alert);
            // The failure shows only after the connection attempt fails, so this polls up to 10
            // seconds.
            for (int i = 0; i < 50 && !message.contentEquals(validation.getText()); i++) {
                phone.runFor(Duration.ofMillis(200));
            }
            assertEquals(message, validation.getText().toString());
        } finally {
            ServerManager.setApiHost(apiHost);
        }
    }
}
