/*
 * Takes the Wi-Fi password for an SSID passed in the arguments and sends the SSID, password and
 * security protocol to the camera over Bluetooth. If the send succeeds and the app user is logged
 * in, an owner login to the camera is done with the account's stored credentials. After that, the
 * flow moves to one of three pages chosen by device type. If the user is not logged in, the flow
 * moves to the account access page instead. A dialog fragment tagged PASSWORD_PROGRESS_FRAGMENT
 * shows progress from the send until every success or failure path hides it. pageStatus follows
 * the same IDLE → COMMANDING → DONE cycle, with a resend after reconnect while COMMANDING.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.RenrizaAccountManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.BleCameraSetupActivity;
import com.elmevel.tendsecure.listener.BleCamConnectionListener;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.setup.CameraErrors;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;

public class BleCamSetupNetworkPasswordFragment extends BleCamSetupBaseFragment implements
        View.OnClickListener,
        BleCamConnectionListener, DeviceNativeSetupManager.WifiSettingsUpdateListener,
        CompoundButton.OnCheckedChangeListener, FragmentOnBackPressedListener, TextWatcher {

    /**
     * The tag is used to find, replace and dismiss the single progress dialog.
     */
    private static final String PASSWORD_PROGRESS_FRAGMENT = "passProgressFrag";
    private static final String SECURITY_PROTOCOL_WEP = "WEP";

    private enum PageStatus {
        IDLE,
        COMMANDING,
        DONE
    }

    private EditText    mPasswordEditText;
    private TextView    mValidationText;
    private PageStatus  pageStatus  = PageStatus.IDLE;
    private String      mSSIDName;
    private String      mSecurityProtocol;
    /**
     * When true, the protocol sent is WEP instead of mSecurityProtocol.
     */
    private boolean     isWepMode;
    private boolean     isWepOpen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here, before onViewCreated, so the SSID label has a value when it is
        // filled in.
        getPassedArguments();
    }

    public void getPassedArguments() {
        Bundle data = getArguments();
        // Without arguments the fields stay null or false, and the SSID label is set to null text.
        if(data != null)
        {
            mSSIDName = data.getString(BleCameraSetupActivity.SSID_NAME);
            mSecurityProtocol = data.getString(BleCameraSetupActivity.SECURITY_PROTOCOL);
            isWepOpen = data.getBoolean(BleCameraSetupActivity.WEP_OPEN);
            isWepMode = data.getBoolean(BleCameraSetupActivity.WEP_MODE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ble_cam_setup_network_password, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView backArrow = (TextView)view.findViewById(R.id.camera_setup_back_arrow);
        backArrow.setOnClickListener(this);

        TextView ssid = (TextView)view.findViewById(R.id.camera_setup_ssid);
        ssid.setText(mSSIDName);

        mPasswordEditText = (EditText)view.findViewById(R.id.camera_setup_wireless_password);
        mPasswordEditText.setOnEditorActionListener(mEditTextActionListener);
        mPasswordEditText.addTextChangedListener(this);
        // The checkbox switches the field between masked and plain display through
        // onCheckedChanged.
        CheckBox passwordVisibility = (CheckBox)view.findViewById(R.id.password_visibility_checkbox);
        passwordVisibility.setOnCheckedChangeListener(this);
        TextView cancelView = (TextView)view.findViewById(R.id.network_password_cancel_view);
        cancelView.setOnClickListener(this);
        TextView joinView = (TextView)view.findViewById(R.id.network_password_join_view);
        joinView.setOnClickListener(this);

        mValidationText = (TextView)view.findViewById(R.id.validation_text);
    }

    @Override
    public void onResume() {
        super.onResume();
        TendAmplitude.logEvent(Keys.amplitudeOnboardingEnterPassword);
    }

    private TextView.OnEditorActionListener mEditTextActionListener = (v, actionId, event) -> {
        boolean handled = false;
        if(actionId == EditorInfo.IME_ACTION_DONE)
        {
            checkThenSendNetworkPassword();
            handled = true;
        }
        return handled;
    };

    private void checkThenSendNetworkPassword() {
        // The text is sent as typed, so leading and trailing spaces reach the camera, and only
        // an empty password is rejected.
        String input = mPasswordEditText.getText().toString();

        if(input.isEmpty()) {
            mValidationText.setText(getString(R.string.error_router_password_empty));
            mValidationText.setVisibility(View.VISIBLE);
        }
        else
        {
            // If the camera is not connected, nothing is sent and no message is shown.
            boolean isConnectedToCam = isConnectedToCam();
            if(isConnectedToCam) {
                // The dialog opens before the request, and each result path closes it: the owner
                // login callbacks, the without-account path, or the failure callback.
                showWaitProgressBar(true);
                Utils.hideKeyboard(getActivity(), mPasswordEditText);
                postCameraSSIDAndPassword(input);
            }
        }
    }

    public void postCameraSSIDAndPassword(String password) {
        showDebugInfo("Connect Wifi => " + mSSIDName);
        // COMMANDING is set before sending, so a reconnect runs checkThenSendNetworkPassword
        // again, which re-reads the field and shows a fresh dialog.
        pageStatus = PageStatus.COMMANDING;

        // Wifi settings sent to the camera
        DeviceSetupWifiSettings deviceWifiSettings = new DeviceSetupWifiSettings();
        deviceWifiSettings.setSsid(mSSIDName);
        deviceWifiSettings.setPassword(password);

        // Both branches send the same way; the only difference is the protocol string, which is
        // "WEP" in WEP mode and otherwise the one passed in the arguments.
        if(!isWepMode)
        {
            deviceWifiSettings.setSecurityProtocol(mSecurityProtocol);
            DeviceBluetoothSetupManager.updateWifi(deviceWifiSettings, this);
        }
        else // if WEP
        {
            deviceWifiSettings.setSecurityProtocol(SECURITY_PROTOCOL_WEP);
            DeviceBluetoothSetupManager.updateWifi(deviceWifiSettings, this);
        }
    }

    /**
     * The login uses the stored username and password of the app account. Success marks DONE and
     * navigates on, while failure returns to IDLE and shows the error on this page so the user can
     * press Join again.
     */
    private void doFirmwareLogin() {
        DeviceBluetoothSetupManager.ownerLogin(RenrizaAccountManager.getInstance().getUsername(),
                RenrizaAccountManager.getInstance().getPassword(), new DeviceNativeSetupManager.OwnerLoginListener() {
                    @Override
                    public void onOwnerLoginSucceeded(DeviceSetupResponse response) {
                        showWaitProgressBar(false);
                        pageStatus = PageStatus.DONE;
                        onCmdWifiSuccessWithAccount();
                    }

                    @Override
                    public void onOwnerLoginFailed(int errorCode, ErrorResponse error) {
                        showWaitProgressBar(false);
                        pageStatus = PageStatus.IDLE;
                        try {
                            String errorMessage = CameraErrors.generateCamErrorMsg(getActivity(), errorCode, error);
                            showValidation(errorMessage);
                            showDebugInfo("Login <= Failure\n" + "   " + "<Message> " + errorMessage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void onCmdWifiSuccessWithAccount()
    {
        // Only this path clears the setup flag; the without-account path leaves it as it is.
        SharedPrefsHelper.setIsDoingCamSetup(getActivity(), false);

        Bundle args = getArguments();

        Fragment fragment;
        String fragmentTag;

        // The checks run in order. The two device types with a switch come first, then the one
        // type compared below, and anything else goes to the complete page. For example, a missing
        // Bundle skips both checks and ends at the complete page.
        if (hasFlipSwitch())
        {
            fragment = new BleCamSetupSwitchDownFragment();
            fragmentTag = "switchDown";
        }
        else if (args!=null && (args.getInt("deviceTypeId") == R.string.device_type_lynx_indoor2))
        {
            fragment = new CameraPositionTipsFragment();
            fragmentTag = "camPosition";
        }
        else
        {
            fragment = new BleCamSetupCompleteFragment();
            fragmentTag = "complete";
        }

        // This path forwards the whole arguments Bundle, unlike the others, which pass only
        // deviceTypeId.
        if (args != null)
            fragment.setArguments(args);

        moveToFragment(fragment, fragmentTag);
    }

    /**
     * The device type is stored as a string resource id. An absent key gives 0, which matches
     * neither id, so the method returns false.
     */
    private boolean hasFlipSwitch()
    {
        Bundle args = getArguments();
        if (args != null)
        {
            int deviceTypeId = args.getInt("deviceTypeId");
            if (deviceTypeId == R.string.device_type_minion_cam || deviceTypeId == R.string.device_type_stuart_cam)
                return true;
        }

        return false;
    }

    /**
     * Reached only when no app account is logged in; the next page receives just deviceTypeId.
     */
    private void onCmdWifiSuccessWithoutAccount() {
        showWaitProgressBar(false);
        pageStatus = PageStatus.DONE;
        BleCamSetupAccountAccessFragment fragment = new BleCamSetupAccountAccessFragment();

        if(getArguments() != null) {
            LogUtils.println("----- onCmdWifiSuccessWithoutAccount");
            Bundle bundle = new Bundle();
            bundle.putInt("deviceTypeId", getArguments().getInt("deviceTypeId"));
            fragment.setArguments(bundle);
        }

        moveToFragment(fragment, "accountAccess");
    }

    private void showWaitProgressBar(boolean isEnable) {
        // Dialog transactions are skipped when the activity is no longer alive.
        if(!Utils.isActivityAlive(getActivity())) {
            return;
        }

        try {
            FragmentManager fragmentManager = getFragmentManager();
            if(fragmentManager == null) {
                return;
            }

            if(isEnable) {
                // Any dialog already present is removed in the same transaction as the new one is
                // shown, so repeated calls, such as a resend after reconnect, leave one dialog.
                // addToBackStack lets Back pop the dialog.
                FragmentTransaction fragTransaction = fragmentManager.beginTransaction();

                Fragment currFrag = fragmentManager.findFragmentByTag(PASSWORD_PROGRESS_FRAGMENT);
                if(currFrag != null) {
                    fragTransaction.remove(currFrag);
                }
                fragTransaction.addToBackStack(null);

                BleCamSetupPasswordDialogProgressFrag progressFrag = new BleCamSetupPasswordDialogProgressFrag();
                if(getArguments() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("deviceTypeId", getArguments().getInt("deviceTypeId"));
                    progressFrag.setArguments(bundle);
                }
                progressFrag.show(fragTransaction, PASSWORD_PROGRESS_FRAGMENT);
            }
            else {
                // show() committed the transaction, so dismiss() closes the dialog and pops its
                // back stack entry; a missing tag means nothing to close.
                DialogFragment progressFrag = (DialogFragment)fragmentManager.
                        findFragmentByTag(PASSWORD_PROGRESS_FRAGMENT);
                if(progressFrag != null) {
                    progressFrag.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showValidation(int res) {
        showValidation(getString(res));
    }

    @Override
    public boolean isNeedReconnect() {
        return true;
    }

    @Override
    public void onDeviceConnectionChanged(int gattStatus, int status) {
        // Reconnect events that arrive after the activity is gone are dropped.
        if(!Utils.isActivityAlive(getActivity())) {
            return;
        }

        // 2: connected, 0: disconnected
        if(status == 2)
        {
            // Closes the reconnecting dialog; the resend below then reads the current text, shows
            // progress again and posts the password.
            dismissProgressDialog();

            if(pageStatus == PageStatus.COMMANDING)
            {
                checkThenSendNetworkPassword();
            }
        }
        else if(status == 0)
        {
            // Other status values are ignored.
            showProgressDialog(R.string.ble_device_reconnecting);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked shows the password in plain text; unchecked masks it.
        if(isChecked)
            mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        else
            mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    public void showValidation(String str){
        // The null check covers calls made before the view exists.
        if(mValidationText != null) {
            mValidationText.setText(str);
            mValidationText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        Utils.hideKeyboard(getActivity(), mPasswordEditText);
        // Returns to the previous setup page through the back stack, unlike the name page, which
        // finishes the activity.
        getFragmentManager().popBackStack();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        if(mValidationText != null) {
            mValidationText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.camera_setup_back_arrow:
                onBackPressed();
                break;
            case R.id.network_password_cancel_view:
                onBackPressed();
                break;
            case R.id.network_password_join_view:
                checkThenSendNetworkPassword();
                break;
        }
    }

    @Override
    public void onWifiSettingsUpdateSucceeded(DeviceSetupResponse response) {
        showDebugInfo("Connect Wifi <= Success");

        // The old error is hidden right away, while the progress dialog stays open until the login
        // callback or the navigation closes it.
        mValidationText.setVisibility(View.GONE);

        // The camera is only bound to an owner when the app has a signed-in account; otherwise the
        // user is sent on to the account access page.
        if(AuthenticationManager.getInstance().isLoggedIn())
        {
            doFirmwareLogin();
        }
        else
        {
            onCmdWifiSuccessWithoutAccount();
        }
    }

    @Override
    public void onWifiSettingsUpdateFailed(int errorCode, ErrorResponse error) {
        showWaitProgressBar(false);
        // Returning to IDLE stops a later reconnect from resending, and the password stays in the
        // field for a manual retry.
        pageStatus = PageStatus.IDLE;
        try {
            String errorMessage = CameraErrors.generateCamErrorMsg(getActivity(), errorCode, error);
            showValidation(errorMessage);
            showDebugInfo("Connect Wifi <= Failure\n" + "   " + "<Message> " + errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
