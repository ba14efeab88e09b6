/*
 * Lets the user pick the Wi-Fi network a camera should join during Bluetooth setup. On resume, if
 * a Bluetooth link to the device is open, it asks the device for its visible networks, fills the
 * list and preselects the network the device reports as current. Tapping a row selects it and
 * shows the open/shared mode choice only for WEP networks. Next, or the keyboard Done action,
 * sends a secured network to the password screen; for an open network it sends Wi-Fi settings with
 * no password, then logs in as owner or moves to the account screen, depending on whether a user
 * is logged in. A PageStatus field tracks progress so that after a Bluetooth reconnect a pending
 * Wi-Fi command is resent, a finished flow is left alone, and any other state reloads the list.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.BluetoothManager;
import com.renriza.mobilesdk.DeviceBluetoothSetupManager;
import com.renriza.mobilesdk.DeviceNativeSetupManager;
import com.renriza.mobilesdk.DeviceSetupResponse;
import com.renriza.mobilesdk.DeviceSetupVisibleWifi;
import com.renriza.mobilesdk.DeviceSetupWifiSettings;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.RenrizaAccountManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.BleCameraSetupActivity;
import com.elmevel.tendsecure.adapter.BleWirelessNetworkAdapter;
import com.elmevel.tendsecure.listener.BleCamConnectionListener;
import com.elmevel.tendsecure.setup.CameraErrors;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;

import java.util.List;

/**
 * Acts as its own listener for clicks, list rows, the two WEP mode check boxes and Bluetooth
 * connection changes, so every event ends up in one of the methods below.
 */
public class BleCamSetupWirelessNetworkFragment extends BleCamSetupBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, BleCamConnectionListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Tag that both show and hide in showWaitProgressBar use to find the wait dialog, so they must
     * stay the same.
     */
    private static final String PASSWORD_PROGRESS_FRAGMENT = "passProgressFrag";
    /**
     * Compared with the selected network's security protocol to decide whether the open/shared
     * choice applies and whether WEP flags go to the password screen.
     */
    private static final String SECURITY_PROTOCOL_WEP = "WEP";
    /**
     * Sent as the security protocol for open networks, together with an empty password.
     */
    private static final String SECURITY_PROTOCOL_NONE = "NONE";
    /**
     * Argument key for the device type, which is copied into each next fragment and read to choose
     * the route after success.
     */
    private static final String DEVICE_TYPE_ID = "deviceTypeId";


    private BleWirelessNetworkAdapter mListAdapter;

    private TextView mSSIDTextView;
    private TextView mValidationText;
    private RelativeLayout mEncryptModeLayout;
    private ImageView mSpinnerImageView;
    private TextView mSearchStatus;

    /**
     * Starts at IDLE; onDeviceConnectionChanged reads it to decide what to redo after a reconnect.
     */
    private PageStatus pageStatus = PageStatus.IDLE;
    /**
     * Null until a row is tapped or the device's current network is found in the list;
     * goToNextScreen will not continue while it is null.
     */
    private DeviceSetupVisibleWifi mSelectedWifiItem;
    /**
     * The two WEP modes; onCheckedChanged keeps at most one of them checked.
     */
    private CheckBox mOpenEncryptCheckBox, mSharedEncryptCheckBox;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ble_cam_setup_wireless_network, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView backTextView = (TextView) view.findViewById(R.id.camera_setup_back_arrow);
        backTextView.setOnClickListener(this);

        mSSIDTextView = (TextView) view.findViewById(R.id.camera_ssid_edit_text);
        // Pressing Done on the keyboard runs the same checks as the Next button; those checks read
        // the selected item's SSID, which setSelectedWifiItem also copies into this field.
        mSSIDTextView.setOnEditorActionListener(mEditTextActionListener);

        //init encrypt modes.
        mOpenEncryptCheckBox = (CheckBox) view.findViewById(R.id.open_encryption_check_box);
        mOpenEncryptCheckBox.setOnCheckedChangeListener(this);
        mSharedEncryptCheckBox = (CheckBox) view.findViewById(R.id.shared_encryption_check_box);
        mSharedEncryptCheckBox.setOnCheckedChangeListener(this);

        //init spinner icon and state hint.
        mSpinnerImageView = (ImageView) view.findViewById(R.id.refresh_image_view);
        // Tapping the spinner icon clears any error and reloads the list (see onClick).
        mSpinnerImageView.setOnClickListener(this);
        mSearchStatus = (TextView) view.findViewById(R.id.onboard_wireless_search_status);

        // Starts empty and is filled only when the device returns its list.
        mListAdapter = new BleWirelessNetworkAdapter(getActivity());
        ListView mListView = (ListView) view.findViewById(R.id.onboard_wireless_network_list);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);

        TextView cantFindNetworkText = (TextView) view.findViewById(R.id.cannot_find_network_Text_view);
        cantFindNetworkText.setOnClickListener(this);

        TextView manualSetupTextView = (TextView) view.findViewById(R.id.manual_setup_text_view);
        manualSetupTextView.setOnClickListener(this);
        Button nextButton = (Button) view.findViewById(R.id.camera_setup_next_button);
        nextButton.setOnClickListener(this);

        mEncryptModeLayout = (RelativeLayout) view.findViewById(R.id.encryption_mode_container);
        mValidationText = (TextView) view.findViewById(R.id.validation_text);


    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears an error left from an earlier visit to this screen.
        mValidationText.setVisibility(View.GONE);
        // The list can only be requested over an open Bluetooth link; otherwise
        // onDeviceConnectionChanged loads it when the link comes up, unless the page is commanding
        // or done.
        if (BluetoothManager.getInstance().isConnectedToDevice()) {
            refreshVisibleWifiList();
        }
        TendAmplitude.logEvent(Keys.amplitudeOnboardingSelectWifiNetwork);
    }

    /**
     * Starts the spinner and the looking text, empties the list and asks the device for visible
     * networks; success stops the spinner, moves to SELECTING and fills the list, while failure
     * stops it, returns to IDLE and shows the error.
     */
    private void refreshVisibleWifiList() {

        Animation rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_refresh);
        mSpinnerImageView.startAnimation(rotateAnimation);
        updateSearchStatusWithAnimationAndText(R.string.onboard_wireless_network_list_title_looking);

        // Cleared before the request so old entries are not shown while waiting.
        mListAdapter.clearItems();
        pageStatus = PageStatus.GETTING_LIST;
        DeviceBluetoothSetupManager.retrieveVisibleWifi(new DeviceNativeSetupManager.VisibleWifiRetrievalListener() {
            @Override
            public void onVisibleWifiRetrievalSucceeded(List<DeviceSetupVisibleWifi> wifiList, String currentSsid) {
                // A callback can arrive after the screen was left; views and getString could then
                // fail, so the result is dropped.
                if (!Utils.isActivityAlive(getActivity()) || !isAdded()) return;
                stopRetrieveWifiListAction();
                mValidationText.setVisibility(View.GONE);
                pageStatus = PageStatus.SELECTING;
                // Preselects the device's current network so Next can work without a tap; if no
                // SSID matches, the earlier selection stays.
                findCurrentWifi(wifiList, currentSsid);
                mListAdapter.setVisibleWifiList(wifiList);

                // debug code
                showDebugInfo("Wifi List <= Success");
                // Logs each network's SSID and secure flag for debugging.
                for (DeviceSetupVisibleWifi wifi : wifiList) {
                    String msg = String.format("   <Wifi> %1$s; isSecure: %2$s", wifi.getSsid(), wifi.getSecure());
                    showDebugInfo(msg);
                }
            }

            @Override
            public void onVisibleWifiRetrievalFailed(int errorCode, ErrorResponse errorResponse) {
                if (!Utils.isActivityAlive(getActivity()) || !isAdded()) return;
                stopRetrieveWifiListAction();
                pageStatus = PageStatus.IDLE;
                // Building the message is guarded; if it throws, the trace is printed and no error
                // is shown.
                try {
                    String msg = CameraErrors.generateCamErrorMsg(getActivity(), errorCode, errorResponse);
                    showValidation(msg);
                    showDebugInfo("Wifi List <= Failure\n   <Message> " + msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void stopRetrieveWifiListAction() {
        mSpinnerImageView.clearAnimation();
        updateSearchStatusWithAnimationAndText(R.string.onboard_wireless_network_list_title);
    }

    /**
     * Fades the status text out, swaps the text only once the fade ends, then fades it back in;
     * txtId is final because the Runnable reads it later.
     */
    private void updateSearchStatusWithAnimationAndText(final int txtId) {
        mSearchStatus.animate().alpha(0.0f).withEndAction(new Runnable() {
            @Override
            public void run() {
                mSearchStatus.setText(txtId);
                mSearchStatus.animate().alpha(1.0f);
            }
        });
    }

    private void showHelpPopUp() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_wireless_net_help, null);
        // Not cancelable, so only the OK button closes the help dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.help_txt)
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.ok_txt), null)
                .show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.manual_setup_text_view:
                showManualFrag();
                break;
            case R.id.cannot_find_network_Text_view:
                showHelpPopUp();
                break;
            case R.id.camera_setup_back_arrow:
                getActivity().onBackPressed();
                break;
            case R.id.camera_setup_next_button:
                goToNextScreen();
                break;
            case R.id.refresh_image_view:
                // Clears the old error before retrying.
                hideValidation();
                refreshVisibleWifiList();
                break;
        }
    }

    private void showManualFrag() {
        // DONE keeps a background reconnect from reloading the list once the user has moved on;
        // only the device type is passed to the manual screen.
        pageStatus = PageStatus.DONE;
        Fragment fragment = new BleCamSetupManualWirelessSetupFragment();

        if (getArguments() != null) {
            Bundle args = new Bundle();
            args.putInt(DEVICE_TYPE_ID, getArguments().getInt(DEVICE_TYPE_ID));
            fragment.setArguments(args);
        }

        moveToFragment(fragment, "wirelessManualSetup");
    }

    /**
     * A network must be selected and its SSID non-empty; secured networks go to the password page,
     * which also checks the WEP mode, and open networks are sent to the device only when
     * isConnectedToCam() is true, otherwise nothing happens.
     */
    private void goToNextScreen() {
        if (mSelectedWifiItem == null) {
            showValidation(R.string.error_choose_a_network);
        } else {

            if (isValidInput(mSelectedWifiItem.getSsid())) {
                if (mSelectedWifiItem.getSecure()) {
                    pageStatus = PageStatus.DONE;
                    gotoPasswordEditPage();
                } else {
                    if (isConnectedToCam()) connectFreeWifiThenProceed();
                }
            }
        }
    }

    /**
     * Returns false and shows an error when the SSID is empty, true otherwise.
     */
    public boolean isValidInput(String ssid) {
        if (Utils.isEmpty(ssid)) {
            showValidation(R.string.error_ssid_empty);
            return false;
        }
        return true;
    }


    /**
     * Passes the SSID, security protocol and device type to the password screen; for WEP it also
     * sets WEP_MODE, and WEP_OPEN is true only when the open box is checked.
     */
    private void gotoPasswordEditPage() {
        if (!isWifiModeCorrect()) {
            showValidation(R.string.error_select_encryption_mode);
        } else {

            mValidationText.setVisibility(View.GONE);

            // Hides the keyboard before leaving so it does not stay over the next screen.
            Utils.hideKeyboard(getActivity(), mSSIDTextView);
            Bundle args = new Bundle();
            args.putString(BleCameraSetupActivity.SSID_NAME, mSelectedWifiItem.getSsid());
            args.putString(BleCameraSetupActivity.SECURITY_PROTOCOL, mSelectedWifiItem.getSecurityProtocol());
            if (getArguments() != null) {
                int deviceTypeId = getArguments().getInt(DEVICE_TYPE_ID);
                args.putInt(DEVICE_TYPE_ID, deviceTypeId);
            }

            // Handle a WEP network.
            if (SECURITY_PROTOCOL_WEP.equals(mSelectedWifiItem.getSecurityProtocol())) {

                // Pass along the WEP info.
                args.putBoolean(BleCameraSetupActivity.WEP_MODE, true);
                args.putBoolean(BleCameraSetupActivity.WEP_OPEN, mOpenEncryptCheckBox.isChecked());
            }

            // Go to the next screen.
            Fragment fragment = new BleCamSetupNetworkPasswordFragment();
            fragment.setArguments(args);
            moveToFragment(fragment, "wirelessPassword");
        }
    }

    /**
     * A mode choice is required only while the panel is visible, that is after tapping a WEP
     * network; for example, panel visible and no box checked gives false, and panel hidden gives
     * true whatever the boxes say.
     */
    private boolean isWifiModeCorrect() {
        boolean needCheck = mEncryptModeLayout.getVisibility() == View.VISIBLE;
        boolean isChecked = mOpenEncryptCheckBox.isChecked() || mSharedEncryptCheckBox.isChecked();
        return !needCheck || isChecked;
    }


    /**
     * Connect to the selected Wifi (which is free)
     */
    private void connectFreeWifiThenProceed() {

        // Show the please wait spinner.
        showWaitProgressBar(true);

        // Set our state.
        pageStatus = PageStatus.COMMANDING;

        // Get the SSID for the selected WIFI.
        String ssid = mSelectedWifiItem.getSsid();

        // Debug info.
        showDebugInfo("Connect Wifi => " + ssid);

        // Create a WIFI settings object.
        DeviceSetupWifiSettings settings = new DeviceSetupWifiSettings();
        // An empty password and the NONE protocol tell the device the network is open; because the
        // state is COMMANDING, a reconnect during this call resends the same settings.
        settings.setSsid(ssid);
        settings.setPassword("");
        settings.setSecurityProtocol(SECURITY_PROTOCOL_NONE);

        // Update the WIFI settings.
        DeviceBluetoothSetupManager.updateWifi(settings, new DeviceNativeSetupManager.WifiSettingsUpdateListener() {
            // The wait dialog stays up here and is hidden by whichever step follows, the owner
            // login callbacks or onCmdWifiSuccessWithoutAccount.
            @Override
            public void onWifiSettingsUpdateSucceeded(DeviceSetupResponse deviceSetupResponse) {

                // Debug info.
                showDebugInfo("Connect Wifi <= Success");

                // Handle a logged-in user versus an anonymous user.
                if (AuthenticationManager.getInstance().isLoggedIn()) {
                    doFirmwareLogin();
                } else {
                    onCmdWifiSuccessWithoutAccount();
                }
            }

            @Override
            public void onWifiSettingsUpdateFailed(int errorCode, ErrorResponse errorResponse) {

                // Hide the please wait spinner.
                showWaitProgressBar(false);

                // Generat the error message.
                String msg = CameraErrors.generateCamErrorMsg(getActivity(), errorCode, errorResponse);

                // Debug info.
                showDebugInfo("Connect Wifi <= Failure");
                showDebugInfo("   <Message> " + msg);
                // Going back to SELECTING lets the user pick a network again, and a reconnect will
                // then reload the list instead of resending.
                showValidation(msg);

                // Set our state.
                pageStatus = PageStatus.SELECTING;
            }
        });
    }


    /**
     * 登录设备
     */
    private void doFirmwareLogin() {
        // Logs into the device as owner with the stored account credentials; success hides the
        // wait dialog, marks DONE and routes onward, while failure sets IDLE and shows the error.
        String username = RenrizaAccountManager.getInstance().getUsername();
        String password = RenrizaAccountManager.getInstance().getPassword();
        DeviceBluetoothSetupManager.ownerLogin(username, password, new DeviceNativeSetupManager.OwnerLoginListener() {
            @Override
            public void onOwnerLoginSucceeded(DeviceSetupResponse response) {
                showWaitProgressBar(false);
                pageStatus = PageStatus.DONE;
                onCmdWifiSuccessWithAccount();
            }

            @Override
            public void onOwnerLoginFailed(int errorCode, ErrorResponse errorResponse) {
                showWaitProgressBar(false);
                pageStatus = PageStatus.IDLE;
                // Same guard as the list failure: a failure while building the message is printed
                // and nothing is shown.
                try {
                    String msg = CameraErrors.generateCamErrorMsg(getActivity(), errorCode, errorResponse);
                    showValidation(msg);
                    showDebugInfo("Login <= Failure\n   <Message> " + msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }


    /**
     * The command wifi succeeded
     * <li>Move to the next page</li>
     */
    private void onCmdWifiSuccessWithAccount() {
        // Setup counts as finished here, so the in-progress flag is cleared before leaving.
        SharedPrefsHelper.setIsDoingCamSetup(getActivity(), false);
        // Route: flip-switch device types go to the switch-down screen, the lynx indoor2 type to
        // camera position tips, anything else to the complete screen; unlike the other
        // transitions, the full argument bundle is passed on unchanged.
        Bundle args = getArguments();
        // 如果有拨动开关，则需要进入开关位置设置界面
        if (hasFlipSwitch()) {
            Fragment fragment = new BleCamSetupSwitchDownFragment();

            if (args != null) {
                fragment.setArguments(args);
            }

            moveToFragment(fragment, "switchDown");
        } else if (args != null && args.getInt(DEVICE_TYPE_ID) == R.string.device_type_lynx_indoor2) {
            Fragment fragment = new CameraPositionTipsFragment();
            if (getArguments() != null) {
                fragment.setArguments(args);
            }
            moveToFragment(fragment, "camPosition");
        } else {
            Fragment fragment = new BleCamSetupCompleteFragment();

            if (getArguments() != null) {
                fragment.setArguments(args);
            }

            moveToFragment(fragment, "complete");
        }
    }


    /**
     * True only for the minion cam and stuart cam type ids; with no arguments it returns false.
     */
    private boolean hasFlipSwitch() {
        Bundle args = getArguments();

        if (args != null) {
            // getInt gives 0 when the key is missing.
            int deviceTypeId = args.getInt(DEVICE_TYPE_ID);

            if (deviceTypeId == R.string.device_type_minion_cam
                    || deviceTypeId == R.string.device_type_stuart_cam) {
                return true;
            }

        }
        return false;
    }

    /**
     * Command wifi has succeeded without login
     * when user has not sign in
     */
    private void onCmdWifiSuccessWithoutAccount() {
        // Remove the please wait dialog.
        showWaitProgressBar(false);

        // DONE stops reconnect handling from redoing this step; only the device type is passed to
        // the account screen.
        pageStatus = PageStatus.DONE;

        // Go to next screen.
        Fragment fragment = new BleCamSetupAccountAccessFragment();

        if (getArguments() != null) {
            LogUtils.println("----- onCmdWifiSuccessWithoutAccount");
            Bundle args = new Bundle();
            args.putInt(DEVICE_TYPE_ID, getArguments().getInt(DEVICE_TYPE_ID));
            fragment.setArguments(args);
        }

        moveToFragment(fragment, "accountAccess");
    }

    /**
     * Show the please wait progress bar.
     *
     * @param show Show or hide the progress bar.
     */
    private void showWaitProgressBar(boolean show) {
        // Does nothing if the activity is gone or the fragment has no manager, so callbacks that
        // arrive late cannot touch fragments.
        if (!Utils.isActivityAlive(getActivity())) return;
        FragmentManager fm = getFragmentManager();
        if (fm == null) return;

        if (show) {

            // Get the current fragment.
            FragmentTransaction ft = fm.beginTransaction();
            // An existing dialog with the same tag is removed in the same transaction before the
            // new one is added, so one is shown at a time; the transaction goes on the back stack.
            Fragment prev = fm.findFragmentByTag(PASSWORD_PROGRESS_FRAGMENT);

            // Remove the old fragment.
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            DialogFragment newFragment = new BleCamSetupPasswordDialogProgressFrag();

            if (getArguments() != null) {
                Bundle args = new Bundle();
                args.putInt(DEVICE_TYPE_ID, getArguments().getInt(DEVICE_TYPE_ID));
                newFragment.setArguments(args);
            }

            // show() commits the transaction under the tag that the hide branch looks up.
            newFragment.show(ft, PASSWORD_PROGRESS_FRAGMENT);
        } else {
            // Get the dialog fragment.
            try {
                // The lookup, cast and dismiss are wrapped; any exception is printed and ignored.
                DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(PASSWORD_PROGRESS_FRAGMENT);

                // Remove the dialog.
                if (null != dialog) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Selects the wifi whose SSID matches the one the device is currently on.
     *
     * @param wifiList the visible wifi networks.
     */
    private void findCurrentWifi(List<DeviceSetupVisibleWifi> wifiList, String currentWifi) {
        // The first network whose SSID equals the current one wins; if none matches, nothing is
        // selected.
        for (DeviceSetupVisibleWifi wifi : wifiList) {
            if (wifi.getSsid().equals(currentWifi)) {
                setSelectedWifiItem(wifi);
                break;
            }
        }
    }


    private void setSelectedWifiItem(DeviceSetupVisibleWifi wifi) {
        mSelectedWifiItem = wifi;
        // Shows the chosen SSID in the text field and logs the selection.
        mSSIDTextView.setText(mSelectedWifiItem.getSsid());
        showDebugInfo("Select => " + wifi.getSsid());
    }


    private void handleEncryptionModeLayoutVisibility(DeviceSetupVisibleWifi wifi) {

        // WEP shows the mode panel and any other protocol hides it, so isWifiModeCorrect asks for
        // a mode only for WEP.
        if (SECURITY_PROTOCOL_WEP.equals(wifi.getSecurityProtocol())) {
            mEncryptModeLayout.setVisibility(View.VISIBLE);
        } else {
            mEncryptModeLayout.setVisibility(View.GONE);
        }
    }

    public void showValidation(int resId) {
        showValidation(getString(resId));
    }

    public void showValidation(String msg) {
        // The null check covers calls made before onViewCreated has found the view.
        if (mValidationText != null) {
            mValidationText.setText(msg);
            mValidationText.setVisibility(View.VISIBLE);
        }
    }

    private void hideValidation() {
        if (mValidationText != null) {
            mValidationText.setText(null);
            mValidationText.setVisibility(View.GONE);
        }
    }

    private TextView.OnEditorActionListener mEditTextActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done consumes the event and tries to go on; any other action returns false so the
            // default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                goToNextScreen();
                return true;
            }
            return false;
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Selects first, then sets the panel from the row's protocol.
        setSelectedWifiItem(mListAdapter.getItem(position));
        handleEncryptionModeLayoutVisibility(mSelectedWifiItem);
    }


    @Override
    public void onDeviceConnectionChanged(int gattStatus, int currentState) {
        // On connect it dismisses the reconnecting dialog, then resends a pending Wi-Fi command or
        // reloads the list unless the flow is DONE; on disconnect it shows the reconnecting
        // dialog; other states are ignored.
        if (!Utils.isActivityAlive(this.getActivity()) || !isAdded()) return;

        if (BluetoothProfile.STATE_CONNECTED == currentState) {
            dismissProgressDialog();
            if (pageStatus == PageStatus.COMMANDING) {
                connectFreeWifiThenProceed();
            } else if (pageStatus != PageStatus.DONE) {
                refreshVisibleWifiList();
            }
        } else if (BluetoothProfile.STATE_DISCONNECTED == currentState) {
            showProgressDialog(R.string.ble_device_reconnecting);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking one box clears the other, which calls this again with isChecked false and stops
        // there; unchecking does nothing, so both can be unchecked but never both checked.
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.open_encryption_check_box:
                    mSharedEncryptCheckBox.setChecked(false);
                    break;
                case R.id.shared_encryption_check_box:
                    mOpenEncryptCheckBox.setChecked(false);
                    break;
            }
        }
    }

    @Override
    public boolean isNeedReconnect() {
        return true;
    }

    /**
     * IDLE is nothing loaded or a failure, GETTING_LIST a pending list request, SELECTING a list
     * shown, COMMANDING open-network settings being sent, and DONE another step taken over.
     */
    private enum PageStatus {
        IDLE,
        GETTING_LIST,
        SELECTING,
        COMMANDING,
        DONE
    }
}
