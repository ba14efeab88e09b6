package com.elmevel.tendsecure;

import android.app.Activity;

import com.elmevel.tendsecure.activity.OnboardIntroductionActivity;
import com.elmevel.tendsecure.activity.SplashActivity;
import com.elmevel.tendsecure.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void freshInstallGoesFromSplashToOnboarding() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TendApplication);

        List<Activity> screens = PhoneHost.launch(PhoneHost.launcherIntent(), Duration.ofSeconds(5));

        assertTrue(screens.get(0) instanceof SplashActivity);
        assertEquals(OnboardIntroductionActivity.class, screens.get(screens.size() - 1).getClass());
    }
}
