/*
 * Logs an existing account into the camera during setup. The continue button or the keyboard's
 * Done action calls doLogin. It validates the input, requires the host activity to be connected to
 * the camera, and then passes the credentials to DeviceWifiSetupManager.ownerLogin with a
 * listener. A modal progress dialog stays up until the listener answers. On success, it unbinds
 * the process from Wi-Fi, saves the account, updates the setup flags and replaces itself with the
 * next screen chosen by camera model. On failure, it shows an error message built from the
 * response. Views are injected with ButterKnife in onCreateView.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.renriza.mobilesdk.DeviceNativeSetupManager;
import com.renriza.mobilesdk.DeviceSetupResponse;
import com.renriza.mobilesdk.DeviceWifiSetupManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.RenrizaAccountManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.BaseFragmentActivity;
import com.elmevel.tendsecure.activity.CameraSetupActivity;
import com.elmevel.tendsecure.fragment.CamSetupSwitchFragment;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.setup.CameraErrors;
import com.elmevel.tendsecure.setup.DeviceSetupHelper;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.view.TendNamedNobelEditText;

import org.greenrobot.eventbus.EventBus;

public class CamSetupExistingUserLoginFragment extends Fragment implements TextWatcher, FragmentOnBackPressedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Set by ButterKnife.bind in onCreateView and cleared to null by the binding's unbind.
     */
    @BindView(R.id.username_field) TendNamedNobelEditText _username;
    @BindView(R.id.password_edit) EditText mPasswordEditText;
    @BindView(R.id.validation_text) TextView mValidationText;
    @BindView(R.id.password_visibility_checkbox) CheckBox passwordVisibilityCheckBox;

    /**
     * Stored before the login request so the success callback saves the same username that was
     * sent.
     */
    private String mUsername;
    /**
     * Each show call replaces this with a new dialog, so hiding only dismisses the most recent
     * one.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Makes the keyboard's Done action on the password field log in like the continue button;
     * returning true tells the editor the action was consumed.
     */
    private TextView.OnEditorActionListener mEditTextActionListener = (v, actionId, event) -> {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            doLogin();
            handled = true;
        }
        return handled;
    };

    private boolean hasFlipSwitch() {
        // The cast means the host must be CameraSetupActivity, or a ClassCastException is thrown.
        return ((CameraSetupActivity) getActivity()).hasFlipSwitch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cam_setup_existing_user_login, container, false);
        ButterKnife.bind(this, view);
        initViews();
        return view;
    }

    @Override
    public void onDestroy() {
        // Dismisses a spinner left over from a login still in progress, so it does not outlive the
        // fragment.
        showWaitProgressBar(getActivity(), false);
        super.onDestroy();
    }

    public void initViews() {
        passwordVisibilityCheckBox.setOnCheckedChangeListener(this);
        mPasswordEditText.addTextChangedListener(this);
        mPasswordEditText.setOnEditorActionListener(mEditTextActionListener);
    }

    @OnClick(R.id.camera_setup_back_arrow)
    public void popFromBackStack() {
        hideKeyboard();
        getFragmentManager().popBackStack();
    }

    @OnClick(R.id.sign_up_text_view)
    public void showSignUpFrag() {
        // Finds the parent pager by its "accountContainer" tag; if the tag is not found, the tap
        // does nothing.
        CamSetupAccountContainerFragment containerFragment = (CamSetupAccountContainerFragment) getFragmentManager().findFragmentByTag("accountContainer");
        if (containerFragment != null) {
            containerFragment.previousPage();
        }
    }

    @OnClick(R.id.continue_button)
    public void doLogin() {
        String username = _username.getText();
        // Only the password is trimmed, so "  abc123 " is validated and sent as "abc123".
        String password = mPasswordEditText.getText().toString().trim();
        hideKeyboard();

        // Short-circuits: isConnectedToCam is asked only after the input is valid, and when it
        // returns false this method itself shows nothing.
        if (hasValidInput(username, password) && ((CameraSetupActivity) getActivity()).isConnectedToCam()) {
            postUsernameAndPassword(username, password);
        }
    }

    @OnClick(R.id.sign_up_button)
    public void toSignUpPage() {
        // Asks for the sign-up page by posting a page-change event on the default EventBus, not by
        // calling the container directly like showSignUpFrag.
        EventBus.getDefault().post(new CamSetupAccountContainerFragment.OnPageChangeEvent());
    }

    public void postUsernameAndPassword(String username, String password) {
        showWaitProgressBar(getActivity(), true);
        mUsername = username;   // save username for reference later

        DeviceWifiSetupManager.ownerLogin(username, password, new DeviceNativeSetupManager.OwnerLoginListener() {
            @Override
            public void onOwnerLoginSucceeded(DeviceSetupResponse resp) {
                // Dismissed before the isAdded check, so the spinner goes away even when the reply
                // arrives late.
                showWaitProgressBar(getActivity(), false);
                // A reply that arrives after the screen is gone has no activity to go on with.
                if (!isAdded()) {
                    return;
                }
                // Wi-Fi binding is released before the account is saved and the next screen is
                // shown.
                DeviceSetupHelper.unbindProcessFromWifi(getContext());

                // remember the account that was set up during onboarding
                RenrizaAccountManager.getInstance().saveAccount(mUsername, "");
                // Records that the saved account came from onboarding; the account itself is saved
                // with an empty second argument.
                SharedPrefsHelper.setSaveAccountFromOnboard(getActivity(), true);

                // navigate to the next screen
                goToNextScreen();

                // update the bottom log text view
                ((CameraSetupActivity) getActivity()).showDebugInfo(resp);
            }

            @Override
            public void onOwnerLoginFailed(int statusCode, ErrorResponse errResp) {
                // Same order as the success path: hide the dialog first, then stop if the fragment
                // is no longer added.
                showWaitProgressBar(getActivity(), false);
                if (!isAdded()) {
                    return;
                }
                // Turns the status code and error response into a message shown in the validation
                // area until the password text changes.
                String errMsg = CameraErrors.generateCamErrorMsg(getActivity(), statusCode, errResp);
                mValidationText.setText(errMsg);
                mValidationText.setVisibility(View.VISIBLE);

                // update the bottom log text view
                ((CameraSetupActivity) getActivity()).showDebugInfo(errResp);
            }
        });

        // update the bottom log text view
        ((CameraSetupActivity) getActivity()).showDebugInfo(username, password);
    }

    public void showWaitProgressBar(Context ctx, boolean show) {
        if (show) {
            // Not cancelable, so the user cannot dismiss the spinner while the request is pending.
            mProgressDialog = new ProgressDialog(ctx);
            mProgressDialog.setMessage(getString(R.string.dialog_logging_in));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        } else {
            // The guard lets callers such as onDestroy hide the dialog even when none was ever
            // shown.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    private void hideKeyboard() {
        // Both fields are cleared of the keyboard, since either one may hold focus.
        Utils.hideKeyboard(getActivity(), _username);
        Utils.hideKeyboard(getActivity(), mPasswordEditText);
    }

    public void goToNextScreen() {
        // The setup-in-progress flag is cleared before moving on, whichever screen comes next.
        SharedPrefsHelper.setIsDoingCamSetup(getActivity(), false);

            // The switch screen wins first; otherwise Lynx Indoor, Indoor 2, Solar and Pro go to
            // the position tips, and every other model goes to congratulations. For example, a
            // Lynx Solar without a flip switch gets the tips screen.
            if (hasFlipSwitch()) {
                BaseFragmentActivity.replaceFragmentWithSlideInOutAnim(R.id.container, getFragmentManager(), new CamSetupSwitchFragment(), "switchFrag");
            } else {
                if (((CameraSetupActivity) getActivity()).isModelLynxIndoor() || ((CameraSetupActivity) getActivity()).isModelLynxIndoor2()
                        || ((CameraSetupActivity) getActivity()).isModelLynxSolar() || ((CameraSetupActivity) getActivity()).isModelLynxPro()) {
                    BaseFragmentActivity.replaceFragmentWithSlideInOutAnim(R.id.container, getFragmentManager(), new CameraPositionTipsFragment(), "cameraPositionTips");
                } else {
                    BaseFragmentActivity.replaceFragmentWithSlideInOutAnim(R.id.container, getFragmentManager(), new CamSetupCongratulationFragment(), "congratulations");
                }
            }
    }

    public boolean hasValidInput(String username, String password) {
        // The username is checked first, so if both fields are empty only the username error
        // shows.
        if (Utils.isEmpty(username)) {
            showValidation(R.string.error_username_empty);
            return false;
        } else if (!Utils.isValidPassword(password)) {
            showValidation(R.string.error_password_length);
            return false;
        } else {
            return true;
        }
    }

    public void showValidation(int stringResId) {
        mValidationText.setText(getString(stringResId));
        mValidationText.setVisibility(View.VISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The null check covers callbacks that arrive after the views were unbound.
        if (mValidationText != null) {
            // Any edit to the password hides a shown error, so stale messages disappear as the
            // user retypes.
            mValidationText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // System back does the same as the on-screen back arrow: it hides the keyboard and pops
        // the back stack.
        popFromBackStack();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Checked shows the password as plain text; unchecked masks it again.
        if (isChecked) {
            mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }
}
