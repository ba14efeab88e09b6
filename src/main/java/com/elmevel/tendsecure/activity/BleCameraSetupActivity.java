/*
 * Runs a fragment-based camera setup flow that talks to a camera over Bluetooth Low Energy through
 * the BluetoothManager singleton. onCreate shows the first fragment and registers this activity as
 * the connection listener. Each connection change is then passed to whichever fragment sits in
 * R.id.container, which must implement BleCamConnectionListener. When that fragment asks for it, a
 * disconnect starts a reconnect. onDestroy clears the listener and drops the link, and finishing
 * as task root opens AccountActivity rather than leaving an empty task.
 */
package com.elmevel.tendsecure.activity;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renriza.mobilesdk.BluetoothManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.fragment.CameraSetupUI.BleCamSetupChooseTypeFragment;
import com.elmevel.tendsecure.listener.BleCamConnectionListener;
import com.elmevel.tendsecure.util.LinkifyHelper;
import com.elmevel.tendsecure.util.Utils;

public class BleCameraSetupActivity extends BaseFragmentActivity implements BluetoothManager.ConnectionListener {

    private final static String TAG = "BleCameraSetupActivity";
    /**
     * Set when a connection check fails, so the activity finishes at its next onStop, after the
     * warning alert has been shown.
     */
    private boolean isFinishActivity;

    public static final String TAG_ACCOUNT_ACCESS = "accountAccess";
    public static final String TAG_BLUETOOTH_OFF = "bluetoothOff";
    public static final String TAG_CAM_POSITIONING_TIPS = "camPosition";
    public static final String TAG_CHOOSE_CAMERA = "chooseCameraType";
    public static final String TAG_CHOOSE_CAMERA_BY_INSTRUCTION = "chooseCameraTypeByMouth";
    public static final String TAG_COMPLETE = "complete";
    public static final String TAG_DETECT_BLE_DEVICE = "detectDevice";
    public static final String TAG_FINAL_PROCESS = "finalProcess";
    public static final String TAG_NAME_CAMERA = "nameCamera";
    public static final String TAG_SWITCH_DOWN = "switchDown";
    public static final String TAG_SWITCH_UP = "switchUp";
    public static final String TAG_WIRELESS_MANUAL_SETUP = "wirelessManualSetup";
    public static final String TAG_WIRELESS_NETWORK = "wirelessNetwork";
    public static final String TAG_WIRELESS_PASSWORD = "wirelessPassword";

    public static String SSID_NAME = "cameraSSID";
    public static String SECURITY_PROTOCOL = "securityProtocol";
    public static String WEP_MODE = "wepMode";
    public static String WEP_OPEN = "wepOpen";

    public static final String TAG_ACCOUNT_CONTAINER = "accountContainer";
    /**
     * Static, so every instance shares it; onStart resets it to false before finishing, so one
     * true value closes only one instance.
     */
    public static Boolean isWifiSetupComplete = false;
    private TextView mDebugLoggingTextView;

    /**
     * Flips the debug overlay between visible and invisible, keeping its layout space; any state
     * other than INVISIBLE, GONE included, becomes INVISIBLE.
     */
    private View.OnClickListener onClickListener = view -> {
        FrameLayout layout = (FrameLayout) BleCameraSetupActivity.this.findViewById(R.id.debug_layout);

        if (layout == null) return;

        if (layout.getVisibility() == View.INVISIBLE) layout.setVisibility(View.VISIBLE);
        else layout.setVisibility(View.INVISIBLE);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_setup);

        TextView showDebugTextView = (TextView) findViewById(R.id.show_debug_text_view);

        // The debug toggle is shown and made clickable only when the "advanced_mode" preference is
        // on.
        if (showDebugTextView != null && isAdvancedModeEnabled()) {
            showDebugTextView.setVisibility(View.VISIBLE);
            showDebugTextView.setOnClickListener(onClickListener);
        }

        mDebugLoggingTextView = (TextView) findViewById(R.id.debug_logging_text);

        // Only on a fresh start, because after recreation the fragment manager restores the
        // current fragment and adding again would stack a duplicate.
        if (savedInstanceState == null) addFragment(new BleCamSetupChooseTypeFragment(), TAG_CHOOSE_CAMERA);

        // Runs after mDebugLoggingTextView is looked up, because initBLE logs through
        // showDebugInfo, which appends to it.
        initBLE();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Checked on every start, so a flag set while this activity was in the background closes
        // it as soon as it comes back.
        if (isWifiSetupComplete) {
            isWifiSetupComplete = false;
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (isFinishActivity) finish();
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared before disconnecting, so a state callback from the disconnect
        // does not reach this activity.
        BluetoothManager.getInstance().setConnectionListener(null);
        BluetoothManager.getInstance().disconnect();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag(TAG_NAME_CAMERA);

        // Backing out of the naming step ends the whole flow; the outcome goes in the
        // "deviceSetupStatus" extra as "cancelled", while the result code stays RESULT_OK.
        if (fragment != null && fragment.isVisible()) {
            Intent intent = new Intent();
            intent.putExtra("deviceSetupStatus", "cancelled");
            setResult(RESULT_OK, intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // if this activity is the task root, go to AccountActivity.
        if (isTaskRoot()) {
            Intent toAccount = new Intent(this, AccountActivity.class);
            startActivity(toAccount);
        }

        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with RESULT_OK and status "completed" passes the data on and
        // finishes; any other result leaves the user on the current step.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String deviceSetupStatus = data.getStringExtra("deviceSetupStatus");
                    if (deviceSetupStatus != null) {
                        if (deviceSetupStatus.equals("completed")) {
                            if (Utils.isActivityAlive(this)) {
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean isAdvancedModeEnabled() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getBoolean("advanced_mode", false);
    }

    public void addFragment(Fragment fragment, String fragTag) {
        BaseFragmentActivity.replaceFragmentWithSlideInOutAnim(R.id.container, getSupportFragmentManager(), fragment, fragTag);
    }

    private void initBLE() {
        if (BluetoothManager.getInstance().init(this)) {
            showDebugInfo("Successful initialization.");
            BluetoothManager.getInstance().setConnectionListener(this);
        } else {
            showDebugInfo("Failed initialization.");
        }
    }

    /**
     * Returns false when no camera is connected, shows a warning and sets isFinishActivity, so the
     * activity finishes at its next onStop.
     */
    public boolean isConnectedToCam() {
        if(BluetoothManager.getInstance().isConnectedToDevice()) return true;

        buildAlert(R.string.warning, R.string.error_cam_ble_not_connected);
        isFinishActivity = true;
        return false;
    }

    public void buildAlert(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BleCameraSetupActivity.this);

        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok_txt, null);
        builder.show();
    }

    public void buildAlert(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BleCameraSetupActivity.this);

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok_txt, null);
        builder.show();
    }

    /**
     * Needs onCreate to have found the log view first; before that mDebugLoggingTextView is null.
     */
    public void showDebugInfo(String info) {
        mDebugLoggingTextView.append(info + "\n");
    }

    @Override
    public void onStatusChange(final int status, final int newState) {
        try {
            // If the container fragment does not implement BleCamConnectionListener the cast
            // throws, and if the container is empty the call throws; the catch logs either case
            // and skips reconnection.
            BleCamConnectionListener listener = (BleCamConnectionListener) getSupportFragmentManager().findFragmentById(R.id.container);
            listener.onDeviceConnectionChanged(status, newState);
            boolean isFragNeedReConnect = listener.isNeedReconnect();

            // Only STATE_DISCONNECTED together with a fragment that asked for reconnection gets
            // past these checks; for example, STATE_CONNECTING returns here.
            if (newState == BluetoothProfile.STATE_CONNECTED) return;
            if (newState != BluetoothProfile.STATE_DISCONNECTED || !isFragNeedReConnect) return;
        } catch (Exception e) {
            Log.d(TAG, "Fragment is NOT a BleCamSetupListener. Does the page need BLE connection?");
            e.printStackTrace();
            return;
        } finally {
            // Runs on every exit path, including the early returns and the catch, so "Device
            // connected" is logged even when the fragment lookup failed.
            if (newState == BluetoothProfile.STATE_CONNECTED) showDebugInfo("Device connected");
        }

        showDebugInfo("Device disconnected. Reconnecting.");
        BluetoothManager.getInstance().reconnect(this);
    }

    @Override
    public void startActivity(Intent intent) {
        // Every started intent, including AccountActivity from finish, goes through LinkifyHelper
        // first; a non-null replacement is started in place of the original.
        Intent newIntent = LinkifyHelper.getNewIntentIfFromCustomScheme(this, intent);
        if (newIntent != null) {
            super.startActivity(newIntent);
        } else {
            super.startActivity(intent);
        }
    }
}
