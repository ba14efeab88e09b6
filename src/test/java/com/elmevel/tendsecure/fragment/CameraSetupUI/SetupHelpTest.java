package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.app.Dialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.BleCameraSetupActivity;
import com.elmevel.tendsecure.activity.CamSetupTutorialActivity;
import com.elmevel.tendsecure.activity.CameraSetupActivity;
import com.elmevel.tendsecure.activity.OnboardIntroductionActivity;
import com.elmevel.tendsecure.activity.WebViewActivity;
import com.elmevel.tendsecure.host.PhoneBluetooth;
import com.elmevel.tendsecure.host.PhoneHost;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.renriza.mobilesdk.MobilePageUrlsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.StandIns;

import static com.elmevel.tendsecure.activity.BleSetupTest.chooseModel;
import static com.elmevel.tendsecure.activity.BleSetupTest.opened;
import static com.elmevel.tendsecure.activity.BleSetupTest.shown;
import static com.elmevel.tendsecure.activity.BleSetupTest.string;
import static com.elmevel.tendsecure.activity.AccessPointSetupTest.text;
import static com.elmevel.tendsecure.activity.BleSetupTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 54: the help around camera setup, and the setup each model choice leads to. */
@RunWith(RobolectricTestRunner.class)
public class SetupHelpTest {

    private static final String PAGES = "https://127.0.0.1:" + StandIns.start().cloudPort + "/app/m/";

    @Test
    public void setupHelpFromTheIntroduction() {
        PhoneHost phone = toModelChoice();

        // look-alike models are told apart on the instruction page; the other model's picture is refused
        chooseModel(phone, "minion");
        assertEquals(string(R.string.cam_choose_device_type_by_mouth), text(phone, R.id.choose_device_model_instruction));
        phone.tap(R.id.imageButton1);
        assertEquals(string(R.string.ble_device_type_not_match), alert());
        ShadowDialog.getLatestDialog().dismiss();

        // the scan page links to the model's setup video
        phone.tap(R.id.imageButton2);
        waitFor(phone, () -> shown(phone, R.id.camera_setup_video_link));
        phone.tap(R.id.camera_setup_video_link);
        WebViewActivity video = phone.runUntil(WebViewActivity.class, Duration.ofSeconds(5));
        assertNotNull(video);
        String url = shadowOf((WebView) video.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(PAGES + "minionSetupVideo?"));
        phone.tap(R.id.actionbar_cross);
        assertNotNull(phone.runUntil(BleCameraSetupActivity.class, Duration.ofSeconds(5)));

        // an access-point model, away from the camera's Wi-Fi: not detected, so the tutorial explains how to join it
        phone.tap(R.id.camera_setup_back_arrow).runFor(Duration.ofMillis(500)).tap(R.id.camera_setup_back_arrow);
        chooseModel(phone, "lynxPro");
        assertNotNull(phone.runUntil(CamSetupTutorialActivity.class, Duration.ofSeconds(10)));
        phone.tap(R.id.camera_setup_next_button);
        waitFor(phone, () -> shown(phone, R.id.setup_instr_text));
        assertEquals(String.format(string(R.string.cam_tutorial_setup_instruction_two), "Tend"), text(phone, R.id.setup_instr_text));
        phone.tap(R.id.done_text_view);
        assertNotNull(phone.runUntil(BleCameraSetupActivity.class, Duration.ofSeconds(5)));
    }

    @Test
    public void eachModelChoiceLeadsToItsOwnSetup() {
        PhoneHost phone = toModelChoice();

        // Flexi: straight to the Bluetooth scan
        chooseModel(phone, "flexi");
        waitFor(phone, () -> shown(phone, R.id.ble_instruction_1));
        assertEquals(String.format(string(R.string.cam_detect_bluetooth_notice), string(R.string.device_type_flexi)),
                text(phone, R.id.ble_instruction_1));
        phone.tap(R.id.camera_setup_back_arrow);

        // Stuart: the mouth tells it from the Minion
        chooseModel(phone, "stuart");
        phone.tap(R.id.imageButton2);
        assertEquals(string(R.string.ble_device_type_not_match), alert());
        ShadowDialog.getLatestDialog().dismiss();
        phone.tap(R.id.camera_setup_back_arrow);

        // Lynx Indoor: the model number tells it from the Indoor 2, which is set up over Bluetooth
        chooseModel(phone, "lynxIndoor");
        assertEquals(string(R.string.cam_choose_device_type_by_model_number), text(phone, R.id.choose_device_model_instruction));
        phone.tap(R.id.imageButton2);
        waitFor(phone, () -> shown(phone, R.id.ble_instruction_1));
        assertEquals(String.format(string(R.string.cam_detect_bluetooth_notice), string(R.string.device_type_lynx_indoor2)),
                text(phone, R.id.ble_instruction_1));
        phone.tap(R.id.camera_setup_back_arrow).runFor(Duration.ofMillis(500)).tap(R.id.camera_setup_back_arrow);

        // Lynx Solar on the camera's own Wi-Fi: detected there, the access-point setup starts
        onTheCamerasWifi();
        chooseModel(phone, "lynxSolar");
        assertNotNull(phone.runUntil(CameraSetupActivity.class, Duration.ofSeconds(10)));
    }

    /** With Bluetooth on and allowed, so that the scan pages scan. */
    private static PhoneHost toModelChoice() {
        PhoneBluetooth.on();
        PhoneBluetooth.grantSetupPermissions();
        PhoneHost phone = PhoneHost.launch(PhoneHost.launcherIntent());
        assertNotNull(phone.runUntil(OnboardIntroductionActivity.class, Duration.ofSeconds(5)));
        waitFor(phone, () -> MobilePageUrlsManager.getInstance().getMobilePageUrl("minionSetupVideo") != null);
        phone.tap(R.id.setting_cam_btn);
        opened(phone);
        return phone;
    }

    /** The message of the alert on screen. */
    private static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void onTheCamerasWifi() {
        Context app = RuntimeEnvironment.getApplication();
        String[] ip = SharedPrefsHelper.getAccessPointHost(app).split(":")[0].split("\\.");
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo holds the address with its first byte lowest
        for (int i = 3; i >= 0; i--) {
            dhcp.gateway = (dhcp.gateway << 8) | Integer.parseInt(ip[i]);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }
}
