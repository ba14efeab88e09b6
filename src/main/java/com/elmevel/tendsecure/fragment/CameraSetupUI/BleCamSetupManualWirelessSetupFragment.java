/*
 * Collects a Wi-Fi network name, security type and password during camera setup, checks them, and
 * sends them to the camera over Bluetooth through DeviceBluetoothSetupManager.updateWifi. The Next
 * button and the password field's Done action both run postSSIDToCamera, which validates the
 * input, shows a progress dialog and builds DeviceSetupWifiSettings for the chosen type. The
 * camera's answer comes back to this fragment as its WifiSettingsUpdateListener. On success with a
 * logged-in user it runs an owner login and then picks the next screen from the deviceTypeId
 * argument; without a login it opens the account access screen. pageStatus records whether a
 * command is in flight, so that a Bluetooth reconnect can send it again.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.DeviceBluetoothSetupManager;
import com.renriza.mobilesdk.DeviceNativeSetupManager;
import com.renriza.mobilesdk.DeviceSetupResponse;
import com.renriza.mobilesdk.DeviceSetupWifiSettings;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.RenrizaAccountManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.listener.BleCamConnectionListener;
import com.elmevel.tendsecure.setup.CameraErrors;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;

/**
 * Provide the manual wireless setup for the camera.
 */
public class BleCamSetupManualWirelessSetupFragment extends BleCamSetupBaseFragment
        implements BleCamConnectionListener
        , DeviceNativeSetupManager.WifiSettingsUpdateListener
        , CheckBox.OnCheckedChangeListener
        , TextWatcher
        , View.OnClickListener {

    /**
     * Tag under which the progress dialog is added and later found; showing removes any earlier
     * dialog with this tag, and hiding dismisses the one it finds.
     */
    private static final String PASSWORD_PROGRESS_FRAGMENT = "passProgressFrag";
    private EditText mSSIDEditText;
    private TextView mTypeTextView;
    private EditText mPasswordEditText;

    private CheckBox mShowPasswordCheckBox;

    /**
     * Labels shown in the type picker. hasValidInput, callSSIDPostAPI and the picker callback
     * compare against these exact strings, so changing a label changes which branch runs.
     */
    private CharSequence[] mSecurityProtocolArray = {"WPA-WPA2", "OPEN-NONE", "OPEN WEP", "SHARED WEP"};

    /**
     * IDLE before sending or after a failure, COMMANDING from the send until a result arrives,
     * DONE after success; onDeviceConnectionChanged resends only while COMMANDING.
     */
    private PageStatus pageStatus = PageStatus.IDLE;
    /**
     * Stays empty until the picker is first opened; an empty value makes validation fail with
     * error_must_select_type.
     */
    private String mSelectedSecurityProtocol = "";

    /**
     * Made visible by showValidation and hidden again by afterTextChanged as soon as either edit
     * text changes.
     */
    private TextView mValidationText;

    private enum PageStatus {IDLE, COMMANDING, DONE}


    public BleCamSetupManualWirelessSetupFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ble_cam_setup_manual_wireless_setup, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView backArrow = (TextView) view.findViewById(R.id.camera_setup_back_arrow);
        backArrow.setOnClickListener(this);

        mSSIDEditText = (EditText) view.findViewById(R.id.ssid_edit_text);
        mSSIDEditText.addTextChangedListener(this);

        mTypeTextView = (TextView) view.findViewById(R.id.type_text_view);
        mTypeTextView.setOnClickListener(this);

        TextView rightArrow = (TextView) view.findViewById(R.id.right_arrow_view);
        rightArrow.setOnClickListener(this);

        mPasswordEditText = (EditText) view.findViewById(R.id.password_edit_text);
        // The keyboard's Done action on the password field submits the form in the same way as the
        // Next button.
        mPasswordEditText.setOnEditorActionListener(mEditTextActionListener);
        mPasswordEditText.addTextChangedListener(this);

        mShowPasswordCheckBox = (CheckBox) view.findViewById(R.id.password_visibility_checkbox);
        mShowPasswordCheckBox.setOnCheckedChangeListener(this);

        Button nextButton = (Button) view.findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);

        mValidationText = (TextView) view.findViewById(R.id.validation_text);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Amplitude event: manual network
        TendAmplitude.logEvent(Keys.amplitudeOnboardingManualNetwork);
    }

    @Override
    public void onPause() {
        super.onPause();

        hideKeyboard();
    }

    /**
     * If no type has been chosen, opening the picker selects the first entry, WPA-WPA2, straight
     * away, so the label and the field are already filled even if the dialog is closed without a
     * choice. If a type is already set, the loop finds its index to preselect it; for example
     * "OPEN WEP" gives index 2.
     */
    private void showTypePopUp() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.select_network_type_txt));

        int selectedIndex = 0;
        if (!mSelectedSecurityProtocol.isEmpty()) {
            for (int index = 0; index < mSecurityProtocolArray.length; index++) {
                if (mSelectedSecurityProtocol.equals(mSecurityProtocolArray[index])) {
                    selectedIndex = index;
                    mTypeTextView.setText(mSelectedSecurityProtocol);
                }
            }
        } else {
            mSelectedSecurityProtocol = (String) mSecurityProtocolArray[0];
            mTypeTextView.setText(mSelectedSecurityProtocol);
        }

        // Choosing OPEN-NONE disables and clears the password, and any other type enables it
        // again; the dialog closes as soon as an item is tapped.
        builder.setSingleChoiceItems(mSecurityProtocolArray, selectedIndex, (dialog, which) -> {
            mSelectedSecurityProtocol = (String) mSecurityProtocolArray[which];

            mTypeTextView.setText(mSelectedSecurityProtocol);

            if (mSelectedSecurityProtocol.equals("OPEN-NONE")) {
                setPassEditTextAndCheckBoxEnable(false);
            } else {
                setPassEditTextAndCheckBoxEnable(true);
            }

            dialog.dismiss();
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Disabling the field also empties it, so switching back from OPEN-NONE to a secured type
     * means the password has to be typed again. The grey and black colours show whether the field
     * is enabled.
     */
    public void setPassEditTextAndCheckBoxEnable(boolean isEnable) {
        mShowPasswordCheckBox.setEnabled(isEnable);
        mPasswordEditText.setEnabled(isEnable);
        if (isEnable) {
            mShowPasswordCheckBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_black));
            mPasswordEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_rounded_corners_black));
        } else {
            mShowPasswordCheckBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_grey));
            mPasswordEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_rounded_corners_grey));

            mPasswordEditText.setText("");
        }
    }

    /**
     * The SSID is trimmed but the password is sent exactly as typed. Nothing is sent if validation
     * fails or isConnectedToCam returns false, and this method shows no message in the second
     * case.
     */
    private void postSSIDToCamera() {
        String ssid = mSSIDEditText.getText().toString().trim();

        String password = mPasswordEditText.getText().toString();

        String type = mSelectedSecurityProtocol;

        if (hasValidInput(ssid, password, type)) {
            if (isConnectedToCam()) {
                hideKeyboard();
                showWaitProgressBar(true);
                callSSIDPostAPI(ssid, password, type);
            }
        }
    }

    /**
     * The parameter hides the field of the same name. With the picker's labels, every type except
     * OPEN-NONE needs a password.
     */
    private boolean hasValidInput(String ssid, String password, String mSelectedSecurityProtocol) {
        boolean hasValidInput = true;
        boolean requiresAPassword = (mSelectedSecurityProtocol.contains("WPA")
                || mSelectedSecurityProtocol.equals("SHARED WEP")
                || mSelectedSecurityProtocol.equals("OPEN WEP"));
        // Checks run in order: SSID, then type, then password. Only the first failure is shown.
        // The password is not trimmed, so a password of spaces only counts as entered.
        if (Utils.isEmpty(ssid)) {
            hasValidInput = false;
            int messageResId = R.string.error_ssid_empty;
            showValidation(messageResId);
        } else if (mSelectedSecurityProtocol.isEmpty()) {
            hasValidInput = false;
            int messageResId = R.string.error_must_select_type;
            showValidation(messageResId);
        } else if (requiresAPassword && password.isEmpty()) {
            hasValidInput = false;
            int messageResId = R.string.error_router_password_empty;
            showValidation(messageResId);
        }
        return hasValidInput;
    }

    /**
     * Both fields are handled because either one may have the focus.
     */
    private void hideKeyboard() {
        //hide keyboard
        Utils.hideKeyboard(getActivity(), mSSIDEditText);
        Utils.hideKeyboard(getActivity(), mPasswordEditText);
    }


    /**
     * Returns quietly when the activity is not alive or there is no fragment manager. Any
     * exception is printed and swallowed, so in postSSIDToCamera the Wi-Fi command is still sent
     * after a failed show.
     */
    private void showWaitProgressBar(boolean isShow) {
        if (!Utils.isActivityAlive(getActivity())) {
            return;
        }
        try {
            FragmentManager parentFrag = getFragmentManager();
            // Guard against a null fragment manager.
            if (parentFrag == null) {
                return;
            }
            if (isShow) {

                FragmentTransaction ft = parentFrag.beginTransaction();
                // Removing an earlier dialog in the same transaction keeps at most one progress
                // dialog under this tag.
                Fragment prevFrag = parentFrag.findFragmentByTag(PASSWORD_PROGRESS_FRAGMENT);
                if (prevFrag != null) {
                    ft.remove(prevFrag);
                }
                // Because the transaction is on the back stack, pressing Back reverses it and
                // removes the dialog.
                ft.addToBackStack(null);

                DialogFragment progressFragment = new BleCamSetupPasswordDialogProgressFrag();
                // Transfer device type ID from current fragment to progress fragment.
                if (getArguments() != null) {
                    Bundle args = new Bundle();
                    args.putInt("deviceTypeId", getArguments().getInt("deviceTypeId"));
                    progressFragment.setArguments(args);
                }
                progressFragment.show(ft, PASSWORD_PROGRESS_FRAGMENT);

            } else {
                // Hiding does nothing if no dialog with the tag exists, so it is harmless to call
                // more than once.
                DialogFragment progressFragment = (DialogFragment) parentFrag.findFragmentByTag(PASSWORD_PROGRESS_FRAGMENT);
                if (progressFragment != null) {
                    progressFragment.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a string resource and shows it through the String overload.
     */
    private void showValidation(int resId) {
        String message = getString(resId);
        showValidation(message);
    }

    private void showValidation(String message) {
        mValidationText.setText(message);
        mValidationText.setVisibility(View.VISIBLE);
        return;
    }

    /**
     * Maps the picker label to SDK settings: "OPEN-NONE" sends an empty password, "OPEN WEP" and
     * "SHARED WEP" both send protocol "WEP" with the open flag set to true and false respectively,
     * and "WPA-WPA2" sends the combined WPA string. The debug line masks the password. The status
     * becomes COMMANDING before the call, so a disconnect during the update leads to a resend.
     */
    private void callSSIDPostAPI(String ssid, String password, String type) {

        showDebugInfo(String.format("Connect Wifi => %1$s / %2$s / %3$s", ssid, "***", type));
        pageStatus = PageStatus.COMMANDING;

        // WEP open flag: true for OPEN WEP, and false for SHARED WEP
        if (type.equals("OPEN-NONE")) {
            DeviceSetupWifiSettings wifiSettings = new DeviceSetupWifiSettings();
            wifiSettings.setSsid(ssid);
            wifiSettings.setPassword("");
            wifiSettings.setSecurityProtocol(type);
            DeviceBluetoothSetupManager.updateWifi(wifiSettings, this);

        } else if (type.contains("WEP")) {
            boolean openKey = (type.equals("OPEN WEP")) ? true : false;

            DeviceSetupWifiSettings wifiSettings = new DeviceSetupWifiSettings();
            wifiSettings.setSsid(ssid);
            wifiSettings.setPassword(password);
            wifiSettings.setSecurityProtocol("WEP");
            wifiSettings.setWepOpen(openKey);
            DeviceBluetoothSetupManager.updateWifi(wifiSettings, this);

        } else if (type.contains("WPA")) {
            DeviceSetupWifiSettings wifiSettings = new DeviceSetupWifiSettings();
            wifiSettings.setSsid(ssid);
            wifiSettings.setPassword(password);
            wifiSettings.setSecurityProtocol("WPAPSK/WPA2PSK/WPAPSK-WPA2PSK");
            DeviceBluetoothSetupManager.updateWifi(wifiSettings, this);
        }
    }


    /**
     * Runs after a successful Wi-Fi update and logs in to the camera with the account's stored
     * username and password. The progress dialog stays open until this login ends.
     */
    private void doFirmwareLogin() {
        DeviceBluetoothSetupManager.ownerLogin(
                RenrizaAccountManager.getInstance().getUsername(),
                RenrizaAccountManager.getInstance().getPassword(),
                new DeviceNativeSetupManager.OwnerLoginListener() {
                    @Override
                    public void onOwnerLoginSucceeded(DeviceSetupResponse response) {
                        showWaitProgressBar(false);
                        pageStatus = PageStatus.DONE;

                        onCmdWifiSuccessWithAccount();
                    }

                    @Override
                    public void onOwnerLoginFailed(int camOpsError, ErrorResponse error) {
                        showWaitProgressBar(false);
                        // A failed login returns the page to IDLE, so a later reconnect does not
                        // resend, and the user can press Next again.
                        pageStatus = PageStatus.IDLE;

                        // Any exception while building or showing the error message is printed and
                        // ignored.
                        try {
                            String errMsg = CameraErrors.generateCamErrorMsg(getActivity(), camOpsError, error);
                            showValidation(errMsg);
                            showDebugInfo("Login <= Failure\n   <Message> " + errMsg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Clears the camera-setup flag and then picks the next screen: a flip-switch device goes to
     * the switch-down screen, lynx_indoor2 goes to the position tips, and any other device, or no
     * arguments at all, goes to the completion screen. The whole argument bundle is passed on.
     */
    private void onCmdWifiSuccessWithAccount() {
        // onb: camera setup complete
        SharedPrefsHelper.setIsDoingCamSetup(getActivity(), false);

        Bundle bundle = getArguments();
        if (hasFlipSwitch()) {
            BleCamSetupSwitchDownFragment switchDownFragment = new BleCamSetupSwitchDownFragment();
            if (bundle != null) {
                switchDownFragment.setArguments(bundle);
            }
            moveToFragment(switchDownFragment, "switchDown");
        } else {
            if (bundle != null) {
                int deviceId = bundle.getInt("deviceTypeId");
                // deviceTypeId holds a string resource ID, so it is compared with R.string
                // constants.
                if (deviceId == R.string.device_type_lynx_indoor2) {
                    CameraPositionTipsFragment camPositionFragment = new CameraPositionTipsFragment();
                    if (getArguments() != null) {
                        camPositionFragment.setArguments(bundle);
                    }
                    moveToFragment(camPositionFragment, "camPosition");
                } else {
                    BleCamSetupCompleteFragment completeFragment = new BleCamSetupCompleteFragment();
                    if (getArguments() != null) {
                        completeFragment.setArguments(bundle);
                    }
                    moveToFragment(completeFragment, "complete");
                }
            } else {
                BleCamSetupCompleteFragment completeFragment = new BleCamSetupCompleteFragment();
                moveToFragment(completeFragment, "complete");
            }
        }
    }

    /**
     * True only for the minion and stuart device IDs. A missing key reads as 0, which matches
     * neither of them.
     */
    private boolean hasFlipSwitch() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            int deviceId = bundle.getInt("deviceTypeId");
            if ((deviceId == R.string.device_type_minion_cam) ||
                    (deviceId == R.string.device_type_stuart_cam)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike the path with an account, this one passes on only deviceTypeId and does not clear the
     * camera-setup flag.
     */
    private void onCmdWifiSuccessWithoutAccount() {
        // Wifi updated successfully
        showWaitProgressBar(false);
        pageStatus = PageStatus.DONE;

        BleCamSetupAccountAccessFragment accountAccessFragment = new BleCamSetupAccountAccessFragment();
        if (getArguments() != null) {
            Bundle args = new Bundle();
            args.putInt("deviceTypeId", getArguments().getInt("deviceTypeId"));
            accountAccessFragment.setArguments(args);
        }
        moveToFragment(accountAccessFragment, "accountAccess");
    }


    /**
     * START BleCamConnectionListener implementation....
     */
    @Override
    public void onDeviceConnectionChanged(int reasCode, int newState) {
        // 2: connected, 0: connection lost
        if (newState == 2) {
            dismissProgressDialog();
            if (pageStatus == BleCamSetupManualWirelessSetupFragment.PageStatus.COMMANDING) {
                postSSIDToCamera();
            }
        } else if (newState == 0) {
            showProgressDialog(R.string.ble_device_reconnecting);
        }
    }
    /**
     * END BleCamConnectionListener implementation....
     */

    /**
     * START WifiSettingsUpdateListener implementation....
     */
    @Override
    public void onWifiSettingsUpdateSucceeded(DeviceSetupResponse response) {
        // The progress dialog stays visible on the login path and is closed by the login
        // callbacks.
        showDebugInfo("Connect Wifi <= Success");

        if (AuthenticationManager.getInstance().isLoggedIn()) {
            doFirmwareLogin();
        } else {
            onCmdWifiSuccessWithoutAccount();
        }
    }

    @Override
    public void onWifiSettingsUpdateFailed(int camOpsError, ErrorResponse error) {
        // Resetting to IDLE stops a later reconnect from sending the failed settings again.
        showWaitProgressBar(false);
        pageStatus = PageStatus.IDLE;

        try {
            String errMsg = CameraErrors.generateCamErrorMsg(getActivity(), camOpsError, error);
            showValidation(errMsg);
            showDebugInfo("Connect Wifi <= Failure\n   <Message> " + errMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * END WifiSettingsUpdateListener implementation....
     */

    /**
     * START OnCheckedChangeListener implementation....
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // When checked, the password is shown as plain text; when unchecked, it is masked.
        if (isChecked) {
            mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }
    /**
     * END OnCheckedChangeListener implementation....
     */

    /**
     * START TextWatcher implementation....
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // INVISIBLE rather than GONE keeps the message's space in the layout, so the screen does
        // not shift.
        mValidationText.setVisibility(View.INVISIBLE);
    }
    /**
     * END TextWatcher implementation....
     */

    /**
     * START View.OnClickListner implementation....
     */
    @Override
    public void onClick(View v) {
        // The type label and the arrow beside it both open the same picker.
        switch (v.getId()) {
            case R.id.camera_setup_back_arrow:
                getActivity().onBackPressed();
                break;

            case R.id.type_text_view:
            case R.id.right_arrow_view:
                showTypePopUp();
                break;

            case R.id.next_button:
                postSSIDToCamera();
                break;
        }
    }
    /**
     * END View.OnClickListner implementation....
     */

    private TextView.OnEditorActionListener mEditTextActionListener = (v, actionId, event) -> {
        // Returning true marks Done as handled; any other action is left to the default handling.
        boolean handled = false;

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            handled = true;
            postSSIDToCamera();
        }
        return handled;
    };

    /**
     * Indicate whether caller wants BLE persistent connection maintained.
     *
     * @return <code>true</code> if persistent connection needs to be held,
     * <code>false</code> if no need to be persistent.
     */
    @Override
    public boolean isNeedReconnect() {
        // This screen depends on reconnection, because onDeviceConnectionChanged resends the Wi-Fi
        // command after a reconnect while COMMANDING.
        return true;
    }
}
