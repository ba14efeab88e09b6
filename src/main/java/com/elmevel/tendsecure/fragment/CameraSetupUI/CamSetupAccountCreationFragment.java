/*
 * Runs the account sign-up step of camera setup. Every edit in the username, email or password
 * field, and ticking the agreement box, re-runs hasValidInput, which shows the first failing
 * rule's message; the sign-up button is enabled only once all rules pass. Sign-up sends the user
 * to DeviceWifiSetupManager.ownerSignup; on success the process is unbound from wifi, the username
 * is saved and an email-verification dialog opens, whose OK schedules goToNextScreen two seconds
 * later on mNavigationHandler. On failure the error is shown in the validation text. The host must
 * be a CameraSetupActivity, since several methods cast getActivity() to it.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.renriza.mobilesdk.RenrizaUser;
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

import java.util.Locale;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class CamSetupAccountCreationFragment extends Fragment implements TextWatcher, FragmentOnBackPressedListener {

    @BindView(R.id.username_field)
    TendNamedNobelEditText _username;

    @BindView(R.id.email_field)
    TendNamedNobelEditText _email;

    @BindView(R.id.account_validation_text)
    TextView _validationText;

    @BindView(R.id.subscribe_checkbox)
    CheckBox _subscribeCheckBox;

    @BindView(R.id.account_signup_btn)
    Button _singupButton;

    @BindView(R.id.account_password_edit)
    EditText _passwordEditText;

    @BindView(R.id.mReadAgreedCheckBox)
    CheckBox mReadAgreedCheckBox;
    /**
     * Not bound by ButterKnife, so it is looked up by hand in onCreateView.
     */
    private TextView mReadAgreedCheckBoxText;

    
    private ProgressDialog mProgressDialog;
    /**
     * Created on the thread that builds the fragment and used only for the delayed navigation
     * after the verification dialog.
     */
    private final Handler mNavigationHandler = new Handler();
    private String mUsername; // user name kept until signup succeeds so that it can be saved to the account list
	/**
	 * The trimmed email from the last checkNow run; showAlert puts it into the verification
	 * message.
	 */
	String e_mail;

	/**
	 * Throws ClassCastException if the host activity is not a CameraSetupActivity.
	 */
	private String getSystemModel() {
        return ((CameraSetupActivity)getActivity()).getSystemModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cam_setup_account_creation, container, false);
        ButterKnife.bind(this, view);
        
        // Looks up the same id ButterKnife already bound, so it yields the same checkbox.
        mReadAgreedCheckBox = (CheckBox)view.findViewById(R.id.mReadAgreedCheckBox);
        mReadAgreedCheckBoxText = (TextView)view.findViewById(R.id.mReadAgreedCheckBoxText);

        initViews();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Drops the pending delayed navigation so goToNextScreen cannot run after this view is
        // gone.
        mNavigationHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    public void initViews() {
        _username.setTitle(getString(R.string.login_username_hint));
        _username.getEditText().addTextChangedListener(this);
        _email.setTitle(getString(R.string.account_email_hint));
        _email.getEditText().addTextChangedListener(this);
        _passwordEditText.addTextChangedListener(this);

        linkifyText();
        
        mReadAgreedCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ticking the box re-validates at once; unticking changes nothing here, so the
				// button and the message keep their state until the next text edit.
				if(mReadAgreedCheckBox.isChecked()) {
					checkNow();
				}else{
					if(!mReadAgreedCheckBox.isChecked()) {

					}
				}
			}
		});
    }
    
    /**
     * The terms string is a format with three placeholders filled with the privacy, terms and
     * biometric link labels; after HTML rendering, Linkify turns each occurrence of a label into a
     * link whose URL is the given scheme followed by the matched text.
     */
    private void linkifyText() {
        String fullText = getString(R.string.terms_privacy_policy_text);
        String linkPP = getString(R.string.privacy_policy);
        String linkTOS = getString(R.string.terms_of_services);
        String linkTpIB  = getString(R.string.biometric_data_release);
        fullText = String.format(fullText, linkPP, linkTOS, linkTpIB);
        
        // The labels are compiled as regular expressions exactly as they stand in the string
        // resources.
        final Pattern ppPattern = Pattern.compile(linkPP);
        final Pattern tosPattern = Pattern.compile(linkTOS);
        final Pattern tpIBPattern = Pattern.compile(linkTpIB);

        mReadAgreedCheckBoxText.setText(Html.fromHtml(fullText));

        Linkify.addLinks(mReadAgreedCheckBoxText, ppPattern, "com.elmevel.tendsecure.tendpolicy://");
        Linkify.addLinks(mReadAgreedCheckBoxText, tosPattern, "com.elmevel.tendsecure.tendpolicy://");
        Linkify.addLinks(mReadAgreedCheckBoxText, tpIBPattern, "com.elmevel.tendsecure.tendpolicy://");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Fires for all three fields; with the box ticked it runs full validation, otherwise it only
     * hides the message and leaves the button's enabled state as it was.
     */
    @Override
    public void afterTextChanged(Editable s) {
    	if(mReadAgreedCheckBox.isChecked()) {
            checkNow();
    	}else {
    		unShowValidation();
    	}
    }

    /**
     * The trimmed values go through hasValidInput, which shows the message of the first rule that
     * fails; only a full pass hides the message and enables the button.
     */
    private void checkNow() {
        String username = _username.getEditText().getText().toString().trim();
        String password = _passwordEditText.getText().toString().trim();
        e_mail =_email.getEditText().getText().toString().trim();
        if (hasValidInput(username, password, e_mail)) {
            _validationText.setVisibility(View.GONE);
            _singupButton.setEnabled(true);
        } else {
            _singupButton.setEnabled(false);
        }
    }

    @OnClick(R.id.camera_setup_back_arrow)
    public void popFromBackStack() {
        hideKeyboard();
        getFragmentManager().popBackStack();
    }

    @OnClick(R.id.account_login_text)
    public void showNextFrag() {
        ((CamSetupAccountContainerFragment)getFragmentManager().findFragmentByTag("accountContainer")).nextPage();
    }

    @OnClick(R.id.account_signup_btn)
    public void doSignUp() {
        // Username and email come from the custom field's own getText, while the password is
        // trimmed here; input is validated again before any request is made.
        String username = _username.getText();
        String password = _passwordEditText.getText().toString().trim();
        String email = _email.getText();

        hideKeyboard();

        if (hasValidInput(username, password, email)) {
            CameraSetupActivity camSetupActivity = ((CameraSetupActivity)getActivity());
            // When the activity reports no camera connection, nothing happens and no message is
            // shown.
            if (camSetupActivity.isConnectedToCam()) {
                signUp(username, password, email, _subscribeCheckBox.isChecked());
            }
        }
    }

    @OnClick(R.id.login_button)
    public void toLoginPage() {
        // The container reacts by flipping its pager, so from page 0 it moves to page 1.
        EventBus.getDefault().post(new CamSetupAccountContainerFragment.OnPageChangeEvent());
    }

    private void hideKeyboard() {
        Utils.hideKeyboard(getActivity(), _username);
        Utils.hideKeyboard(getActivity(), _passwordEditText);
        Utils.hideKeyboard(getActivity(), _email);
    }

    public void goToNextScreen() {
        // The setup-in-progress flag is cleared before navigating, whichever screen comes next.
        SharedPrefsHelper.setIsDoingCamSetup(getActivity(), false);
        // The flip-switch check wins over the model checks: a camera with a flip switch always
        // gets the switch screen, any of the four Lynx models gets placement tips, and every other
        // camera goes straight to congratulations.
        if (hasFlipSwitch()) {
            BaseFragmentActivity.replaceFragmentWithSlideInOutAnim(R.id.container, getFragmentManager(), new CamSetupSwitchFragment(), "switchFrag");
        } else if(((CameraSetupActivity)getActivity()).isModelLynxIndoor() || ((CameraSetupActivity)getActivity()).isModelLynxIndoor2() || ((CameraSetupActivity)getActivity()).isModelLynxSolar() || ((CameraSetupActivity)getActivity()).isModelLynxPro()) {
            BaseFragmentActivity.replaceFragmentWithSlideInOutAnim(R.id.container, getFragmentManager(), new CameraPositionTipsFragment(), "cameraPositionTips");
        } else {
            BaseFragmentActivity.replaceFragmentWithSlideInOutAnim(R.id.container, getFragmentManager(), new CamSetupCongratulationFragment(), "congratulations");
        }
    }

    private boolean hasFlipSwitch() {
        return ((CameraSetupActivity)getActivity()).hasFlipSwitch();
    }
    
    public void showWaitProgressBar(Context context, boolean show) {
        if(show){
            // Each show creates a new non-cancelable dialog and replaces the reference, so a hide
            // dismisses only the most recent one.
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(getString(R.string.dialog_please_wait));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }else{
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    public void signUp(String username, String password, String email, boolean isSubscribed) 
    {
    	showWaitProgressBar(getActivity(), true);
        // Kept in a field so the success callback can save it; see the note on the field.
        mUsername = username;
        
        final RenrizaUser renrizaUser = new RenrizaUser(username, password, email);
        final Locale locale = Locale.getDefault();
        DeviceWifiSetupManager.ownerSignup(renrizaUser, isSubscribed, locale, new DeviceNativeSetupManager.OwnerSignupListener() {
            @Override
            public void onOwnerSignupSucceeded(DeviceSetupResponse setupResponse) {
                // unbind the app from wifi once signup has completed
                DeviceSetupHelper.unbindProcessFromWifi(getContext());
                showWaitProgressBar(getActivity(), false);
                // The account is saved under the username with an empty second argument, and the
                // onboarding flag records that it was saved here.
                RenrizaAccountManager.getInstance().saveAccount(mUsername, "");
                SharedPrefsHelper.setSaveAccountFromOnboard(getActivity(), true);
                showAlert();
                // populate debug views if needed
                ((CameraSetupActivity)getActivity()).showDebugInfo(setupResponse);
            }

            @Override
            public void onOwnerSignupFailed(int statusCode, ErrorResponse errorResponse) {
                showWaitProgressBar(getActivity(), false);
                // CameraErrors builds the message from the status code and the SDK's error
                // response.
                _validationText.setText(CameraErrors.generateCamErrorMsg(getActivity(), statusCode, errorResponse));
                _validationText.setVisibility(View.VISIBLE);
                // populate debug views if needed
                ((CameraSetupActivity)getActivity()).showDebugInfo(errorResponse);
            }
        });
        // populate debug views if needed
        ((CameraSetupActivity)getActivity()).showDebugInfo(renrizaUser, isSubscribed, locale);
    }

    /**
     * Rules are checked in a fixed order: username (empty, first character, allowed characters,
     * whitespace), then email (empty, format), then password (empty, strength against the
     * username, contains part of the username), then agreement. For example, an empty username
     * with a bad email shows only username_required, because each failure returns at once.
     */
    private boolean hasValidInput(String username, String password, String email) {
        boolean isAgreed = mReadAgreedCheckBox.isChecked();
        if(Utils.isEmpty(username)) {
            showValidation(R.string.username_required);
            return false;
        }

        if (! Utils.isFirstCharDigitOrLetter(username)) {
            showValidation(R.string.error_first_char_wrong);
            return false;
        }

        if (! Utils.isWhiteListedChar(username)) {
            showValidation(R.string.error_unwanted_character);
            return false;
        }

        if (Utils.isContainWhiteSpace(username)) {
            showValidation(R.string.error_no_white_space);
            return false;
        }
        
        if(Utils.isEmpty(email)){
            showValidation(R.string.email_required);
            return false;
        }

        if (!Utils.isEmailValid(email)) {
            showValidation(R.string.error_invalid_email);
            return false;
        }

        if(Utils.isEmpty(password)) {
            showValidation(R.string.password_required);
            return false;
        }
        
        if(!Utils.isPasswordStrongEnough(username, password)){
            showValidation(R.string.error_password_length);
            return false;
        }

        if (Utils.isPartialUsernameInPassword(username, password)) {
            showValidation(R.string.error_password_in_username);
            return false;
        }
        
        if(!isAgreed){
            showValidation(R.string.error_read_agreed);
            return false;
        }

        return true;
    }

    public void unShowValidation() {
        _validationText.setText("");
        // Ends as GONE, so the text takes no space in the layout.
        _validationText.setVisibility(View.INVISIBLE);
        _validationText.setVisibility(View.GONE);
    }

    public void showValidation(int stringResourceId) {
        _validationText.setText(getString(stringResourceId));
        _validationText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        popFromBackStack();
    }


    /**
     * The dialog cannot be cancelled, so OK is the only way on; its delayed goToNextScreen runs
     * 2000 ms later unless onDestroyView clears the handler first.
     */
    private void showAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.verify_your_email));
        builder.setMessage(getString(R.string.verify_email_message,e_mail));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
         
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mNavigationHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        _validationText.setVisibility(View.GONE);
                        goToNextScreen();
                    }
                }, 2000);    
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
