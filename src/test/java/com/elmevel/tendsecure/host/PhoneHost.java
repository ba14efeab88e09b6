package com.elmevel.tendsecure.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.activity.OnboardIntroductionActivity;
import com.elmevel.tendsecure.activity.SplashActivity;
import com.elmevel.tendsecure.util.TendVideoPlayerUtil;
import com.renriza.mobilesdk.AuthenticationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.Hub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part of the start: Robolectric creates the application, launches SplashActivity as
 * the launcher does, lets the clock run, opens each activity the app starts (returning results to
 * the one that asked), runs the app's own services it starts and prints the activity and its
 * visible texts as the app moves on. Run with
 * {@code mvn -q test -Dtest=PhoneHost -Dsurefire.failIfNoSpecifiedTests=false} (the user's steps in
 * -Dhost.script, see {@link #run}); tests drive it the
 * same way through {@link #launch}, {@link #runFor}, {@link #tap} and {@link #type}.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final List<Activity> screens = new ArrayList<>();
    /** For each activity started for a result, the activity that asked. */
    private final Map<Activity, Activity> requesters = new HashMap<>();
    private final Map<Activity, List<Runnable>> pendingResults = new HashMap<>();

    public static PhoneHost launch(Intent launchIntent) {
        PhoneHost phone = new PhoneHost();
        phone.open(Robolectric.buildActivity(SplashActivity.class, launchIntent), null, -1);
        return phone;
    }

    /** From a fresh start: the introduction's "Log in", then the login page filled in and sent. */
    public static PhoneHost logIn(String username, String password) {
        PhoneHost phone = launch(launcherIntent());
        if (phone.runUntil(OnboardIntroductionActivity.class, Duration.ofSeconds(5)) == null) {
            throw new AssertionError("no introduction on " + phone.current().getClass().getSimpleName());
        }
        phone.tap(R.id.login_btn);
        if (phone.runUntil(AccountActivity.class, Duration.ofSeconds(5)) == null) {
            throw new AssertionError("no login page on " + phone.current().getClass().getSimpleName());
        }
        phone.type(R.id.login_username_edit, username).type(R.id.login_password_edit, password);
        return phone.tap(R.id.continue_button);
    }

    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    public Activity current() {
        return stack.peek().get();
    }

    /** The intents the app started that another app answers (no component: pickers, permission requests). */
    public final List<Intent> elsewhere = new ArrayList<>();

    /** Every activity shown so far, in order. */
    public List<Activity> screens() {
        return screens;
    }

    /** Lets the app run for the given simulated time, following the activities it starts and ends. */
    public PhoneHost runFor(Duration duration) {
        for (long waited = 0; waited < duration.toMillis(); waited += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            pause();
            follow();
        }
        return this;
    }

    /** Runs until an activity of the given type is shown, for at most the given simulated time. */
    public <T extends Activity> T runUntil(Class<T> type, Duration atMost) {
        for (long waited = 0; waited < atMost.toMillis() && !type.isInstance(current()); waited += 100) {
            runFor(Duration.ofMillis(100));
        }
        return type.isInstance(current()) ? type.cast(current()) : null;
    }

    /** Lets the main looper and the worker threads run until the condition holds, at most the given time. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            if (condition.getAsBoolean()) {
                return true;
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            pause();
        }
        return condition.getAsBoolean();
    }

    public PhoneHost tap(int viewId) {
        View view = current().findViewById(viewId);
        if (view == null || !view.isShown()) {
            throw new AssertionError("no visible view " + viewId + " on " + current().getClass().getSimpleName());
        }
        view.performClick();
        follow();
        return this;
    }

    /** Ends what a test's start leaves in this JVM: the shared player's video and the SDK's session. */
    public static void endSession() {
        TendVideoPlayerUtil.SHARED_INSTANCE.stopVideo();
        AuthenticationManager auth = AuthenticationManager.getInstance();
        if (auth != null && auth.isLoggedIn()) {
            auth.logout();
        }
    }

    /** {@link #endSession()}, then waits until the hub has seen the account go, at most 5 s. */
    public static void endSession(String accountId) {
        endSession();
        waitFor(() -> !AuthenticationManager.getInstance().isLoggedIn() && !Hub.get().isLoggedIn(accountId), 5000);
    }

    /** The user leaves the app with the home button: the shown activity is paused and stopped. */
    public PhoneHost toBackground() {
        stack.peek().pause().stop();
        ShadowLooper.idleMainLooper();
        return this;
    }

    /** Taps the link in the view's text whose address contains the given text. */
    public PhoneHost link(int viewId, String address) {
        TextView view = current().findViewById(viewId);
        for (URLSpan span : ((Spanned) view.getText()).getSpans(0, view.length(), URLSpan.class)) {
            if (span.getURL().contains(address)) {
                span.onClick(view);
                follow();
                return this;
            }
        }
        throw new AssertionError("no link to " + address + " in view " + viewId);
    }

    public PhoneHost type(int viewId, String text) {
        ((TextView) current().findViewById(viewId)).setText(text);
        return this;
    }

    private void follow() {
        ShadowLooper.idleMainLooper();
        startServices();
        closeFinishedBelow();
        Activity top = current();
        ShadowActivity shadow = shadowOf(top);
        Intent next = shadow.getNextStartedActivity();
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (next != null && next.getComponent() == null) {
            elsewhere.add(next);
            return;
        }
        if (next != null) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                if (!reuse(type, next)) {
                    open(Robolectric.buildActivity(type, next), top, request != null && request.intent == next ? request.requestCode : -1);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        if (top.isFinishing() && stack.size() > 1) {
            stack.pop().pause().stop().destroy();
            sendResult(top);
            resumeTop();
        }
    }

    /** As on a phone, each of the app's own services that it started is created, then given the intent. */
    private static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                try {
                    Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                    Robolectric.buildService(type, next).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * SINGLE_TOP (as the app sets it, with CLEAR_TOP) gives the intent to the shown activity of that
     * type, or with CLEAR_TOP to the one lower in the stack after closing those above it.
     */
    private boolean reuse(Class<? extends Activity> type, Intent next) {
        if ((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
            return false;
        }
        for (ActivityController<? extends Activity> c : stack) {
            if (type == c.get().getClass() && !c.get().isFinishing()) {
                if (c == stack.peek()) {
                    c.pause().newIntent(next).resume();
                    return true;
                }
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
                    return false;
                }
                stack.pop().pause().stop().destroy();
                while (stack.peek() != c) {
                    stack.pop().stop().destroy();
                }
                c.newIntent(next);
                resumeTop();
                return true;
            }
        }
        return false;
    }

    /** As on a phone, an activity that finished while another was shown above it is destroyed. */
    private void closeFinishedBelow() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c != stack.peek() && c.get().isFinishing()) {
                stack.remove(c);
                c.stop().destroy();
                sendResult(c.get());
            }
        }
    }

    /** A finished activity's result goes to the activity that started it for one, when that one resumes. */
    private void sendResult(Activity done) {
        Activity requester = requesters.remove(done);
        pendingResults.remove(done);
        if (requester != null) {
            ShadowActivity shadow = shadowOf(done);
            pendingResults.computeIfAbsent(requester, a -> new ArrayList<>()).add(() ->
                    shadowOf(requester).receiveResult(done.getIntent(), shadow.getResultCode(), shadow.getResultIntent()));
        }
    }

    private void resumeTop() {
        Activity back = current();
        List<Runnable> results = pendingResults.remove(back);
        if (results != null) {
            results.forEach(Runnable::run);
        }
        stack.peek().resume();
        print(back);
    }

    private void open(ActivityController<? extends Activity> controller, Activity requester, int requestCode) {
        if (!stack.isEmpty()) {
            stack.peek().pause();
        }
        controller.create();
        Activity activity = controller.get();
        if (requestCode >= 0) {
            requesters.put(activity, requester);
        }
        if (activity.isFinishing()) {
            // As on a phone, an activity that finishes in onCreate is destroyed without being shown.
            controller.destroy();
            sendResult(activity);
            if (!stack.isEmpty()) {
                resumeTop();
            }
            return;
        }
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        stack.push(controller);
        screens.add(activity);
        print(activity);
        closeFinishedBelow();
    }

    /** Gives the app's worker threads (network, AsyncTask) real time to answer. */
    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The activity's visible texts, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    static void print(Activity activity) {
        System.out.println("[screen] " + activity.getClass().getSimpleName() + " " + texts(activity));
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

    /**
     * Starts the app, lets it run, then does what the user's script says, one step after another,
     * separated by ';': {@code tap ID}, {@code type ID TEXT}, {@code ok} (the shown dialog's
     * positive button), {@code link ID TEXT} (the link in the view's text whose address holds TEXT),
     * {@code back} (the phone's Back button), {@code wait SECONDS}; IDs are the app's R.id names.
     */
    @Test
    public void run() throws Exception {
        PhoneHost phone = launch(launcherIntent()).runFor(Duration.ofSeconds(Long.getLong("host.seconds", 10)));
        for (String step : System.getProperty("host.script", "").split(";")) {
            String[] words = step.trim().split(" ", 3);
            switch (words[0]) {
                case "tap":
                    phone.tap(id(words[1]));
                    break;
                case "type":
                    phone.type(id(words[1]), words.length > 2 ? words[2] : "");
                    break;
                case "ok":
                    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    break;
                case "link":
                    phone.link(id(words[1]), words.length > 2 ? words[2] : "");
                    break;
                case "back":
                    phone.current().onBackPressed();
                    break;
                case "wait":
                    phone.runFor(Duration.ofMillis((long) (Double.parseDouble(words[1]) * 1000)));
                    break;
                default:
                    continue;
            }
            System.out.println("[" + step.trim() + "]");
            phone.runFor(Duration.ofSeconds(1));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            }
            print(phone.current());
        }
    }

    private static int id(String name) throws ReflectiveOperationException {
        return R.id.class.getField(name).getInt(null);
    }
}
