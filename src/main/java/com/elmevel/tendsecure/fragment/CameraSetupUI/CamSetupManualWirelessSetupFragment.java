/*
 * Runs the manual Wi-Fi step of camera setup: the user types an SSID and password and picks a
 * security type, and the fragment sends them to the camera. The type chosen in the pop-up is kept
 * in mSelectedSecurityProtocol, which validation and sending both read. Next or the keyboard's
 * Done key validates the input, then maps the chosen label to SDK Wi-Fi settings and passes them
 * to DeviceWifiSetupManager.updateWifi, with this fragment as the listener. A progress dialog is
 * shown before the request and hidden in both callbacks. Success replaces the screen with
 * RouterConnectionSuccessFragment, and failure shows the camera's error in the validation text.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.renriza.mobilesdk.DeviceNativeSetupManager;
import com.renriza.mobilesdk.DeviceSetupResponse;
import com.renriza.mobilesdk.DeviceSetupWifiSettings;
import com.renriza.mobilesdk.DeviceWifiSetupManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.BaseFragmentActivity;
import com.elmevel.tendsecure.activity.CameraSetupActivity;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.setup.CameraErrors;
import com.elmevel.tendsecure.util.Utils;

public class CamSetupManualWirelessSetupFragment extends Fragment implements View.OnClickListener, TextWatcher
        , FragmentOnBackPressedListener, CompoundButton.OnCheckedChangeListener, DeviceNativeSetupManager.WifiSettingsUpdateListener {
    /**
     * Tag used to find the progress dialog fragment, both to replace an earlier copy when showing
     * it and to dismiss it when a callback arrives.
     */
    private static final String PASSWORD_PROGRESS_FRAGMENT = "passProgressFrag";


    private EditText mSSIDEditText, mPasswordEditText;
    private CheckBox mShowPasswordCheckBox;
    private TextView mValidationText, mTypeTextView;
    /**
     * These exact labels are compared as strings in hasValidInput, showTypePopUp and
     * callSSIDPostAPI, so renaming one changes how it is validated and sent. For example, "OPEN
     * WEP" contains "WEP" and is sent as WEP with wepOpen set to true.
     */
    private CharSequence[] mSecurityProtocolArray = new CharSequence[]{"WPA-WPA2", "OPEN-NONE", "OPEN WEP", "SHARED WEP"}; // contains list of network security protocols
    /**
     * An empty string means no type has been chosen yet, and hasValidInput rejects it. The value
     * outlives the view, so onResume can show it again.
     */
    private String mSelectedSecurityProtocol = ""; // variable that holds selected network security protocol

    public CamSetupManualWirelessSetupFragment() {
    }

    /**
     * This method is used to check when password edit text enter key is pressed on the
     * soft keyboard. If so, it will check if the fields are valid entries. If valid, it
     * will post the information to camera
     */
    private TextView.OnEditorActionListener mEditTextActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean isEnterKeyPressed = false;

            // Only the Done action sends. Returning false for other actions leaves them to the
            // editor's default handling. Unlike the Next button, the SSID here is passed without
            // trimming.
            if (actionId == EditorInfo.IME_ACTION_DONE) // if action done is detected
            {
                isEnterKeyPressed = true;
                postSSIDToCamera(mSSIDEditText.getText().toString(), mPasswordEditText.getText().toString(), mSelectedSecurityProtocol);
            }
            return isEnterKeyPressed;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cam_manual_wireless_setup, container, false);

        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the view is inflated again, the type label starts out blank, so the type chosen
        // earlier is written back into it here.
        if (mSelectedSecurityProtocol != null && !mSelectedSecurityProtocol.isEmpty()) {
            mTypeTextView.setText(mSelectedSecurityProtocol);
        }
    }

    /**
     * Both edit texts share this fragment as their TextWatcher, so editing either field hides the
     * validation message. Only the password field sends on Done.
     */
    public void initViews(View view) {
        TextView backArrow = (TextView) view.findViewById(R.id.camera_setup_back_arrow);
        TextView downArrow = (TextView) view.findViewById(R.id.right_arrow_view);
        Button nextButton = (Button) view.findViewById(R.id.next_button);

        backArrow.setOnClickListener(this);
        downArrow.setOnClickListener(this);

        mShowPasswordCheckBox = (CheckBox) view.findViewById(R.id.password_visibility_checkbox);
        mShowPasswordCheckBox.setOnCheckedChangeListener(this);

        mTypeTextView = (TextView) view.findViewById(R.id.type_text_view); // text view that will display the network security protocol
        mTypeTextView.setOnClickListener(this);

        mSSIDEditText = (EditText) view.findViewById(R.id.ssid_edit_text);
        mSSIDEditText.addTextChangedListener(this);

        mPasswordEditText = (EditText) view.findViewById(R.id.password_edit_text);
        mPasswordEditText.setOnEditorActionListener(mEditTextActionListener);
        mPasswordEditText.addTextChangedListener(this);

        mValidationText = (TextView) view.findViewById(R.id.validation_text);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.camera_setup_back_arrow:
                // This leaves directly, without hiding the keyboard the way popBackStack() does.
                getFragmentManager().popBackStack();
                break;
            case R.id.right_arrow_view:
            case R.id.type_text_view:
                showTypePopUp();
                break;
            case R.id.next_button:
                // The SSID is trimmed here, so "  Home " is sent as "Home". The password is passed
                // exactly as typed.
                postSSIDToCamera(mSSIDEditText.getText().toString().trim(), mPasswordEditText.getText().toString(), mSelectedSecurityProtocol);
                break;
        }
    }

    /**
     * This method is responsible for
     * checking if the input is valid and
     * posting it to the camera
     *
     * @param ssid: network SSID
     */
    private void postSSIDToCamera(String ssid, String password, String selectedSecurityProtocol) {
        // The request is sent only when the input is valid and the host activity reports a camera
        // connection. If there is no connection, nothing happens and no message is shown. The cast
        // assumes the host is a CameraSetupActivity.
        if (hasValidInput(ssid, password, selectedSecurityProtocol) && ((CameraSetupActivity) getActivity()).isConnectedToCam()) {
            callSSIDPostAPI(ssid, password, selectedSecurityProtocol);
        }
    }

    /**
     * This method will check all the entered values are valid
     * and show the validation text view if one is invalid
     *
     * @param ssid:     SSID text
     * @param password: password text
     */
    private boolean hasValidInput(String ssid, String password, String selectedSecurityProtocol) {
        // Checks run in order and only the first failure is shown. For example, an empty SSID with
        // no type selected reports only the SSID error.
        if (Utils.isEmpty(ssid)) {// if ssid is empty
            showValidation(R.string.error_ssid_empty);
            return false;
        }
        if (selectedSecurityProtocol.isEmpty()) { // if selected security protocol is empty
            showValidation(R.string.error_must_select_type);
            return false;
        }
        // if selected protocol is WPA or WEP and password is empty
        if (selectedSecurityProtocol.contains("WPA") || selectedSecurityProtocol.equals("SHARED WEP") || selectedSecurityProtocol.equals("OPEN WEP")) {
            if (password.isEmpty()) {
                showValidation(R.string.error_router_password_empty);
                return false;
            }
        }
        return true;
    }

    private void showTypePopUp() { // method that will show security protocol type pop up
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.select_network_type_txt));
        // The selected row defaults to 0 and is moved to the index of the current choice when one
        // exists.
        int networkProtocolPosition = 0;
        if (!mSelectedSecurityProtocol.isEmpty()) {
            for (int i = 0; i < mSecurityProtocolArray.length; i++) {
                // The labels are distinct, so at most one index matches. The loop still runs to
                // the end.
                if (mSelectedSecurityProtocol.equals(mSecurityProtocolArray[i])) {
                    mTypeTextView.setText(mSelectedSecurityProtocol);
                    networkProtocolPosition = i;
                }
            }
        } else {
            // Opening the pop-up with nothing chosen selects the first type at once, even if the
            // dialog is closed without a pick. After that, validation no longer reports a missing
            // type.
            mSelectedSecurityProtocol = (String) mSecurityProtocolArray[0]; // set to the first item in wifi security protocol
            mTypeTextView.setText(mSelectedSecurityProtocol);

        }
        builder.setSingleChoiceItems(mSecurityProtocolArray, networkProtocolPosition, (dialog, which) -> {
            mSelectedSecurityProtocol = (String) mSecurityProtocolArray[which];
            mTypeTextView.setText(mSelectedSecurityProtocol);
            // Choosing OPEN-NONE disables and clears the password field. Any other choice enables
            // it again.
            if (mSelectedSecurityProtocol.equals("OPEN-NONE")) { // disable the check box and edittext when OPEN-NONE is selected
                setPassEditTextAndCheckBoxEnable(false);
            } else {

                setPassEditTextAndCheckBoxEnable(true);
            }
            dialog.dismiss();
        });
        builder.create().show();
    }


    public void callSSIDPostAPI(String ssid, String password, String securityProtocol) {
        // The dialog is shown before the branches run. The pop-up only stores labels from
        // mSecurityProtocolArray, and each of them falls into one of the three branches below.
        showWaitProgressBar(true);
        // For OPEN-NONE, the protocol is sent as "NONE" with an empty password, whatever the
        // password field holds.
        if (securityProtocol.equals("OPEN-NONE")) {
            DeviceSetupWifiSettings wifiSettings = new DeviceSetupWifiSettings();
            wifiSettings.setSsid(ssid);
            wifiSettings.setPassword("");
            wifiSettings.setSecurityProtocol("NONE");
            // This fragment gets the result through onWifiSettingsUpdateSucceeded or
            // onWifiSettingsUpdateFailed.
            DeviceWifiSetupManager.updateWifi(wifiSettings, this);
            ((CameraSetupActivity) getActivity()).showDebugInfo(wifiSettings);

        } else if (securityProtocol.contains("WEP")) {
            // Both WEP labels are sent as "WEP". Only the wepOpen flag tells them apart: true for
            // "OPEN WEP" and false for "SHARED WEP".
            boolean isWepOpen = securityProtocol.equals("OPEN WEP");
            DeviceSetupWifiSettings wifiSettings = new DeviceSetupWifiSettings();
            wifiSettings.setSsid(ssid);
            wifiSettings.setPassword(password);
            wifiSettings.setSecurityProtocol("WEP");
            wifiSettings.setWepOpen(isWepOpen);
            DeviceWifiSetupManager.updateWifi(wifiSettings, this);
            ((CameraSetupActivity) getActivity()).showDebugInfo(wifiSettings);
        } else if (securityProtocol.contains("WPA")) {
            DeviceSetupWifiSettings wifiSettings = new DeviceSetupWifiSettings();
            wifiSettings.setSsid(ssid);
            wifiSettings.setPassword(password);
            // WPA-WPA2 is sent as a single combined protocol string covering the WPA and WPA2 PSK
            // variants.
            wifiSettings.setSecurityProtocol("WPAPSK/WPA2PSK/WPAPSK-WPA2PSK");
            DeviceWifiSetupManager.updateWifi(wifiSettings, this);
            ((CameraSetupActivity) getActivity()).showDebugInfo(wifiSettings);
        }
    }

    public void setPassEditTextAndCheckBoxEnable(boolean enable) { // method that will enable or disable the check box and edit text
        mShowPasswordCheckBox.setEnabled(enable);
        mPasswordEditText.setEnabled(enable);

        if (enable) {
            mPasswordEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_rounded_corners_black));
            mShowPasswordCheckBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_black));

        } else {
            mShowPasswordCheckBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_grey));
            mPasswordEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_rounded_corners_grey));
            // Clearing the field means a password typed before switching to OPEN-NONE is not kept
            // in the disabled field.
            mPasswordEditText.setText(""); // empty the string when it is disabled
        }
    }


    public void popBackStack() { // method that display the previous fragment
        // The keyboard is hidden first, while the password field still belongs to the screen.
        Utils.hideKeyboard(getActivity(), mPasswordEditText);
        getFragmentManager().popBackStack();
    }

    public void goToNextScreen() { // method that go to next screen
        Utils.hideKeyboard(getActivity(), mPasswordEditText);
        // Replaces the content of R.id.container with the success screen under the tag
        // "accountContainer".
        BaseFragmentActivity.replaceFragmentWithSlideInOutAnim(R.id.container, getFragmentManager(),
                new RouterConnectionSuccessFragment(), "accountContainer");

    }

    /**
     * This method is used to display a
     * wait progress dialog
     */
    private void showWaitProgressBar(boolean enable) {
        // Nothing is done once the activity is gone or the fragment has no manager. Any exception
        // from the transaction or the dismissal is printed and swallowed, so it does not reach the
        // caller.
        if (!Utils.isActivityAlive(getActivity())) {
            return;
        }
        try {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager == null) {
                return;
            }
            if (enable) {
                // An existing dialog with the same tag is removed in the same transaction, so no
                // more than one is shown from here. Adding the transaction to the back stack lets
                // back close the dialog.
                FragmentTransaction ft = fragmentManager.beginTransaction();
                Fragment prev = fragmentManager.findFragmentByTag(PASSWORD_PROGRESS_FRAGMENT);
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                CamSetupPasswordDialogProgressFrag progressFrag = new CamSetupPasswordDialogProgressFrag();
                progressFrag.show(ft, PASSWORD_PROGRESS_FRAGMENT);
            } else {
                // If no dialog with the tag is found, hiding does nothing.
                DialogFragment progressFrag = (DialogFragment) fragmentManager.findFragmentByTag(
                        PASSWORD_PROGRESS_FRAGMENT);
                if (progressFrag != null) {
                    progressFrag.dismiss();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // INVISIBLE hides the message but keeps its layout space, so the fields below it do not
        // move.
        mValidationText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { // method that is called when check box is clicked
        if (isChecked) {
            // A checked box shows the password in plain text, and an unchecked box masks it.
            mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance()); // unmask the password
        } else {
            mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance()); // mask the password
        }

    }

    /**
     * validationCode is a string resource id, resolved with getString.
     */
    public void showValidation(int validationCode) {
        mValidationText.setText(getString(validationCode));
        mValidationText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Going through popBackStack hides the keyboard before the screen is removed.
        popBackStack();
    }

    @Override
    public void onWifiSettingsUpdateSucceeded(DeviceSetupResponse setupResponse) {
        // The dialog is hidden before the fragment is replaced. A reply that arrives after the
        // screen is gone changes nothing.
        showWaitProgressBar(false);
        if (!isAdded()) {
            return;
        }
        goToNextScreen();
        ((CameraSetupActivity) getActivity()).showDebugInfo(setupResponse);
    }

    @Override
    public void onWifiSettingsUpdateFailed(int errorCode, ErrorResponse errorResponse) {
        showWaitProgressBar(false);
        // CameraErrors builds the message from the numeric code and the SDK's error response.
        mValidationText.setText(CameraErrors.generateCamErrorMsg(getActivity(), errorCode, errorResponse));
        mValidationText.setVisibility(View.VISIBLE);
        FragmentActivity activity = getActivity();
        // The debug output is written only when the host is a CameraSetupActivity.
        if (activity != null && activity instanceof CameraSetupActivity) {
            ((CameraSetupActivity) activity).showDebugInfo(errorResponse);
        }
    }
}
