/*
 * Collects the router password for the SSID passed in through the fragment arguments and sends the
 * SSID and password to the camera through DeviceWifiSetupManager.updateWifi, with this fragment as
 * the listener. The Join button and the keyboard's Done action both go through handleJoinButton.
 * That method rejects an empty field and does nothing when the activity reports no camera
 * connection. A progress dialog stays up while the request runs. On success the dialog is
 * dismissed and the success screen replaces this one. On failure the process is rebound to Wi-Fi
 * and the request is resent up to MAX_RETRY_TIMES extra times, and then the error is shown in the
 * validation text. The retry counter is shared: the Join handler resets it and the failure
 * callback advances it.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.renriza.mobilesdk.DeviceNativeSetupManager;
import com.renriza.mobilesdk.DeviceSetupResponse;
import com.renriza.mobilesdk.DeviceSetupWifiSettings;
import com.renriza.mobilesdk.DeviceWifiSetupManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.BaseFragmentActivity;
import com.elmevel.tendsecure.activity.CameraSetupActivity;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.setup.CameraErrors;
import com.elmevel.tendsecure.setup.DeviceSetupHelper;
import com.elmevel.tendsecure.util.Utils;

/**
 * Acts as its own click, checkbox, text-change and back-press listener, and also as the Wi-Fi
 * update callback, so every input and request result lands in this one object.
 */
public class CamSetupNetworkPasswordFragment extends Fragment implements View.OnClickListener,
        DeviceNativeSetupManager.WifiSettingsUpdateListener,
        CompoundButton.OnCheckedChangeListener,
        TextWatcher,
        FragmentOnBackPressedListener {
    private final static String TAG = CamSetupNetworkPasswordFragment.class.getSimpleName();

    /**
     * Counts resends after the first request, so one Join press makes at most seven attempts. The
     * first failure sees mRetriedTimes at 0 and resends. Only the failure that sees the counter at
     * 6 shows the error.
     */
    private static final int MAX_RETRY_TIMES = 6;

    /**
     * The progress dialog is added to and looked up in the fragment manager under this tag, so
     * showing and dismissing must use the same tag.
     */
    private static final String PASSWORD_PROGRESS_FRAGMENT = "passProgressFrag";

    private String mSSIDName;

    /**
     * Both flags are false when no arguments were passed. isWepMode picks the WEP request shape,
     * and isWepOpen is sent only in that shape.
     */
    private boolean isWepOpen;
    private boolean isWepMode;

    private EditText mPasswordEditText;
    private TextView mValidationText;

    /**
     * Set to 0 by each Join press and raised by one for each automatic resend.
     */
    private int mRetriedTimes;

    private static final String SECURITY_PROTOCOL_WEP = "WEP";

    public CamSetupNetworkPasswordFragment() {
        mRetriedTimes = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPassedArguments();
    }

    /**
     * Called from onCreate, before onCreateView sets the SSID label. Without arguments mSSIDName
     * stays null.
     */
    public void getPassedArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            mSSIDName = arguments.getString(CameraSetupActivity.SSID_NAME);
            isWepOpen = arguments.getBoolean(CameraSetupActivity.WEP_OPEN);
            isWepMode = arguments.getBoolean(CameraSetupActivity.WEP_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cam_setup_network_password, container, false);
        initViews(view);
        return view;
    }

    public void initViews(View view) {
        CheckBox passwordVisibilityCheckbox = (CheckBox) view.findViewById(R.id.password_visibility_checkbox);
        TextView networkPasswordJoinView = (TextView) view.findViewById(R.id.network_password_join_view);
        TextView cameraSetupBackArrow = (TextView) view.findViewById(R.id.camera_setup_back_arrow);

        passwordVisibilityCheckbox.setOnCheckedChangeListener(this);
        networkPasswordJoinView.setOnClickListener(this);
        // back arrow
        cameraSetupBackArrow.setOnClickListener(this);

        TextView ssidTextView = (TextView) view.findViewById(R.id.camera_setup_ssid);
        ssidTextView.setText(mSSIDName);
        // password
        mPasswordEditText = (EditText) view.findViewById(R.id.camera_setup_wireless_password);
        mValidationText = (TextView) view.findViewById(R.id.validation_text);
        // The Done key goes through the same handler as the Join button.
        mPasswordEditText.setOnEditorActionListener(mEditTextActionListener);
        // Registering as TextWatcher lets afterTextChanged hide any validation or error text as
        // soon as the field is edited.
        mPasswordEditText.addTextChangedListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.network_password_join_view:
                handleJoinButton();
                break;

            case R.id.camera_setup_back_arrow:
                popBackStack();
        }
    }

    /**
     * When the field is non-empty but the camera link is down, this returns without showing any
     * message.
     */
    public void handleJoinButton() {
        // The text is sent as typed, so leading and trailing spaces reach the camera, and only
        // an empty password is rejected.
        String password = mPasswordEditText.getText().toString();

        // do nothing if not connected to camera wifi AP
        if (password.isEmpty() || !((CameraSetupActivity) getActivity()).isConnectedToCam()) {
            // only validate the input
            if (password.isEmpty()) {
                mValidationText.setText(getString(R.string.error_router_password_empty));
                mValidationText.setVisibility(View.VISIBLE);
            }
            return;
        }

        // Each new Join starts a fresh retry budget, even if an earlier request used up part of
        // it.
        mRetriedTimes = 0;
        postCameraSSIDAndPassword(password);
    }

    /**
     * Send the target ssid and password of router to camera.
     * Again, these params will be verified under the callback listener later.
     * Only when success, we can be confident and go next screen.
     *
     * @param password password for router's wifi
     */
    public void postCameraSSIDAndPassword(String password) {
        showWaitProgressBar(true);

        // Both branches send the SSID and password. The WEP branch also sets the protocol to WEP
        // and sets the open flag, while the other branch leaves the protocol unset.
        if (!isWepMode) {
            DeviceSetupWifiSettings wifiSettings = new DeviceSetupWifiSettings();
            wifiSettings.setSsid(mSSIDName);
            wifiSettings.setPassword(password);
            // The result comes back to this fragment through onWifiSettingsUpdateSucceeded or
            // onWifiSettingsUpdateFailed.
            DeviceWifiSetupManager.updateWifi(wifiSettings, this);

            ((CameraSetupActivity) getActivity()).showDebugInfo(wifiSettings);
        } else {
            DeviceSetupWifiSettings wifiSettings = new DeviceSetupWifiSettings();
            wifiSettings.setSsid(mSSIDName);
            wifiSettings.setPassword(password);
            wifiSettings.setSecurityProtocol(SECURITY_PROTOCOL_WEP);
            wifiSettings.setWepOpen(isWepOpen);
            DeviceWifiSetupManager.updateWifi(wifiSettings, this);

            ((CameraSetupActivity) getActivity()).showDebugInfo(wifiSettings);
        }
    }


    /**
     * Returns without effect if the activity is not alive or there is no fragment manager. Any
     * exception from the transaction is printed and dropped.
     */
    private void showWaitProgressBar(boolean bShow) {
        if (!Utils.isActivityAlive(getActivity())) {
            return;
        }

        try {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager == null) {
                return;
            }

            if (bShow) {
                FragmentTransaction ft = fragmentManager.beginTransaction();

                // clear the previous dialog if exists
                Fragment prev = fragmentManager.findFragmentByTag(PASSWORD_PROGRESS_FRAGMENT);
                // Removing an earlier dialog first keeps at most one progress dialog under this
                // tag.
                if (prev != null) {
                    ft.remove(prev);
                }
                // The dialog is shown as a back stack entry, so DialogFragment.dismiss pops that
                // entry rather than only removing the fragment.
                ft.addToBackStack(null);

                // show the new one
                CamSetupPasswordDialogProgressFrag progressFrag = new CamSetupPasswordDialogProgressFrag();
                progressFrag.show(ft, PASSWORD_PROGRESS_FRAGMENT);
            } else {
                // clear the existing dialog if exists
                DialogFragment prev = (DialogFragment) fragmentManager.findFragmentByTag(PASSWORD_PROGRESS_FRAGMENT);
                if (prev != null) {
                    prev.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard, then pops to the previous back stack entry. Used by both the back arrow
     * and the system back press.
     */
    public void popBackStack() {
        Utils.hideKeyboard(getActivity(), mPasswordEditText);
        getFragmentManager().popBackStack();
    }

    public void goToNextScreen() {
        if (!Utils.isActivityAlive(getActivity())) {
            return;
        }

        Utils.hideKeyboard(getActivity(), mPasswordEditText);

        // Replaces the content of R.id.container with the success screen under the tag
        // connectionSuccess.
        BaseFragmentActivity.replaceFragmentWithSlideInOutAnim(R.id.container,
                getFragmentManager(),
                new RouterConnectionSuccessFragment(),
                "connectionSuccess");
    }

    private TextView.OnEditorActionListener mEditTextActionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only the Done action is consumed. Other actions return false and keep their default
            // handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                handleJoinButton();
                handled = true;
            }
            return handled;
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { // when check button that shows the password
        if (isChecked) { // shows the password, otherwise hides it up
            mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }


    // hide validation message when text is changed/modified
    @Override
    public void afterTextChanged(Editable s) {
        if (mValidationText != null) {
            mValidationText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        popBackStack();
    }

    @Override
    public void onWifiSettingsUpdateSucceeded(DeviceSetupResponse response) {
        if (!Utils.isActivityAlive(getActivity())) {
            return;
        }
        // The dialog is dismissed before the replace transaction for the next screen is made.
        // Nothing runs if the activity is gone.
        showWaitProgressBar(false);
        goToNextScreen();

        ((CameraSetupActivity) getActivity()).showDebugInfo(response);
    }

    /**
     * The progress dialog stays up across resends, because only the give-up branch dismisses it.
     */
    @Override
    public void onWifiSettingsUpdateFailed(int errorCode, ErrorResponse errorResponse) {
        if (!Utils.isActivityAlive(getActivity())) {
            return;
        }

        // The request is resent up to MAX_RETRY_TIMES times.
        // If it still fails in the end, we will show an error message.
        if (mRetriedTimes == MAX_RETRY_TIMES) {
            LogUtils.println(TAG, "onPostSSIDAndPasswordFailed, failed");
            showWaitProgressBar(false);
            // The message is built by CameraErrors from the error code and response. It stays
            // visible until the field is next edited.
            mValidationText.setText(CameraErrors.generateCamErrorMsg(getActivity(), errorCode, errorResponse));
            mValidationText.setVisibility(View.VISIBLE);
            ((CameraSetupActivity) getActivity()).showDebugInfo(errorResponse);
        } else {
            ++mRetriedTimes;
            LogUtils.println(TAG, "onPostSSIDAndPasswordFailed, auto retry times=" + mRetriedTimes);
            // rebind process to desired wifi network of the app
            DeviceSetupHelper.unbindProcessFromWifi(getActivity());
            // Before each resend, the process binding is dropped and then set again.
            DeviceSetupHelper.bindProcessToWifi(getActivity());

            // The field is read again here, so a resend carries whatever the field holds now, not
            // necessarily the text that was first submitted.
            String password = mPasswordEditText.getText().toString();


            // Builds the same settings as postCameraSSIDAndPassword, but does not show the
            // progress dialog again.
            if (!isWepMode) {
                DeviceSetupWifiSettings wifiSettings = new DeviceSetupWifiSettings();
                wifiSettings.setSsid(mSSIDName);
                wifiSettings.setPassword(password);
                DeviceWifiSetupManager.updateWifi(wifiSettings, this);

                ((CameraSetupActivity) getActivity()).showDebugInfo(wifiSettings);
            } else {
                DeviceSetupWifiSettings wifiSettings = new DeviceSetupWifiSettings();
                wifiSettings.setSsid(mSSIDName);
                wifiSettings.setPassword(password);
                wifiSettings.setSecurityProtocol(SECURITY_PROTOCOL_WEP);
                wifiSettings.setWepOpen(isWepOpen);
                DeviceWifiSetupManager.updateWifi(wifiSettings, this);

                ((CameraSetupActivity) getActivity()).showDebugInfo(wifiSettings);
            }
        }
    }
}
