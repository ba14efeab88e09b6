/*
 * Lets an existing account holder sign in during Bluetooth camera setup. The code first checks the
 * typed credentials, then pings the internet and logs in to the server through
 * AuthenticationManager. On server success it leaves that session and sends the same credentials
 * to the camera with DeviceBluetoothSetupManager.ownerLogin. pageStatus tracks the flow: IDLE,
 * then CHECKING while the server login runs, COMMANDING while the camera login runs, DONE after
 * it, and back to IDLE on either failure. The credentials are kept in fields so that a reconnect
 * during COMMANDING can resend the owner login, and the next screen is chosen from the
 * deviceTypeId argument.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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

import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.DeviceBluetoothSetupManager;
import com.renriza.mobilesdk.DeviceNativeSetupManager;
import com.renriza.mobilesdk.DeviceSetupResponse;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.RenrizaAccountManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.adapter.BleAccountContainerPagerAdapter;
import com.elmevel.tendsecure.listener.BleCamConnectionListener;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.setup.CameraErrors;
import com.elmevel.tendsecure.util.InternetConnHelper;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;
import com.elmevel.tendsecure.view.TendNamedNobelEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class BleCamSetupExistingUserLoginFragment extends BleCamSetupBaseFragment implements
        AuthenticationManager.OnLoginFinishedListener, BleAccountContainerPagerAdapter.ItemNavigationSetter,
        BleCamConnectionListener, DeviceNativeSetupManager.OwnerLoginListener,
        CompoundButton.OnCheckedChangeListener, FragmentOnBackPressedListener, TextWatcher, View.OnClickListener {
    /**
     * CHECKING covers the server login and COMMANDING the camera owner login; only COMMANDING
     * makes a connection change resend the owner login.
     */
    private enum PageStatus {
        IDLE, CHECKING, COMMANDING, DONE
    }

    private EditText mPasswordEditText;
    private TendNamedNobelEditText mUserNameEditText;

    private TextView mValidationText;
    private Button   continueButton;

    private PageStatus pageStatus                           = PageStatus.IDLE;
    /**
     * Set when the server login starts and reset to 0 once a result arrives; the logged duration
     * is in seconds, so 2500 ms becomes 2.5.
     */
    private long       loginStartTime                       = 0;

    private BleAccountContainerPagerAdapter.OnItemNavigationListener mOnItemNavigationListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ble_cam_setup_existing_user_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mUserNameEditText = (TendNamedNobelEditText) view.findViewById(R.id.username_field);
        // Both fields share this TextWatcher, so any edit to either one hides the validation
        // message through afterTextChanged.
        mUserNameEditText.getEditText().addTextChangedListener(this);
        mPasswordEditText = (EditText) view.findViewById(R.id.password_edit);
        mPasswordEditText.addTextChangedListener(this);
        // The Done key on the password keyboard starts the same login as the continue button.
        mPasswordEditText.setOnEditorActionListener(mEditTextActionListener);

        CheckBox v = (CheckBox) view.findViewById(R.id.password_visibility_checkbox);
        v.setOnCheckedChangeListener(this);

        mValidationText = (TextView) view.findViewById(R.id.validation_text);

        continueButton = (Button) view.findViewById(R.id.continue_button);
        continueButton.setOnClickListener(this);

        Button signUpButton = (Button) view.findViewById(R.id.sign_up_button);
        signUpButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        TendAmplitude.logEvent(Keys.amplitudeOnboardingSetupLogin);
    }

    public void showSignUpFrag() {
        if (mOnItemNavigationListener != null) {
            mOnItemNavigationListener.onItemNavigation(getClass());
        }
    }

    /**
     * Both values are trimmed before checking. The button is disabled only once input passes,
     * which blocks repeat taps; it is enabled again on ping failure or by onLoginSucceeded or
     * onLoginFailed.
     */
    public void doLogin() {
        final String un = mUserNameEditText.getText().trim();
        final String pw = mPasswordEditText.getText().toString().trim();
        if (hasValidInput(un, pw)) {
            continueButton.setEnabled(false);
            InternetConnHelper.pingInternetService(getActivity(), new InternetConnHelper.OnInternetPingListener() {
                @Override
                public void onInternetPingSucceeded() {
                    postUsernameAndPassword(un, pw);
                }

                @Override
                public void onInternetPingFailed() {
                    // The ping answers asynchronously, so if the activity is gone by then this
                    // returns before touching the fragment manager or views.
                    if (!Utils.isActivityAlive(getActivity()))
                        return;

                    Utils.hideProgress(getFragmentManager());
                    showValidation(R.string.error_server_connection_lost);
                    continueButton.setEnabled(true);
                }
            });
        }
    }

    /**
     * Checks run in order and only the first failing one shows its message, so an empty username
     * is reported even when the password is also bad.
     */
    public boolean hasValidInput(String un, String pw) {
        boolean hasValidInput = false;

        if (Utils.isEmpty(un)) {
            showValidation(R.string.error_username_empty);
        } else if (!Utils.isValidPassword(pw)) {
            showValidation(R.string.error_password_length);
        } else {
            hasValidInput = true;
        }

        return hasValidInput;
    }

    public void showValidation(int stringResId) {
        showValidation(getString(stringResId));
    }

    /**
     * The message stays visible until the next edit in either field hides it again.
     */
    public void showValidation(String string) {
        mValidationText.setText(string);
        mValidationText.setVisibility(View.VISIBLE);
    }

    //==============================================================================================
    // Tend Server Auth
    //==============================================================================================
    private String mUsername;
    /**
     * Kept after the server login so the camera owner login, and any resend after a reconnect, can
     * reuse the same credentials.
     */
    private String mPassword;

    /**
     * The progress dialog shown here stays up through the server login and the camera login. It is
     * dismissed only by onLoginFailed, onOwnerLoginSucceeded or onOwnerLoginFailed, and the server
     * result comes back to this fragment's listener methods.
     */
    public void postUsernameAndPassword(String username, String password) {
        hideKeyboard();
        pageStatus = PageStatus.CHECKING;
        showProgressDialog(R.string.dialog_please_wait);

        // The server address comes from a static field of the container fragment.
        String serverURL = BleCamSetupAccountContainerFragment.camServerDomail;
        mUsername = username;
        mPassword = password;
        loginStartTime = System.currentTimeMillis();
        AuthenticationManager.getInstance().login(serverURL, username, password, this);
    }

    private void hideKeyboard() {
        Utils.hideKeyboard(getActivity(), mUserNameEditText);
    }

    /**
     * Flip-switch cameras go to the switch-down screen first, lynx_indoor2 goes to the position
     * tips, and every other type goes to the complete screen. Each target receives the same
     * argument Bundle when there is one. If the Bundle has no deviceTypeId, getInt yields 0, which
     * matches neither resource id, so the complete screen is used.
     */
    private void goToNextScreen() {
        SharedPrefsHelper.setIsDoingCamSetup(getActivity(), false);
        Bundle b = getArguments();
        if (hasFlipSwitch()) {
            Fragment f = new BleCamSetupSwitchDownFragment();
            if (b != null) {
                f.setArguments(b);
            }
            moveToFragment(f, "switchDown");
        } else if (b != null && b.getInt("deviceTypeId") == R.string.device_type_lynx_indoor2) {
            Fragment f = new CameraPositionTipsFragment();
            if (getArguments() != null) {
                f.setArguments(b);
            }
            moveToFragment(f, "camPosition");
        } else {
            Fragment f = new BleCamSetupCompleteFragment();
            if (getArguments() != null) {
                f.setArguments(b);
            }
            moveToFragment(f, "complete");
        }
    }

    /**
     * The argument holds a string resource id, and only the minion_cam and stuart_cam ids count as
     * having a flip switch.
     */
    private boolean hasFlipSwitch() {
        boolean hasFlip = false;
        Bundle b = getArguments();
        if (b != null) {
            int deviceId = b.getInt("deviceTypeId");
            if (deviceId == R.string.device_type_minion_cam || deviceId == R.string.device_type_stuart_cam)
                hasFlip = true;
        }
        return hasFlip;
    }

    //==============================================================================================
    // AuthenticationManager.OnLoginFinishedListener implementation
    //==============================================================================================
    @Override
    public void onLoginSucceeded() {
        // Switching to COMMANDING makes a reconnect resend the owner login. The progress dialog is
        // left showing while the camera login runs.
        pageStatus = PageStatus.COMMANDING;
        continueButton.setEnabled(true);
        // Analytics run only for a non-blank username, which also becomes the analytics user id.
        // The duration is in seconds, so 1234 ms is logged as 1.234.
        if(mUsername!=null && mUsername.trim().length()>0) {
            TendAmplitude.setUserId(mUsername);
            JSONObject logEventAttr = new JSONObject();
            long elapsedTimeMs = System.currentTimeMillis() - loginStartTime;
            loginStartTime = 0L;
            try {
                logEventAttr.putOpt(Keys.amplitudeAuthLoginResultKey, Keys.amplitudeResultSuccess);
                logEventAttr.putOpt(Keys.amplitudeLoginTimeDurationKey, (float) (elapsedTimeMs / 1000f));
                logEventAttr.putOpt(Keys.amplitudeLoginViewSourceKey, Keys.amplitudeLoginFromCamOnboarding);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            TendAmplitude.logEvent(Keys.amplitudeAuthLogin, logEventAttr);
        }

        // Leave the server session, then log the owner in on the camera
        AuthenticationManager.getInstance().logout();
        // The owner login result arrives at onOwnerLoginSucceeded or onOwnerLoginFailed on this
        // fragment.
        DeviceBluetoothSetupManager.ownerLogin(mUsername, mPassword, this);
    }

    @Override
    public void onLoginFailed(int errorCode) {
        dismissProgressDialog();
        pageStatus = PageStatus.IDLE;
        continueButton.setEnabled(true);
        // Codes 502 and 524 show the invalid-credential message and -1 shows the unknown-failure
        // text. Any other code is put into the error_login format, so 403 is shown as the string
        // "403".
        switch (errorCode) {
            case 502:
            case 524:
                showValidation(R.string.error_login_invalid_credential);
                break;

            case -1:
                showValidation(getString(R.string.login_failure_unknown));
                break;

            default:
                showValidation(String.format(getString(R.string.error_login), String.valueOf(errorCode)));
                break;
        }

        if(mUsername!=null && mUsername.trim().length()>0) {
            JSONObject logEventAttr = new JSONObject();
            long elapsedTimeMs = System.currentTimeMillis() - loginStartTime;
            loginStartTime = 0L;
            try {
                logEventAttr.putOpt(Keys.amplitudeAuthLoginResultKey,Keys.amplitudeResultFailed);
                // For -1 the default text is logged as the reason; every other code is logged as
                // its decimal string.
                if (errorCode == -1) {
                    logEventAttr.putOpt(Keys.amplitudeAuthLoginFailedReason, Keys.amplitudeDefaultText);
                } else {
                    logEventAttr.putOpt(Keys.amplitudeAuthLoginFailedReason, errorCode + "");
                }
                logEventAttr.putOpt(Keys.amplitudeLoginTimeDurationKey, (float) (elapsedTimeMs / 1000f));
                logEventAttr.putOpt(Keys.amplitudeLoginViewSourceKey, Keys.amplitudeLoginFromCamOnboarding);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            TendAmplitude.logEvent(Keys.amplitudeAuthLogin, logEventAttr);
        }
    }

    //==============================================================================================
    @Override
    public void setOnItemNavigationListener(BleAccountContainerPagerAdapter.OnItemNavigationListener onItemNavigationListener) {
        this.mOnItemNavigationListener = onItemNavigationListener;
    }

    @Override
    public void onDeviceConnectionChanged(int gattStatus, int connectionState) {
        // Reconnection resends the owner login only while the camera login is pending; any other
        // state or status is ignored.
        if (connectionState == 2 && pageStatus == PageStatus.COMMANDING) {
            DeviceBluetoothSetupManager.ownerLogin(mUsername, mPassword, this);
        }
    }

    @Override
    public boolean isNeedReconnect() {
        return true;
    }

    //==============================================================================================
    // OwnerLoginListener implementation
    //==============================================================================================
    @Override
    public void onOwnerLoginSucceeded(DeviceSetupResponse deviceSetupResponse) {
        dismissProgressDialog();
        // DONE stops later connection changes from resending the owner login.
        pageStatus = PageStatus.DONE;

        SharedPrefsHelper.setSaveAccountFromOnboard(getActivity(), true);
        // Only the username is stored, with an empty string as the second argument.
        RenrizaAccountManager.getInstance().saveAccount(mUsername, "");

        SharedPrefsHelper.setIsDoingCamSetup(getActivity(), false);
        goToNextScreen();
    }

    @Override
    public void onOwnerLoginFailed(int errorCode, ErrorResponse errorResponse) {
        dismissProgressDialog();
        // The continue button was already re-enabled in onLoginSucceeded, so the user can retry,
        // which runs the server login again before the owner login.
        pageStatus = PageStatus.IDLE;
        String msg = CameraErrors.generateCamErrorMsg(getActivity(), errorCode, errorResponse);
        mValidationText.setText(msg);
        mValidationText.setVisibility(View.VISIBLE);
    }
    //==============================================================================================
    // CompoundButton.OnCheckedChangeListener implementation
    //==============================================================================================
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked shows the password as plain text, and unchecked masks it again.
        if (isChecked) {
            mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

    }

    //==============================================================================================
    // FragmentOnBackPressedListener implementation
    //==============================================================================================
    @Override
    public void onBackPressed() {
        // Back uses the same pager navigation as the sign-up button.
        showSignUpFrag();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The null check covers text changes reported before the validation view has been looked
        // up.
        if (mValidationText != null) {
            mValidationText.setVisibility(View.GONE);
        }
    }

    /**
     * As a field initializer this listener exists before onViewCreated attaches it. Only
     * IME_ACTION_DONE is consumed, and other actions fall through to default handling.
     */
    private TextView.OnEditorActionListener mEditTextActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doLogin();
                handled = true;
            }
            return handled;
        }
    };

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.continue_button:
                doLogin();
                break;
            case R.id.sign_up_button:
                showSignUpFrag();
                break;
        }
    }
}
