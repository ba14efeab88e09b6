package com.elmevel.tendsecure;

import com.elmevel.tendsecure.activity.OnboardIntroductionActivity;
import com.elmevel.tendsecure.activity.SplashActivity;
import com.elmevel.tendsecure.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void freshInstallGoesFromSplashToOnboarding() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TendApplication);

        PhoneHost phone = PhoneHost.launch(PhoneHost.launcherIntent());

        assertTrue(phone.current() instanceof SplashActivity);
        assertNotNull(phone.runUntil(OnboardIntroductionActivity.class, Duration.ofSeconds(5)));
    }
}
