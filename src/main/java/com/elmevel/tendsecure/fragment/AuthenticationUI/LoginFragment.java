/*
 * Drives the login screen. It reads the username and password fields, validates them and pings for
 * internet access. It then calls AuthenticationManager, whose result arrives through
 * onLoginSucceeded or onLoginFailed. Those log timing through TendAmplitude and either open
 * MainActivity or show an error. The same screen starts camera setup by device detection, with
 * results coming back through the DeviceDetectionListener callbacks, and it restarts that
 * detection on resume while a setup is marked in progress. Holding the login button for
 * DELAY_TO_SHOW_SERVER_BUTTON seconds toggles an "advanced_mode" preference on a background
 * worker, which then shows or hides the server button through mHandler. The other methods use
 * views bound in initViews, so onCreateView must have run first.
 */
package com.elmevel.tendsecure.fragment.AuthenticationUI;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.DeviceSetupManager;
import com.renriza.mobilesdk.DeviceWifiSetupManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.MobilePageUrlsManager;
import com.renriza.mobilesdk.RenrizaAccountManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.activity.BleCameraSetupActivity;
import com.elmevel.tendsecure.activity.CamSetupTutorialActivity;
import com.elmevel.tendsecure.activity.CameraSetupActivity;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.events.AAOnSignUpFinishedEvent;
import com.elmevel.tendsecure.setup.APCamHelper;
import com.elmevel.tendsecure.setup.DeviceSetupHelper;
import com.elmevel.tendsecure.util.InternetConnHelper;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User login fragment.
 */
public class LoginFragment extends Fragment
        implements View.OnClickListener, TextWatcher,
        AuthenticationManager.OnLoginFinishedListener, DeviceSetupManager.DeviceDetectionListener {

    private static final String TAG = LoginFragment.class.getSimpleName();

    // Request code to use when launching the resolution activity
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private CheckBox mRememberCheck;
    /**
     * Credentials of the latest login attempt, stored by login so that onLoginSucceeded can set
     * the analytics user id and save the account when the asynchronous result arrives.
     */
    private String un;
    private String pw;

    private EditText mUserNameEdit;
    private EditText mPasswordEdit;
    private TextView mValidationText;
    private Button loginButton;

    private Button setUpCameraButton;

    private Button mServerButton;

    /**
     * Bound to the looper of the thread that constructs the fragment; the advanced-mode task runs
     * on mShowServerButtonWorker and posts through this handler, because views may only be changed
     * on the UI thread.
     */
    final Handler mHandler = new Handler();
    /**
     * Single worker that runs the delayed advanced-mode toggle; it is shut down in onDestroy.
     */
    private final ScheduledExecutorService mShowServerButtonWorker = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> mScheduledFuture;
    /**
     * True once the toggle has run during the current press, so the release that follows can be
     * consumed instead of counting as a click.
     */
    private boolean mLongPressFlag = false;

    /**
     * Epoch millis stamped by login; onLoginSucceeded and onLoginFailed subtract it to get the
     * logged duration and then reset it to 0.
     */
    private long loginStartTime = 0;

    // Inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        initViews(view);
        TendAmplitude.logEvent(Keys.amplitudeLoginView);
        return view;
    }

    /**
     * Runs on the worker thread after a long press: it flips the stored preference first, then
     * shows or hides the server button to match the new value.
     */
    Runnable mAdvancedModeTask = () -> showAdvancedModeSettings(flipAdvancedMode());

    /**
     * Both branches set mLongPressFlag together with the visibility change on the handler's
     * thread, so a release after the toggle is not also treated as a login tap.
     */
    private void showAdvancedModeSettings(final boolean showIt) {
        if (showIt)
            mHandler.post(() -> {
                mLongPressFlag = true;
                mServerButton.setVisibility(View.VISIBLE);
            });
        else
            mHandler.post(() -> {
                mLongPressFlag = true;
                mServerButton.setVisibility(View.GONE);
            });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending toggle so it cannot run after the fragment is destroyed.
        mShowServerButtonWorker.shutdownNow();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration spans attach to detach, so onEvent is delivered only while the fragment
        // belongs to an activity.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refills the fields each time the screen returns and hides any progress dialog left over
        // from an earlier login or detection.
        obtainStoredCredentials();
        Utils.hideProgress(getFragmentManager());

        // When the cam-setup flag is still set and APCamHelper.checkIsAPCam agrees, detection
        // restarts without a tap.
        if (SharedPrefsHelper.isDoingCamSetup(getActivity())
                && APCamHelper.checkIsAPCam(getActivity())) {
            detectDevice();
        }
    }

    @Subscribe
    public void onEvent(final AAOnSignUpFinishedEvent event) {
        // A finished sign-up turns remember-me on, so obtainStoredCredentials fills in the
        // password as well as the username.
        SharedPrefsHelper.setRememberMe(getActivity(), true);

        obtainStoredCredentials();
    }

    public void initViews(View rootView) {
        loginButton = (Button) rootView.findViewById(R.id.continue_button);
        //Show the server button in advanced mode
        showAdvancedModeSettings(isAdvancedModeEnabled());
        // A press starts the DELAY_TO_SHOW_SERVER_BUTTON timer. A release cancels it, which has no
        // effect if it already ran, and returns mLongPressFlag. Returning true consumes the
        // release, so the click listener, and with it doLogin, does not fire. For example, letting
        // go after 3 s cancels the toggle and logs in, while holding for 10 s toggles advanced
        // mode without logging in.
        loginButton.setOnTouchListener((view, event) -> {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mLongPressFlag = false;
                mScheduledFuture = mShowServerButtonWorker.schedule(mAdvancedModeTask, DELAY_TO_SHOW_SERVER_BUTTON, TimeUnit.SECONDS);
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                mScheduledFuture.cancel(false);
                return mLongPressFlag;
            }
            return false;
        });
        mRememberCheck = (CheckBox) rootView.findViewById(R.id.login_remember_me_checkbox);
        // Every check change is written straight to the remember-me preference, including the
        // changes made by obtainStoredCredentials.
        mRememberCheck.setOnCheckedChangeListener(rememberCheckListener);
        mUserNameEdit = (EditText) rootView.findViewById(R.id.login_username_edit);
        mPasswordEdit = (EditText) rootView.findViewById(R.id.login_password_edit);
        mPasswordEdit.setOnEditorActionListener(mEditTextActionListener);
        // Both fields share afterTextChanged, which hides the validation message.
        mUserNameEdit.addTextChangedListener(this);
        mPasswordEdit.addTextChangedListener(this);
        mValidationText = (TextView) rootView.findViewById(R.id.login_validation_text);
        mServerButton = (Button) rootView.findViewById(R.id.server_button);
        mServerButton.setOnClickListener(this);
        setUpCameraButton = (Button) rootView.findViewById(R.id.set_up_your_camera_button);
        TextView forgotText = (TextView) rootView.findViewById(R.id.login_forgot_text);
        TextView signUpText = (TextView) rootView.findViewById(R.id.login_sign_up_text);

        setUpCameraButton.setOnClickListener(this);
        forgotText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        signUpText.setOnClickListener(this);
    }

    /**
     * Reads the flag from the default shared preferences; it is false when never set.
     */
    private boolean isAdvancedModeEnabled() {
        final Context context = getContext();
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("advanced_mode", false);
    }

    //Returns true if advanced mode is now enabled. False otherwise
    private boolean flipAdvancedMode() {
        // Reads the flag, then writes its negation with commit and returns the new value. Its only
        // caller is mAdvancedModeTask on the worker thread, so the synchronous commit stays off
        // the UI thread.
        final Context context = getContext();
        final boolean isEnabled = isAdvancedModeEnabled();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("advanced_mode", !isEnabled);
        editor.commit();
        return !isEnabled;
    }

    public void obtainStoredCredentials() {
        // The username is always filled in. The onboarding flag is one-shot and is cleared when
        // read, but only remember-me fills the password and checks the box. With neither flag set
        // the box is unchecked; with only the onboarding flag set it is left as it is.
        mUserNameEdit.setText(RenrizaAccountManager.getInstance().getUsername());
        if (SharedPrefsHelper.isRememberMe(getActivity())
                || SharedPrefsHelper.isSaveAccountFromOnboarding(getActivity())) {
            if (SharedPrefsHelper.isSaveAccountFromOnboarding(getActivity()))
                SharedPrefsHelper.setSaveAccountFromOnboard(getActivity(), false);
            if (SharedPrefsHelper.isRememberMe(getActivity())) {
                mRememberCheck.setChecked(true);
                mPasswordEdit.setText(RenrizaAccountManager.getInstance().getPassword());
            }
        } else
            mRememberCheck.setChecked(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // UNUSED
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // UNUSED
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit to either field hides a stale error. The null check covers text changes that
        // arrive before mValidationText is bound, since initViews adds the watchers first.
        if (mValidationText != null) {
            mValidationText.setVisibility(View.GONE);
        }
    }

    private CompoundButton.OnCheckedChangeListener rememberCheckListener = (buttonView, isChecked) -> SharedPrefsHelper.setRememberMe(getActivity(), isChecked);

    @Override
    public void onClick(View v) {
        // Dispatches by view id; any other id is only logged.
        switch (v.getId()) {
            case R.id.continue_button:
                doLogin();
                break;
            case R.id.login_forgot_text:
                showNextFrag();
                break;
            case R.id.login_sign_up_text:
                showPreviousFrag();
                break;
            case R.id.server_button:
                showServerDialogFrag();
                break;
            case R.id.set_up_your_camera_button:
                gotoSetupPage();
                break;
            default:
                Log.e(TAG, "OnClick view not handled: " + v.getId());
                break;
        }
    }

    public void doLogin() {
        // Both values are trimmed before validation and login, so surrounding spaces are never
        // sent.
        final String userName = mUserNameEdit.getText().toString().trim();
        final String password = mPasswordEdit.getText().toString().trim();

        if (hasValidInput(userName, password)) {
            // The preference follows the checkbox as it stands at submit time.
            SharedPrefsHelper.setRememberMe(getActivity(), mRememberCheck.isChecked());
            Utils.hideKeyboard(getActivity(), mPasswordEdit);
            // Disabled until a failed ping or a login callback enables it again, which blocks
            // repeated submissions while a request is in flight.
            loginButton.setEnabled(false);

            Utils.showProgress(getFragmentManager());

            // Login starts only after the connectivity check succeeds. On failure the screen is
            // restored, unless the activity is already gone.
            InternetConnHelper.pingInternetService(getActivity(), new InternetConnHelper.OnInternetPingListener() {
                @Override
                public void onInternetPingSucceeded() {
                    login(userName, password);
                }

                @Override
                public void onInternetPingFailed() {
                    if (!Utils.isActivityAlive(getActivity()))
                        return;

                    Utils.hideProgress(getFragmentManager());
                    showValidation(R.string.error_server_connection_lost);
                    loginButton.setEnabled(true);
                }
            });
        }
    }

    public void login(String un, String pw) {
        // Stores the credentials for the success callback and saves the account before
        // authenticating. It then stamps the start time and logs in against the host from
        // SharedPrefsHelper.getLoginHost, with this fragment as the listener.
        this.un = un;
        this.pw = pw;

        RenrizaAccountManager.getInstance().saveAccount(un, pw);

        loginStartTime = System.currentTimeMillis();
        AuthenticationManager.getInstance().login(SharedPrefsHelper.getLoginHost(getActivity()),
                un, pw, this);
    }

    private void showPreviousFrag() {
        ((AccountActivity) getActivity()).previousPage();
    }

    private void showNextFrag() {
        ((AccountActivity) getActivity()).nextPage();
    }

    private void showServerDialogFrag() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        ServerDialogFragment dialog = new ServerDialogFragment();

        dialog.show(transaction, "serverDialogFragment");
    }

    private void gotoSetupPage() {
        Intent setupIntent = new Intent(getActivity(), BleCameraSetupActivity.class);
        // Started for a result with request code 1, the same code goToCameraSetupActivity uses.
        startActivityForResult(setupIntent, 1);
    }

    private void startCameraSetup() {
        detectDevice();
    }

    public void detectDevice() {
        // Calls DeviceSetupHelper.bindProcessToWifi before detection; the setup button stays
        // disabled until a detection callback runs.
        DeviceSetupHelper.bindProcessToWifi(getActivity());
        Utils.showProgress(getFragmentManager());

        DeviceSetupHelper.detectDevice(getActivity(), this);

        setUpCameraButton.setEnabled(false);
    }

    public void proceedToCameraSetup(boolean deviceDetected) {
        // When a device is detected, the connection to it is checked first. Only if that check
        // passes is the cam-setup flag set and CameraSetupActivity opened, and the button is
        // enabled again either way. When no device is detected, the keyboard is hidden and the
        // tutorial opens instead.
        if (deviceDetected) {
            // Verify the phone is connected to the device before launching the camera setup
            DeviceWifiSetupManager.checkIsConnectedToDevice(isConnectedToDevice -> {
                if (isConnectedToDevice) {
                    SharedPrefsHelper.setIsDoingCamSetup(getActivity(), true);
                    goToCameraSetupActivity();
                }
                setUpCameraButton.setEnabled(true);
            });
        } else {
            setUpCameraButton.setEnabled(true);

            Utils.hideKeyboard(getActivity(), mUserNameEdit);
            Utils.hideKeyboard(getActivity(), mPasswordEdit);

            startActivity(new Intent(getActivity(), CamSetupTutorialActivity.class));
        }
    }

    public boolean hasValidInput(String un, String pw) {
        // Checks in order and reports only the first failure: an empty username, then a password
        // that Utils.isValidPassword rejects.
        if (Utils.isEmpty(un)) {
            showValidation(R.string.error_username_empty);
            return false;
        }

        if (!Utils.isValidPassword(pw)) {
            showValidation(R.string.error_password_length);
            return false;
        }

        return true;
    }

    private void showValidation(int resId) {
        showValidation(getString(resId));

    }

    private void showValidation(String content) {
        mValidationText.setText(content);
        mValidationText.setVisibility(View.VISIBLE);

    }

    public void startMainActivity() {
        try {
            // Forwards the "bundle" extra of the launching intent to MainActivity and finishes the
            // current activity, so Back does not return to login. Any exception, such as one from
            // a null activity, is only printed.
            Bundle bundle = getActivity().getIntent().getBundleExtra("bundle");
            Intent mainIntent = new Intent(getActivity(), MainActivity.class);
            mainIntent.putExtra("bundle", bundle);
            startActivity(mainIntent);
            getActivity().finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Verify the Google Play Services are available on this device
     */
    private boolean checkPlayServices() {
        FragmentActivity fragmentActivity = getActivity();

        // For one fixed login host the check is skipped and true is returned, as it also is when
        // the activity is null. Otherwise a resolvable error shows the Play Services dialog, and
        // an unsupported device finishes the activity; both of those return false.
        if (!SharedPrefsHelper.getLoginHost(fragmentActivity)
                .equals("mobileserver.renriza.com.cn")) {
            if (fragmentActivity != null) {
                GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                int result = googleAPI.isGooglePlayServicesAvailable(fragmentActivity);
                if (result != ConnectionResult.SUCCESS) {
                    if (googleAPI.isUserResolvableError(result)) {
                        Utils.hideProgress(getFragmentManager());
                        googleAPI.getErrorDialog(getActivity(), result,
                                PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    } else {
                        Log.i(TAG, "This device is not supported.");
                        fragmentActivity.finish();
                    }
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onLoginSucceeded() {
        LogUtils.println(TAG, " Login Succeeded");

        // Enabled before the Play Services check, so the button is usable again if that check
        // stops the flow.
        loginButton.setEnabled(true);
        if (checkPlayServices()) {

            //for analysis
            if (un != null && un.trim().length() > 0) {
                TendAmplitude.setUserId(this.un);
                JSONObject extraDict = new JSONObject();
                // Duration is logged in seconds: a login that took 2500 ms is logged as 2.5.
                long timeDuration = System.currentTimeMillis() - loginStartTime;
                loginStartTime = 0;

                try {
                    extraDict.putOpt(Keys.amplitudeAuthLoginResultKey, Keys.amplitudeResultSuccess);
                    extraDict.putOpt(Keys.amplitudeLoginTimeDurationKey, timeDuration / 1000f);
                    extraDict.putOpt(Keys.amplitudeLoginViewSourceKey, Keys.amplitudeLoginFromLoginView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TendAmplitude.logEvent(Keys.amplitudeAuthLogin, extraDict);
            }

            // Save the account information
            RenrizaAccountManager.getInstance().saveAccount(un, pw);

            // Runs only after a successful login and the Play Services check, before the page URLs
            // are fetched and MainActivity opens.
            Utils.registerGoogleCloudMessaging(getContext());

            // Save account success, get urls
            MobilePageUrlsManager.getInstance().retrieveMobilePageUrls(null);

            startMainActivity();
        }
    }

    @Override
    public void onLoginFailed(final int errorCode) {
        // Returns early when the activity is gone, skipping both analytics and UI updates.
        if (!Utils.isActivityAlive(getActivity()))
            return;


        //for analysis
        if (un != null && un.trim().length() > 0) {
            JSONObject extraDict = new JSONObject();
            long timeDuration = System.currentTimeMillis() - loginStartTime;
            loginStartTime = 0;

            try {
                extraDict.putOpt(Keys.amplitudeAuthLoginResultKey, Keys.amplitudeResultFailed);
                // An error code of -1 is logged with the default text instead of a number.
                if (errorCode == -1)
                    extraDict.putOpt(Keys.amplitudeAuthLoginFailedReason, Keys.amplitudeDefaultText);
                else
                    extraDict.putOpt(Keys.amplitudeAuthLoginFailedReason, errorCode + "");

                extraDict.putOpt(Keys.amplitudeLoginTimeDurationKey, timeDuration / 1000f);
                extraDict.putOpt(Keys.amplitudeLoginViewSourceKey, Keys.amplitudeLoginFromLoginView);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TendAmplitude.logEvent(Keys.amplitudeAuthLogin, extraDict);
        }


        // The progress dialog is hidden here only while the fragment is visible, added and
        // resumed; otherwise onResume hides it later.
        if (isVisible() && isAdded() && isResumed()) {
            Utils.hideProgress(getFragmentManager());
        }

        loginButton.setEnabled(true);
        String errorMsg;

        // 502 or 524 show the invalid-credential message and -1 shows the unknown-failure message.
        // Any other code is formatted into error_login; for example, 401 is shown as error_login
        // with "401".
        if (errorCode == 502 || errorCode == 524) // Invalid credential.
            errorMsg = getString(R.string.error_login_invalid_credential);
        else if (errorCode == -1)
            errorMsg = getString(R.string.login_failure_unknown);
        else
            errorMsg = String.format(getString(R.string.error_login), String.valueOf(errorCode));

        showValidation(errorMsg);
    }

    public void goToCameraSetupActivity() {
        // Hides the keyboard for both fields before leaving; request code 1 matches gotoSetupPage.
        Utils.hideKeyboard(getActivity(), mUserNameEdit);
        Utils.hideKeyboard(getActivity(), mPasswordEdit);

        Intent setupIntent = new Intent(getActivity(), CameraSetupActivity.class);
        startActivityForResult(setupIntent, 1);
    }

    @Override
    public void onDeviceDetectionSucceeded(String action, String deviceName) {
        // Ignores results that arrive after the activity is gone; proceedToCameraSetup runs before
        // the progress dialog is hidden.
        if (!Utils.isActivityAlive(getActivity()))
            return;
        proceedToCameraSetup(true);
        Utils.hideProgress(getFragmentManager());
    }

    @Override
    public void onDeviceDetectionFailed(DeviceSetupManager.DetectionFailureReason reason) {
        // Ignores results that arrive after the activity is gone; a failed detection falls through
        // to the tutorial path.
        if (!Utils.isActivityAlive(getActivity()))
            return;
        proceedToCameraSetup(false);
        Utils.hideProgress(getFragmentManager());
        setUpCameraButton.setEnabled(true);
    }

    private TextView.OnEditorActionListener mEditTextActionListener = (v, actionId, event) -> {
        // The IME Done action on the password field submits like the login button; other actions
        // return false and are left to the default handling.
        boolean handled = false;

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            doLogin();
            handled = true;
        }

        return handled;
    };

    /**
     * Seconds the login button must be held before advanced mode is toggled
     */
    public static final int DELAY_TO_SHOW_SERVER_BUTTON = 10;
    public static final int LOGIN_BUTTON_SHOWN_TIME = 5;
}
