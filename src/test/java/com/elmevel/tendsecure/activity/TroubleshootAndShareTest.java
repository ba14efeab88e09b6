/*
 * Tests under Robolectric that an offline camera's tooltip leads to troubleshooting steps chosen
 * by the camera's model, and that a plain-text share is handled only by CopyToClipboardActivity,
 * which puts the text on the clipboard. Each troubleshooting test creates its own account with one
 * offline camera in the shared store, logs in through PhoneHost and taps through to the help
 * screen. The @After hook ends the session so the next test starts logged out.
 */
package com.elmevel.tendsecure.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.Html;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.host.PhoneHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TroubleshootAndShareTest {

    /**
     * Started once per test instance; each test adds its own accounts and devices to this store.
     */
    private final Store store = StandIns.start().store;

    /** Leaves the app logged out with its live view stopped, as the next test expects of a fresh start. */
    @After
    public void logOut() {
        PhoneHost.endSession();
    }

    /**
     * Renders the string resource's HTML markup to plain text so it can be compared with the texts
     * the views show; callers trim it because rendering can leave trailing line breaks.
     */
    private static String html(int id) {
        return Html.fromHtml(RuntimeEnvironment.getApplication().getString(id)).toString();
    }

    /**
     * Each call takes a unique account name from Store.nextId(), so repeated calls do not collide.
     * It fails if any wait times out, and otherwise returns the opened help screen.
     */
    private TroubleshootingActivity troubleshootOfflineCamera(String model) {
        String name = "offline" + Store.nextId();
        Store.Account me = store.createAccount(name, "secret-pw", name + "@example.com");
        store.addDevice(me.id, me.alias + ":cam1", "Attic", model).online = false;

        PhoneHost phone = PhoneHost.logIn(name, "secret-pw");
        assertNotNull(phone.runUntil(MainActivity.class, Duration.ofSeconds(30)));
        // Gives the main screen time to show the camera before its texts are read.
        phone.runFor(Duration.ofSeconds(3));

        List<String> seen = PhoneHost.texts(phone.current());
        // The list of seen texts is the failure message, so a missing icon shows what was on
        // screen instead.
        assertTrue(seen.toString(), seen.contains(phone.current().getString(R.string.offline_icon_desc_default)));
        phone.tap(R.id.offline_icon_tooltip_button);
        TroubleshootingActivity help = phone.runUntil(TroubleshootingActivity.class, Duration.ofSeconds(5));
        assertNotNull(help);
        return help;
    }

    @Test
    public void offlineCameraGetsTheTroubleshootingSteps() {
        // With model "Tend Cam" the intent carries OFFLINE_CAMERA, and the screen must show the
        // matching rendered instructions.
        TroubleshootingActivity help = troubleshootOfflineCamera("Tend Cam");
        assertEquals(TroubleshootingActivity.TroubleshootingItem.OFFLINE_CAMERA,
                help.getIntent().getSerializableExtra(TroubleshootingActivity.TROUBLESHOOTING_ITEM));
        assertTrue(PhoneHost.texts(help).contains(html(R.string.offline_camera_troubleshooting_instructions).trim()));
    }

    @Test
    public void offlineSolarCameraGetsItsOwnSteps() {
        // The "LynxSolar" model switches both the intent's item and the shown instructions to the
        // solar variant.
        TroubleshootingActivity help = troubleshootOfflineCamera("LynxSolar");
        assertEquals(TroubleshootingActivity.TroubleshootingItem.OFFLINE_CAMERA_LYNX_SOLAR,
                help.getIntent().getSerializableExtra(TroubleshootingActivity.TROUBLESHOOTING_ITEM));
        assertTrue(PhoneHost.texts(help).contains(html(R.string.offline_camera_troubleshooting_instructions_lynx_solar).trim()));
    }

    @Test
    public void sharedLinkIsCopiedThroughTheSendFilter() {
        Context app = RuntimeEnvironment.getApplication();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://127.0.0.1:18443/app/m/mobileDvrPlayEvent/ev42");
        // Exactly one activity may answer a text/plain ACTION_SEND, and it must be
        // CopyToClipboardActivity.
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(send, 0);
        assertEquals(1, handlers.size());
        assertEquals(CopyToClipboardActivity.class.getName(), handlers.get(0).activityInfo.name);

        // Makes the queried intent explicit, so the activity that resolved is the one launched
        // with the same extras.
        send.setClassName(app, handlers.get(0).activityInfo.name);
        CopyToClipboardActivity copy = Robolectric.buildActivity(CopyToClipboardActivity.class, send).setup().get();
        // The activity finishes during setup, leaving no screen behind.
        assertTrue(copy.isFinishing());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Video Link", clipboard.getPrimaryClip().getDescription().getLabel().toString());
        assertEquals("https://127.0.0.1:18443/app/m/mobileDvrPlayEvent/ev42",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
