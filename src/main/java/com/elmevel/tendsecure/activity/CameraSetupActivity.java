/*
 * Runs camera setup while the phone is joined to the camera's own Wi-Fi access point. On resume it
 * checks that connection, closes the screen if it is missing, and otherwise fetches the camera's
 * info and then its settings, in that order. Only when both succeed does it add the
 * name-your-camera fragment. The cached DeviceSetupInfo feeds getSystemModel and the model checks
 * that other setup code can query. The connectivity receiver and the EventBus subscription are
 * registered in onStart and removed in onDestroy: the receiver can close the screen if the camera
 * Wi-Fi drops during setup, and camera API calls are appended to an optional debug panel.
 */
package com.elmevel.tendsecure.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renriza.mobilesdk.DeviceNativeSetupManager;
import com.renriza.mobilesdk.DeviceSetupInfo;
import com.renriza.mobilesdk.DeviceSetupResponse;
import com.renriza.mobilesdk.DeviceSetupSettings;
import com.renriza.mobilesdk.DeviceSetupWifiSettings;
import com.renriza.mobilesdk.DeviceWifiSetupManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.RenrizaUser;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.events.OnCameraApiCallEvent;
import com.elmevel.tendsecure.fragment.CameraSetupUI.BleCamSetupNameCameraFragment;
import com.elmevel.tendsecure.fragment.CameraSetupUI.CamSetupNameCameraFragment;
import com.elmevel.tendsecure.setup.APCamHelper;
import com.elmevel.tendsecure.setup.DeviceSetupHelper;
import com.elmevel.tendsecure.util.GsonUtils;
import com.elmevel.tendsecure.util.LinkifyHelper;
import com.elmevel.tendsecure.util.SharedPrefsHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CameraSetupActivity extends BaseFragmentActivity {
    /**
     * Launch extra key whose value is copied into the name fragment's arguments under the same
     * key.
     */
    public static final String BRAND_KEY = "brandKey";
    /**
     * Result extra key; onBackPressed sets it to DEVICE_SETUP_STATUS_CANCELLED together with
     * RESULT_OK, so callers must read this extra rather than the result code to tell a cancel from
     * a finish.
     */
    public static final String DEVICE_SETUP_STATUS = "deviceSetupStatus";
    public static final String DEVICE_SETUP_STATUS_CANCELLED = "cancelled";
    public static final String DEVICE_SETUP_STATUS_COMPLETED = "completed";
    /**
     * The same tag is used when adding the name fragment and by onBackPressed to find it, so both
     * must change together or the back-press cancel is never detected.
     */
    public static final String CAMERA_SETUP_NAME_CAMERA_FRAG = "nameCamera";
    public static final String CAMERA_POSITION_TIPS_FRAG = "cameraPositionTips";
    public static final String CAMERA_SETUP_ROUTER_CONNECTION_SUCCESS_FRAG = "connectionSuccess";
    public static final String CAMERA_SETUP_WIRELESS_MANUAL_SETUP = "wirelessManualSetup";
    public static final String CAMERA_SETUP_WIRELESS_NETWORK_FRAG = "wirelessNetwork";
    public static final String CAMERA_SETUP_WIRELESS_PASSWORD_FRAG = "wirelessPassword";
    public static final String CAMERA_SETUP_ACCOUNT_CONTAINER_FRAG = "accountContainer";
    public static final String CAMERA_SETUP_SWITCH_FRAG = "switchFrag";
    public static final String CAMERA_SETUP_CONGRATULATIONS_FRAG = "congratulations";
    public static final String CAMERA_SETUP_LAST_STEP_INSTRUCTION_FRAG = "lastStepInstruction";
    public static final String CAMERA_SETUP_STUART_CONGRATULATION_FRAG = "stuartCongratulation";
    private static final String TAG = "CameraSetupActivity";
    public static final int REQUEST_CODE = 0x01;

    /**
     * Null until info retrieval succeeds, and reset to null when settings retrieval fails; while
     * it is null, onResume retries retrieval and getSystemModel returns "".
     */
    private DeviceSetupInfo deviceSetupInfo;

    /**
     * Set only by isConnectedToCam when the phone is not on the camera access point; onStop then
     * finishes the activity once it leaves the foreground.
     */
    private boolean isFinishActivity;

    /**
     * One receiver instance is kept so that the object passed to registerReceiver is the same one
     * later passed to unregisterReceiver.
     */
    private WifiReceiver wifiReceiver = new WifiReceiver();


    /**
     * Models are matched exactly after trimming the reported model string. "Imogen-X860-I" and
     * "Imogen-X860-III" also appear in the Stuart and Minion sets, so those models return true
     * from two checks.
     */
    private static final Set<String> MODELS_WITH_FLIP_SWITCH = new HashSet<>(
            Arrays.asList("Imogen-X860-I", "Imogen-X860-III", "Imogen-V"));
    private static final Set<String> MODELS_LYNX_INDOOR = new HashSet<>(Arrays.asList("Imogen-AIT8328-I"));
    private static final Set<String> MODELS_LYNX_INDOOR2 = new HashSet<>(Arrays.asList("Imogen-AIT8328-II"));
    private static final Set<String> MODELS_LYNX_SOLAR = new HashSet<>(Arrays.asList("Imogen-AIT8328-III"));
    private static final Set<String> MODELS_LYNX_PRO = new HashSet<>(Arrays.asList("Imogen-AIT8328-IV"));
    private static final Set<String> MODELS_STUART_CAM = new HashSet<>(Arrays.asList("Imogen-X860-I"));
    private static final Set<String> MODELS_MINION_CAM = new HashSet<>(Arrays.asList("Imogen-X860-III"));
    private static final Set<String> MODELS_FLEXI_CAM = new HashSet<>(Arrays.asList("Imogen-X860-IV"));

    public static String SSID_NAME = "cameraSSID";
    public static String WEP_MODE = "wepMode";
    public static String WEP_OPEN = "wepOpen";

    /**
     * Hide and Show debug view by clicking on advanced mode tv
     */
    private View.OnClickListener onClickListener = v -> {
        // The toggle switches only between VISIBLE and INVISIBLE; a layout that starts GONE
        // becomes INVISIBLE on the first click and VISIBLE on the second.
        FrameLayout layout = (FrameLayout) CameraSetupActivity.this.findViewById(R.id.debug_layout);
        if (layout == null) {
            return;
        }
        if (layout.getVisibility() == View.INVISIBLE) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_setup);

        TextView debugTextView = (TextView) findViewById(R.id.show_debug_text_view);
        // The label is shown and wired to the toggle only when advanced mode is on; otherwise the
        // debug panel cannot be opened from this screen.
        if (debugTextView != null && isAdvancedModeEnabled()) {
            debugTextView.setVisibility(View.VISIBLE);
            debugTextView.setOnClickListener(onClickListener);
        }
    }

    private boolean isAdvancedModeEnabled() {
        // A missing "advanced_mode" preference reads as false.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String advanceModePrefKey = "advanced_mode";
        return sharedPreferences.getBoolean(advanceModePrefKey, false);
    }

    public boolean hasFlipSwitch() {
        // getSystemModel returns "" when no info is cached, so every model check is false before
        // retrieval; the null test covers a null model reported by the info object. Example: "
        // Imogen-V " trims to "Imogen-V", so this returns true.
        if (getSystemModel() == null) return false;
        return MODELS_WITH_FLIP_SWITCH.contains(getSystemModel().trim());
    }

    public boolean isModelLynxIndoor() {
        if (getSystemModel() == null) return false;
        return MODELS_LYNX_INDOOR.contains(getSystemModel().trim());
    }


    public boolean isModelLynxIndoor2() {
        if (getSystemModel() == null) return false;
        return MODELS_LYNX_INDOOR2.contains(getSystemModel().trim());
    }

    public boolean isModelLynxSolar() {
        if (getSystemModel() == null) return false;
        return MODELS_LYNX_SOLAR.contains(getSystemModel().trim());
    }

    public boolean isModelLynxPro() {
        if (getSystemModel() == null) return false;
        return MODELS_LYNX_PRO.contains(getSystemModel().trim());
    }

    public boolean isModelStuartCam() {
        if (getSystemModel() == null) return false;
        return MODELS_STUART_CAM.contains(getSystemModel().trim());
    }

    public boolean isModelMinionCam() {
        if (getSystemModel() == null) return false;
        return MODELS_MINION_CAM.contains(getSystemModel().trim());
    }

    public boolean isModelFlexiCam() {
        if (getSystemModel() == null) return false;
        return MODELS_FLEXI_CAM.contains(getSystemModel().trim());
    }

    /**
     * Arguments are attached only when the launch intent has extras, so without extras the
     * fragment gets none, not even a non-null dServerName. The camera name is stored under the key
     * defined by BleCamSetupNameCameraFragment.
     */
    public void addNameYourCamFrag(String dServerName){

        Bundle extras = getIntent().getExtras();
        CamSetupNameCameraFragment frag = new CamSetupNameCameraFragment();
        if (extras != null) {
            Bundle args = new Bundle();
            String brandKey =  getIntent().getExtras().getString(BRAND_KEY);
            if(brandKey != null){
                args.putString(BRAND_KEY, brandKey);
            }
            if(dServerName != null){
                args.putString(BleCamSetupNameCameraFragment.TAG_DEVICE_NAME, dServerName);
            }

            frag.setArguments(args);
        }
        // Each call adds another fragment under CAMERA_SETUP_NAME_CAMERA_FRAG. A successful
        // retrieval leaves deviceSetupInfo set, so later onResume calls skip retrieval and do not
        // add it again.
        addFragmentWithSlideInOutAnim(R.id.container, getSupportFragmentManager(), frag, CAMERA_SETUP_NAME_CAMERA_FRAG);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, and EventBus rejects registering the
        // same subscriber twice, so the check avoids a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        registerBroadcastReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unbindProcessFromWifi in onStop, so the binding lasts only while the
        // activity is visible and is in place before any camera call below.
        DeviceSetupHelper.bindProcessToWifi(this);
        // Off the camera access point the screen closes at once. On it, info is fetched only when
        // nothing is cached, so returning from another screen does not restart the flow.
        if(!APCamHelper.checkIsAPCam(this)){
            finish();
        } else {
            if (getDeviceSetupInfo() == null) {
                retrieveDeviceInfo();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        DeviceSetupHelper.unbindProcessFromWifi(this);
        if(isFinishActivity){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unRegisterBroadcastReceiver();
    }

    /**
     * Two chained camera calls: settings are requested only after info succeeds. The name fragment
     * is added only when settings succeed, with the camera's name or null. Either failure is
     * logged and adds no fragment; a settings failure also clears the stored info.
     */
    private void retrieveDeviceInfo() {
        // On failure isConnectedToCam has already shown the alert and flagged the activity to
        // finish in onStop, so returning is enough.
        if (!isConnectedToCam()) {
            return;
        }
        DeviceWifiSetupManager.retrieveInfo(new DeviceNativeSetupManager.InfoRetrievalListener() {
            @Override
            public void onInfoRetrievalSucceeded(final DeviceSetupInfo result) {
                LogUtils.println(TAG, " onDeviceInfoRetrievalSucceeded");
                // A null result keeps any earlier value, and settings are still requested either
                // way.
                if (result != null) {

                    deviceSetupInfo = result;
                }
                // Retrieving info success, now retrieve camera settings
                DeviceWifiSetupManager.retrieveSettings(new DeviceNativeSetupManager.SettingsRetrievalListener() {
                    @Override
                    public void onSettingsRetrievalSucceeded(DeviceSetupSettings result) {
                        // A null settings object still adds the fragment, just without a suggested
                        // name.
                        if(result!=null){
                            addNameYourCamFrag(result.getName());
                        } else {
                            addNameYourCamFrag(null);
                        }
                    }

                    @Override
                    public void onSettingsRetrievalFailed(int errorCode, ErrorResponse errorResponse) {
                        LogUtils.println(TAG, " onSettingsRetrievalFailed");
                        // Clearing the info makes the next onResume rerun both calls and makes the
                        // model checks return false in the meantime.
                        deviceSetupInfo = null;
                    }
                });
            }

            @Override
            public void onInfoRetrievalFailed(int errorCode, ErrorResponse errorResponse) {
                // deviceSetupInfo is left unchanged (null on a first run), so the next onResume
                // retries.
                LogUtils.println(TAG, " onDeviceInfoRetrievalFailed");
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The setup-in-progress flag is cleared on every back press, before deciding whether to
        // leave, so from then on a Wi-Fi change no longer closes the screen through
        // detectConnectedDevice.
        SharedPrefsHelper.setIsDoingCamSetup(this, false);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CAMERA_SETUP_NAME_CAMERA_FRAG);
        if(fragment!=null){
            // Back from the visible naming screen ends setup with RESULT_OK plus the cancelled
            // status. In every other case the default back behaviour runs, which pops a fragment
            // or closes the activity.
            if(fragment.isVisible()){
                Intent intent = new Intent();
                intent.putExtra(DEVICE_SETUP_STATUS,DEVICE_SETUP_STATUS_CANCELLED);
                setResult(Activity.RESULT_OK,intent);
                finish();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    public DeviceSetupInfo getDeviceSetupInfo() {
        return deviceSetupInfo;
    }

    /**
     * Returns "" when no info is cached (the NullPointerException is caught) or when the call
     * throws. It can still return null if the info reports a null model, which is why the model
     * checks test for null.
     */
    public String getSystemModel(){
        String dModel;
        try{
            dModel = getDeviceSetupInfo().getSystemModel();
        }catch (Exception e){
            dModel = "";
        }
        return dModel;
    }


    /**
     * The subscriber uses the default thread mode, so the event can arrive off the main thread;
     * runOnUiThread moves the TextView update onto it.
     */
    @Subscribe
    public void onEvent(final OnCameraApiCallEvent event) {
        runOnUiThread(() -> showDebugInfo(event.getApi()));
    }

    public boolean isConnectedToCam() {
        // Returns true with no side effect on the camera access point. Otherwise it shows the
        // alert with "Acme" put into the message format and marks the activity to finish in
        // onStop.
        if (APCamHelper.checkIsAPCam(this)) {
            return true;
        } else {
            buildAlert(String.format(getString(R.string.error_cam_wifi_not_connected), "Acme"));
            isFinishActivity = true;
            return false;
        }
    }

    public void buildAlert(String message) {
        // The dialog is not cancelable, so only the OK button dismisses it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)

                .setTitle(R.string.warning)
                .setPositiveButton(R.string.ok_txt, (dialog, which) -> dialog.dismiss());
        alertDialogBuilder.show();
    }

    /**
     * Every showDebugInfo overload appends one entry plus a newline to the same debug_logging_text
     * view and does nothing if the layout lacks it. Text builds up even while the panel is hidden.
     */
    public void showDebugInfo(String requestString) {
        TextView debugLoggingTextView = (TextView) findViewById(R.id.debug_logging_text);
        if (debugLoggingTextView != null) {
            if (requestString != null) {
                debugLoggingTextView.append("API request URL => " + requestString);
                debugLoggingTextView.append("\n");

            }

        }
    }

    public void showDebugInfo(DeviceSetupSettings deviceSetupSettings) {
        TextView debugLoggingTextView = (TextView) findViewById(R.id.debug_logging_text);
        if (debugLoggingTextView != null) {
            if (deviceSetupSettings != null) {
                debugLoggingTextView.append("Request Param => " + GsonUtils.getGson().toJson(deviceSetupSettings));
                debugLoggingTextView.append("\n");

            }

        }
    }
    public void showDebugInfo(DeviceSetupWifiSettings deviceSetupWifiSettings) {
        TextView debugLoggingTextView = (TextView) findViewById(R.id.debug_logging_text);
        if (debugLoggingTextView != null) {
            if (deviceSetupWifiSettings != null) {
                // Only the SSID, open-WEP flag and security protocol are copied into a fresh
                // object before serializing, so the other fields of the passed settings stay out
                // of the logged JSON.
                DeviceSetupWifiSettings responseBean = new DeviceSetupWifiSettings();
                responseBean.setSsid(deviceSetupWifiSettings.getSsid());
                responseBean.setWepOpen(deviceSetupWifiSettings.isWepOpen());
                responseBean.setSecurityProtocol(deviceSetupWifiSettings.getSecurityProtocol());
                debugLoggingTextView.append("Request Param => " + GsonUtils.getGson().toJson(responseBean));
                debugLoggingTextView.append("\n");

            }

        }
    }

    public void showDebugInfo(String username, String password) {
        TextView debugLoggingTextView = (TextView) findViewById(R.id.debug_logging_text);
        if (debugLoggingTextView != null) {
            // Only the username is written, shown as "(null)" when missing.
            if (username != null) {
                debugLoggingTextView.append("Request Param => " + "username:" + username);
                debugLoggingTextView.append("\n");
            } else {
                debugLoggingTextView.append("Request Param => " + "username:" + "(null)");
                debugLoggingTextView.append("\n");

            }

        }
    }

    public void showDebugInfo(RenrizaUser user, boolean isSubscribedToContinousUploading, Locale locale) {
        TextView debugLoggingTextView = (TextView) findViewById(R.id.debug_logging_text);
        if (debugLoggingTextView != null) {
            if (user != null) {
                // A reduced user is built from the non-empty username and email only. Example: a
                // username "a" with an empty email logs just the username.
                Properties properties = new Properties();
                String username = user.getUsername();
                if (username != null && !username.isEmpty()) {
                    properties.setProperty("username", username);
                }
                String email = user.getEmail();
                if (email != null && !email.isEmpty()) {
                    properties.setProperty("email", email);
                }
                RenrizaUser responseBean = new RenrizaUser(properties);
                debugLoggingTextView.append("Request Param => " + GsonUtils.getGson().toJson(responseBean));
                debugLoggingTextView.append("\n");
            }
            // The subscription and locale entries are written even when user is null.
            debugLoggingTextView.append("Request Param => " + "isSubscribed:" + (isSubscribedToContinousUploading ? "true" : "false"));
            debugLoggingTextView.append("\n");

            if (locale != null) {
                // Shown as language_country, for example "en_US"; a locale with no country gives
                // "en_".
                debugLoggingTextView.append("Request Param => " + "locale:" + locale.getLanguage() + "_" + locale.getCountry());
                debugLoggingTextView.append("\n");
            } else {
                debugLoggingTextView.append("Request Param => " + "locale:" + "(null)");
                debugLoggingTextView.append("\n");
            }

        }
    }



    public void showDebugInfo(DeviceSetupResponse response) {
        TextView debugLoggingTextView = (TextView) findViewById(R.id.debug_logging_text);
        if (debugLoggingTextView != null) {
            // Whether the phone is still on the camera access point is logged before each reply,
            // so every response can be read against the connection state at that moment.
            debugLoggingTextView.append("Connected to wifi => " + APCamHelper.checkIsAPCam(this));
            debugLoggingTextView.append("\n");
            if (response != null) {
                debugLoggingTextView.append("Camera Response => " + GsonUtils.getGson().toJson(response));
                debugLoggingTextView.append("\n");
                debugLoggingTextView.append(" ");
                debugLoggingTextView.append("\n");
            } else {
                debugLoggingTextView.append("Camera did not respond, response obj is null");
                debugLoggingTextView.append("\n");
                debugLoggingTextView.append(" ");
                debugLoggingTextView.append("\n");
            }

        }
    }

    /**
     * Uses the same format as the DeviceSetupResponse overload, so success and error replies look
     * alike in the log.
     */
    public void showDebugInfo(ErrorResponse response) {
        TextView debugLoggingTextView = (TextView) findViewById(R.id.debug_logging_text);
        if (debugLoggingTextView != null) {
            debugLoggingTextView.append("Connected to wifi => " + APCamHelper.checkIsAPCam(this));
            debugLoggingTextView.append("\n");
            if (response != null) {
                debugLoggingTextView.append("Camera Response => " + GsonUtils.getGson().toJson(response));
                debugLoggingTextView.append("\n");
                debugLoggingTextView.append(" ");
                debugLoggingTextView.append("\n");
            } else {
                debugLoggingTextView.append("Camera did not respond, response obj is null");
                debugLoggingTextView.append("\n");
                debugLoggingTextView.append(" ");
                debugLoggingTextView.append("\n");
            }

        }
    }



    /**
     * Called from onStart, which can run several times, while unRegisterBroadcastReceiver runs
     * only in onDestroy.
     */
    public void registerBroadcastReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiReceiver, intentFilter);
    }

    public void unRegisterBroadcastReceiver() {
        unregisterReceiver(wifiReceiver);
    }

    public class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            detectConnectedDevice();
        }
    }

    public void detectConnectedDevice() {
        // A lost camera connection closes the screen only while the setup-in-progress preference
        // is true; onBackPressed clears that flag.
        if (SharedPrefsHelper.isDoingCamSetup(this)) {
            if (!APCamHelper.checkIsAPCam(this)) {
                finish();
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Intents started from this activity, such as those from linkified text, go through
        // LinkifyHelper; when it returns a replacement for a custom scheme that one is started,
        // otherwise the original intent is used unchanged.
        Intent customSchemeIntent = LinkifyHelper.getNewIntentIfFromCustomScheme(this, intent);
        if(customSchemeIntent!=null){
            super.startActivity(customSchemeIntent);
        } else {
            super.startActivity(intent);
        }
    }
}
