/*
 * Checks that RenrizaAccountManager keeps the username and password in the default shared
 * preferences under uname and pwd, but not as plain text. It reads them back after init is called
 * again, and ties them to the partner name given to init.
 */
package com.renriza.mobilesdk;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RenrizaAccountManagerTest {

    @Test
    public void credentialsAreStoredEncryptedAndReadBackAfterARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkConfig.prepareSdk(app, "partner-a", "0");
        RenrizaAccountManager.init("partner-a");
        RenrizaAccountManager.getInstance().saveAccount("ann@example.com", "s3cret pä");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(prefs.getString("uname", "").contains("ann@example.com"));
        assertFalse(prefs.getString("pwd", "").contains("s3cret"));

        // Calling init again rebuilds the singleton, which must read the saved values back from
        // the preferences.
        RenrizaAccountManager.init("partner-a");
        RenrizaAccountManager accounts = RenrizaAccountManager.getInstance();
        assertEquals("ann@example.com", accounts.getUsername());
        assertEquals("s3cret pä", accounts.getPassword());

        // What a normal logout does: the name stays, the password goes.
        accounts.saveAccount(accounts.getUsername(), "");
        assertEquals("ann@example.com", accounts.getUsername());
        assertEquals("", accounts.getPassword());

        // Another partner's build can't read them.
        RenrizaAccountManager.init("partner-b");
        assertEquals("", RenrizaAccountManager.getInstance().getUsername());

        accounts.clearAccount();
        assertFalse(prefs.contains("uname") || prefs.contains("pwd"));
    }
}
