package com.elmevel.tendsecure.fragment.AuthenticationUI;

import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.activity.OnboardIntroductionActivity;
import com.elmevel.tendsecure.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    private final Store store = StandIns.start().store;

    /**
     * Returns as soon as the reset button is tapped, so callers must keep running the phone to see
     * the server's answer.
     */
    private PhoneHost askForReset(String username, String email) {
        PhoneHost phone = PhoneHost.launch(PhoneHost.launcherIntent());
        phone.runUntil(OnboardIntroductionActivity.class, Duration.ofSeconds(5));
        phone.tap(R.id.login_btn);
        phone.runUntil(AccountActivity.class, Duration.ofSeconds(5));
        // The one-second run lets the forgot page appear before its fields are typed into.
        phone.tap(R.id.login_forgot_text).runFor(Duration.ofSeconds(1));
        phone.type(R.id.forgot_usr_edit, username).type(R.id.forgot_pw_email_edit, email)
                .tap(R.id.forgot_pw_reset_button);
        return phone;
    }

    @Test
    public void aMatchingUserNameAndEmailGetAResetMail() {
        // The nextId suffix keeps usernames distinct between tests that share the store.
        String name = "forgetful" + Store.nextId();
        store.createAccount(name, "Old-pass-123", name + "@example.com");

        PhoneHost phone = askForReset(name, name + "@example.com");
        TextView success = phone.current().findViewById(R.id.success_text_view);
        // Polls at most 50 times 200 ms, so up to 10 seconds of run time, and stops as soon as the
        // success view shows.
        for (int i = 0; i < 50 && !success.isShown(); i++) {
            phone.runFor(Duration.ofMillis(200));
        }

        assertTrue(success.isShown());
        assertTrue(store.mails.stream().anyMatch(m -> m.to.equals(name + "@example.com") && m.kind.equals("passwordReset")));
    }

    @Test
    public void anEmailOfAnotherAccountIsRefused() {
        String name = "forgetful" + Store.nextId();
        store.createAccount(name, "Old-pass-123", name + "@example.com");

        PhoneHost phone = askForReset(name, "someone.else@example.com");
        TextView validation = phone.current().findViewById(R.id.forgot_pw_validation_text);
        String message = phone.current().getString(R.string.error_password_reset_failure);
        // contentEquals compares the expected String with the CharSequence from getText, and uses
        // the same 10-second bound.
        for (int i = 0; i < 50 && !message.contentEquals(validation.getText()); i++) {
            phone.runFor(Duration.ofMillis(200));
        }

        assertEquals(message, validation.getText().toString());
        // No mail of any kind may reach the mismatching address.
        assertFalse(store.mails.stream().anyMatch(m -> m.to.equals("someone.else@example.com")));
    }
}
