package com.elmevel.tendsecure.host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevel.tendsecure.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part of the start: Robolectric creates TendApplication, launches SplashActivity as
 * the launcher does, lets the clock run, opens each activity the app starts and prints the
 * activity and its visible texts as the app moves on. Run with
 * {@code mvn -q test -Dtest=PhoneHost -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {

    /** Starts the app and follows it for the given simulated time; returns the screens shown. */
    public static List<Activity> launch(Intent launchIntent, Duration runFor) {
        List<Activity> screens = new ArrayList<>();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launchIntent).setup();
        Activity current = splash.get();
        screens.add(current);
        print(current);
        for (long waited = 0; waited < runFor.toMillis(); waited += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            pause();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            screens.add(current);
            print(current);
        }
        return screens;
    }

    /** Gives the app's worker threads (network, AsyncTask) real time to answer. */
    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    static void print(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("[screen] " + activity.getClass().getSimpleName() + " " + texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    @Test
    public void run() {
        launch(launcherIntent(), Duration.ofSeconds(Long.getLong("host.seconds", 10)));
    }
}
