package com.renriza.util;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.GeneralSecurityException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RenrizaEncryptorTest {

    @Test
    public void onlyAnEncryptorOfTheSamePartnerReadsTheText() throws Exception {
        RenrizaEncryptor mine = new RenrizaEncryptor("partner-a");
        for (String text : new String[] {"ann@example.com", "pä ss wörd, longer than one sixteen-byte block ✓"}) {
            String sealed = mine.encrypt(text);
            assertFalse(sealed, sealed.contains(text));
            assertEquals(text, new RenrizaEncryptor("partner-a").decrypt(sealed));
            try {
                assertNotEquals(text, new RenrizaEncryptor("partner-b").decrypt(sealed));
            } catch (GeneralSecurityException expected) {
            }
        }
    }

    @Test
    public void garbageIsRefused() {
        RenrizaEncryptor mine = new RenrizaEncryptor("partner-a");
        for (String garbage : new String[] {null, "", "not base64 !!", "AAAA"}) {
            try {
                mine.decrypt(garbage);
                fail("decrypted " + garbage);
            } catch (GeneralSecurityException expected) {
            }
        }
    }
}
