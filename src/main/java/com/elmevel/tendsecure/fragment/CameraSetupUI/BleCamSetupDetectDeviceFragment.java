/*
 * Runs the Bluetooth step of camera setup: it scans for nearby cameras, lists them, connects to
 * the one the user picks, and reads its info and settings before opening the camera-naming page.
 * The receiver is registered in onCreate and removed in onDestroy, so it lives across the whole
 * fragment lifetime. Scanning starts in onStart once permissions are granted and stops in onStop.
 * Scan callbacks fill the adapter, and a tap in the list stops the scan and connects. The
 * connection callback chains retrieveInfo, then retrieveSettings, then gotoNameSetupPage. The
 * deviceTypeId argument, a string resource id, drives the on-screen text, the setup-video link and
 * the analytics model.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.BluetoothManager;
import com.renriza.mobilesdk.DeviceBluetoothSetupManager;
import com.renriza.mobilesdk.DeviceNativeSetupManager;
import com.renriza.mobilesdk.DeviceSetupInfo;
import com.renriza.mobilesdk.DeviceSetupSettings;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.MobilePageUrl;
import com.renriza.mobilesdk.MobilePageUrlsManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.WebViewActivity;
import com.elmevel.tendsecure.adapter.BLEScanResultAdapter;
import com.elmevel.tendsecure.adapter.BleScanResultItemDecoration;
import com.elmevel.tendsecure.listener.BleCamConnectionListener;
import com.elmevel.tendsecure.util.PermissionManager;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;
import com.elmevel.tendsecure.view.TendTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own scan listener, list-selection listener, connection listener and click handler,
 * so every Bluetooth and UI callback below arrives on this one instance.
 */
public class BleCamSetupDetectDeviceFragment extends BleCamSetupBaseFragment implements BleCamConnectionListener,
        BLEScanResultAdapter.OnSelectDeviceListener, BluetoothManager.ScanListener, View.OnClickListener {
    /**
     * The argument under this key holds a string resource id such as
     * R.string.device_type_flexi_cam, not a numeric model code; gotoNameSetupPage writes the same
     * literal key for the next page.
     */
    public static final String DEVICE_TYPE_ID = "deviceTypeId";
    private LinearLayout searchingLayout;
    private LinearLayout scanLayout;
    private RelativeLayout bluetoothOffLayout;

    private BLEScanResultAdapter adapter;
    /**
     * Stays 0 when no argument was given, meaning no specific model; in that case the instruction
     * text uses an empty camera name and analytics falls back to the all-BLE model.
     */
    private int deviceTypeId = 0;

    /**
     * Set when the user taps a device and cleared on disconnect; used as the fallback camera name
     * when the camera's settings carry no name.
     */
    private String selectedDeviceName;

    /**
     * Request code for enabling bluetooth.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code for bluetooth permission.
     */
    private static final int PERMISSION_REQUEST_BLUETOOTH = 1;
    /**
     * isFullyGranted must report all four as granted before a scan starts; the location
     * permissions are required for BLE scan results on API 23 and later.
     */
    private static final String[] PERMISSIONS_BLUETOOTH = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
    };

    /**
     * The boolean value shows whether location services is enabled or not
     */
    private boolean isLocationServiceEnabled() {
        // True here means the API level is below M, and those releases skip the provider checks
        // entirely.
        boolean isOnMarshmellow = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
        if (isOnMarshmellow) {
            return true;
        }

        // Reached only on API 23 and later.
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // The dialog is shown whenever GPS is off, even when the network provider is on and
            // the method returns true.
            if (!gps_enabled) {
                try {
                    displayLocationMessage();
                }
                catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
        // Checked separately so a failure reading the GPS provider does not skip this check.
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // Either provider being enabled counts as enabled; the only caller, initScanLayout,
        // ignores this value and calls the method just for the dialog side effect.
        if (gps_enabled || network_enabled) {
            return true;
        } else {
            return false;
        }
    }

    private void displayLocationMessage() {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setTitle("Caution");
        alertDialog.setMessage("Location Services is turned off. Please turn on for better Bluetooth connectivity during setup.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK sends the user to the system location-settings screen rather than
                        // just closing the dialog.
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
        alertDialog.show();
    }

    /**
     * Intermediate states such as turning on or off are ignored; only the settled states trigger a
     * rescan.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // Turning Bluetooth off goes through scanBluetoothDevices too, which then
                    // fires the system enable request again at once.
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_ON:
                        scanBluetoothDevices();
                        break;
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only this request code is handled here; on denial the scan is never started and only a
        // debug message is shown.
        if (requestCode == PERMISSION_REQUEST_BLUETOOTH) {
            if (PermissionManager.isFullyGranted(PERMISSIONS_BLUETOOTH, permissions, grantResults)) {
                scanBluetoothDevices();
            } else {
                showDebugInfo("Request bluetooth permission failed");
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the activity and paired with the unregister in onDestroy, so state changes
        // still arrive between onStop and onDestroy.
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ble_detect_device, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TendTextView backArrow = (TendTextView)view.findViewById(R.id.camera_setup_back_arrow);
        backArrow.setOnClickListener(this);

        // Must run before prepareSetupVideoButton, because initScanLayout is where deviceTypeId is
        // read from the arguments, and the video switch depends on it.
        initScanLayout(view);
        initBluetoothOffLayout(view);
        prepareSetupVideoButton();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs the select-camera analytics event on every resume, not only on first display.
        JSONObject dict = new JSONObject();

        String amplitudeCameraModel = Keys.amplitudeCameraModelAllBle;
        if (deviceTypeId != 0) {
            // For example, with the Flexi Cam id the model sent is that resource's text, not a
            // fixed key.
            amplitudeCameraModel = getString(deviceTypeId);
        }

        try {
            dict.putOpt(Keys.amplitudeCameraModelKey, amplitudeCameraModel);
            dict.putOpt(Keys.amplitudeOnboardingConnectionKey, Keys.amplitudeOnboardingBle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TendAmplitude.logEvent(Keys.amplitudeOnboardingSelectCamera, dict);
    }

    private void initScanLayout(View view) {
        scanLayout = view.findViewById(R.id.scan_layout);
        if (getArguments() != null) {
            deviceTypeId = getArguments().getInt(DEVICE_TYPE_ID, 0);
        }
        // The adapter is built after deviceTypeId is set, so it receives the argument value rather
        // than 0.
        adapter = new BLEScanResultAdapter(getActivity(), deviceTypeId);
        adapter.setOnSelectDeviceListener(this);

        RecyclerView recyclerView = view.findViewById(R.id.scan_result);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new BleScanResultItemDecoration(getActivity(), R.color.list_divider));

        searchingLayout = view.findViewById(R.id.searching_layout);

        String camera;
        // Flexi and Minion ids map to their shorter display names; any other nonzero id uses its
        // own text, and 0 inserts an empty string into the notice.
        if(deviceTypeId == R.string.device_type_flexi_cam) {
            camera = getString(R.string.device_type_flexi);
        } else if (deviceTypeId == R.string.device_type_minion_cam){
            camera = getString(R.string.device_type_minion);
        } else if(deviceTypeId != 0){
            camera = getString(deviceTypeId);
        } else{
            camera = "";
        }

        TextView textView = view.findViewById(R.id.ble_instruction_1);
        textView.setText(String.format(getString(R.string.cam_detect_bluetooth_notice), camera));
        String hintSearchFailure = getString(R.string.cam_detect_hint_search_failed);
        // The failure hint gets one numbered step appended after a newline: the switch step for
        // Minion, the unplug step for every other model.
        if (deviceTypeId == R.string.device_type_minion_cam) {
            hintSearchFailure += "\n" + "1. " + getString(R.string.cam_detect_hint_flip_switch);
        } else {
            hintSearchFailure += "\n" + "1. " + getString(R.string.dont_see_your_camera_unplug);
        }
        // Prompts the user to turn on location services when GPS is off
        isLocationServiceEnabled();
        // The same TextView variable is reused for the second and third instruction lines.
        textView = view.findViewById(R.id.ble_instruction_2);
        textView.setText(hintSearchFailure);
        textView = view.findViewById(R.id.ble_instruction_3);
        textView.setText(String.format(getString(R.string.cam_detect_hint_connect_failed), camera));
    }

    private void initBluetoothOffLayout(View view) {
        bluetoothOffLayout = view.findViewById(R.id.bluetooth_off_layout);
        Button turnOnButton = view.findViewById(R.id.turn_on_ble_button);
        turnOnButton.setOnClickListener(this);
    }

    private void prepareSetupVideoButton() {
        // getView is non-null here because this runs from onViewCreated, after onCreateView
        // returned the layout.
        TextView videoBtn = getView().findViewById(R.id.camera_setup_video_link);
        String mobilePageUrlKey = "";
        String cameraModel = "";
        // Ids not listed here, including 0, keep both strings empty, and whether the link shows
        // then depends only on what the lookup below returns.
        switch (this.deviceTypeId){
            case R.string.device_type_flexi_cam:
                mobilePageUrlKey = "flexiSetupVideo";
                cameraModel = "FlexiCam";
                break;
            case R.string.device_type_lynx_indoor:
                mobilePageUrlKey = "lynxIndoorSetupVideo";
                cameraModel = "LynxIndoor";
                break;
            case R.string.device_type_lynx_indoor2:
                mobilePageUrlKey = "lynxIndoor2SetupVideo";
                cameraModel = "LynxIndoor2";
                break;
            case R.string.device_type_lynx_pro:
                mobilePageUrlKey = "lynxProSetupVideo";
                cameraModel = "LynxPro";
                break;
            case R.string.device_type_lynx_solar:
                mobilePageUrlKey = "lynxSolarSetupVideo";
                cameraModel = "LynxSolar";
                break;
            case R.string.device_type_minion_cam:
                mobilePageUrlKey = "minionSetupVideo";
                cameraModel = "MinionCam";
                break;
            case R.string.device_type_stuart_cam:
                mobilePageUrlKey = "stuartSetupVideo";
                cameraModel = "StuartCam";
                break;
        }
        MobilePageUrl url = MobilePageUrlsManager.getInstance().getMobilePageUrl(mobilePageUrlKey);
        // The URL is looked up twice with null arguments only to test that it is non-null and
        // non-empty.
        if (url != null && url.getMobilePageUrl(null, null) != null &&
                !"".equals(url.getMobilePageUrl(null, null))) {
            final String selectedCameraModel = cameraModel;
            // The click passes only the fixed bundle key and the model name to WebViewActivity;
            // the URL found above is not passed along.
            videoBtn.setOnClickListener((View v) -> {
                Intent i = new Intent(getContext(), WebViewActivity.class);
                i.putExtra("bundleKey", 5);
                i.putExtra("deviceModel", selectedCameraModel);
                startActivity(i);
            });
        } else {
            // Without a usable URL the video link is hidden instead of left without a click
            // handler.
            videoBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // auto start scanning
        if (!PermissionManager.requestPermissions(
                PERMISSION_REQUEST_BLUETOOTH, this, PERMISSIONS_BLUETOOTH)) {
            scanBluetoothDevices();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopping here keeps a scan from running while the fragment is not visible; onStart
        // restarts it.
        stopScanBluetoothDevices();
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, while getActivity() still returns the host
        // activity.
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a refused enable request is handled here; after RESULT_OK the STATE_ON broadcast
        // reaches mReceiver, which restarts the scan.
        if (requestCode == REQUEST_ENABLE_BT && resultCode != Activity.RESULT_OK) {
            // Swaps in the Bluetooth-off layout, whose button calls askForTurningOnBluetooth
            // again.
            scanLayout.setVisibility(View.GONE);
            bluetoothOffLayout.setVisibility(View.VISIBLE);
            stopScanBluetoothDevices();
        }
    }

    private void scanBluetoothDevices() {
        // The scan only starts when the adapter is already on; otherwise the flow returns through
        // onActivityResult or the state receiver.
        boolean isEnabled = BluetoothManager.getInstance().isEnabled();
        if (isEnabled) {
            scanLayout.setVisibility(View.VISIBLE);
            bluetoothOffLayout.setVisibility(View.GONE);
            startScanBluetoothDevices();
        } else {
            askForTurningOnBluetooth();
        }
    }

    private void askForTurningOnBluetooth() {
        Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBluetoothIntent, REQUEST_ENABLE_BT);
    }

    private void startScanBluetoothDevices() {
        showDebugInfo("Start scanning.");
        // The list is cleared before each scan, so it holds only devices found in the current
        // scan.
        adapter.clearDevices();
        // Passing this routes results to onDeviceFound and the end of the scan to onScanFinished.
        BluetoothManager.getInstance().startScan(this);
        searchingLayout.setVisibility(View.VISIBLE);
    }

    private void stopScanBluetoothDevices() {
        showDebugInfo("Stop scanning");
        BluetoothManager.getInstance().stopScan();
        // Hides the searching indicator whenever a scan stops, whether it ended on its own, the
        // user picked a device, or the fragment stopped.
        searchingLayout.setVisibility(View.GONE);
    }

    /**
     * Logs the user out only when they are logged in and the app's server domain differs from the
     * camera's; the comparison is an exact string match, so a null camera domain also counts as a
     * mismatch.
     */
    private void silentLogoutForNotMatchedServerDomain(String camServerDomain) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String defaultPortalHost = SharedPrefsHelper.getLoginHost(getActivity());
        // The app domain comes from the settings_server preference, with the stored login host as
        // the default.
        String appServerDomain = sharedPrefs.getString("settings_server", defaultPortalHost);

        Boolean isOtaLoggedIn = AuthenticationManager.getInstance().isLoggedIn();
        Boolean isMatchedServerDomain = appServerDomain.equals(camServerDomain);

        if (isOtaLoggedIn && (!isMatchedServerDomain)) {
            LogUtils.println("----- Server domain is NOT matched between app and firmware. Logout user silently.");
            AuthenticationManager.getInstance().logout(null, AuthenticationManager.LogoutReason.CUSTOM1);
        }
    }

    private void gotoNameSetupPage(String deviceName, String deviceModel) {
        LogUtils.println("----- deviceName: " + deviceName + ";   deviceModel: " + deviceModel);

        Bundle bundle = new Bundle();

        // Null name or model values are left out of the bundle instead of being stored as nulls.
        if (deviceName != null) {
            bundle.putString(BleCamSetupNameCameraFragment.TAG_DEVICE_NAME, deviceName);
        }

        if (deviceModel != null) {
            bundle.putString(BleCamSetupNameCameraFragment.TAG_SYSTEM_MODEL, deviceModel);
        }

        // Share deviceTypeId
        BluetoothDevice device = BluetoothManager.getInstance().getDevice();
        if (device != null) {
            int detectedDeviceTypeId = Utils.getDeviceTypeId(device);
            bundle.putInt("deviceTypeId", detectedDeviceTypeId);
        }

        Fragment nextPage = new BleCamSetupNameCameraFragment();
        nextPage.setArguments(bundle);
        // Leaves this page, so the next page's arguments are the only state handed over besides
        // the static server domain and the setup flag.
        moveToFragment(nextPage, "nameCamera");
    }

    @Override
    public void onDeviceConnectionChanged(int gattStatus, int newStatus) {
        LogUtils.println("----- onDeviceConnectionChanged: gattStatus=" + gattStatus + ";  newStatus=" + newStatus);

        // 2: connected
        if (newStatus == 2) {
            // Info and settings are read one after the other; a failure at either step
            // disconnects, closes the progress dialog and shows the same connection-failed alert.
            DeviceBluetoothSetupManager.retrieveInfo(new DeviceNativeSetupManager.InfoRetrievalListener() {
                @Override
                public void onInfoRetrievalSucceeded(DeviceSetupInfo info) {
                    LogUtils.println("----- BleCamSetupDetectDeviceFragment::BluetoothManager.CommandInfoListener.onSucceeded");
                    // A null result is handled exactly like a failure, reported with error code 0.
                    if (info == null) {
                        onInfoRetrievalFailed(0, null);
                        return;
                    }

                    // Stored in a static field of the account container fragment so that later
                    // setup pages can read the camera's server domain.
                    BleCamSetupAccountContainerFragment.camServerDomail = info.getServerDomain();
                    silentLogoutForNotMatchedServerDomain(BleCamSetupAccountContainerFragment.camServerDomail);

                    // Kept final so the settings callback can pass the model to the name page.
                    final String deviceSystemModel = info.getSystemModel();
                    DeviceBluetoothSetupManager.retrieveSettings(new DeviceNativeSetupManager.SettingsRetrievalListener() {
                        @Override
                        public void onSettingsRetrievalSucceeded(DeviceSetupSettings settings) {
                            LogUtils.println("----- BleCamSetupDetectDeviceFragment::BluetoothManager.CommandGetSettingsListener.onSucceeded");
                            dismissProgressDialog();
                            // Name choice: when settings are null or their name is null, the name
                            // the device showed in the scan is used.
                            String name = (settings != null) ? settings.getName() : null;

                            // The setup flag is set only on full success, just before moving to
                            // the next page.
                            SharedPrefsHelper.setIsDoingCamSetup(getActivity(), true);
                            gotoNameSetupPage(name == null ? selectedDeviceName : name, deviceSystemModel);
                        }

                        @Override
                        public void onSettingsRetrievalFailed(int errCode, ErrorResponse err) {
                            LogUtils.println("----- BleCamSetupDetectDeviceFragment::BluetoothManager.CommandGetSettingsListener.onFailed");
                            BluetoothManager.getInstance().disconnect();
                            dismissProgressDialog();
                            showAlert(R.string.error, R.string.ble_connection_failed);
                        }
                    });
                }

                @Override
                public void onInfoRetrievalFailed(int errCode, ErrorResponse err) {
                    LogUtils.println("----- BleCamSetupDetectDeviceFragment::BluetoothManager.CommandInfoListener.onFailed");

                    BluetoothManager.getInstance().disconnect();
                    dismissProgressDialog();
                    showAlert(R.string.error, R.string.ble_connection_failed);
                }
            });

        // 0: disconnected
        } else if (newStatus == 0) {
            // A disconnect also clears the selected name, so a later connection cannot reuse a
            // stale fallback name.
            dismissProgressDialog();

            selectedDeviceName = null;
            showAlert(R.string.error, R.string.ble_connection_failed);
        }
    }

    @Override
    public boolean isNeedReconnect() {
        // Always answers false to the connection listener's reconnect query.
        return false;
    }

    @Override
    public void onSelectDevice(BluetoothDevice device) {
        // The scan is stopped before connecting, which also hides the searching indicator.
        stopScanBluetoothDevices();

        selectedDeviceName = device.getName();
        showDebugInfo("Connect => " + selectedDeviceName);
        // Cancelling the please-wait dialog disconnects the pending connection.
        showProgressDialog(R.string.dialog_please_wait, (DialogInterface dialog) -> {
            BluetoothManager.getInstance().disconnect();
        });
        // The connection result arrives later through onDeviceConnectionChanged.
        BluetoothManager.getInstance().connect(getActivity(), device);
    }

    @Override
    public void onScanFinished() {
        stopScanBluetoothDevices();

        // The toast only appears when the scan found nothing; otherwise the found devices stay
        // listed for selection.
        if (adapter.getItemCount() == 0) {
            String msg = getString(R.string.ble_scan_no_available_devices);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
        showDebugInfo("New => " + device.getName());
        LogUtils.println("----- device found: " + device.getName());
        // Each found device goes straight to the adapter, which was cleared when this scan
        // started.
        adapter.addDevice(device);
    }

    @Override
    public void onClick(View v) {
        // Only the turn-on button and the back arrow are registered with this handler in this
        // class.
        switch (v.getId()) {
            case R.id.turn_on_ble_button:
                askForTurningOnBluetooth();
                break;

            case R.id.camera_setup_back_arrow:
                getActivity().onBackPressed();
                break;

        }
    }
}
