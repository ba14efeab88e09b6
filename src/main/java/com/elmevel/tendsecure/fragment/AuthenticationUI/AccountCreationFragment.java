/*
 * Runs a sign-up form with username, email and password fields, a newsletter checkbox and a
 * policy-agreement checkbox whose label holds links. Each field edit and each tap on the agreement
 * box re-runs hasValidInput. That method stops at the first failing rule, shows its message, and
 * the sign-up button is enabled only when every rule passes. A tap on the button validates again,
 * shows a progress dialog and passes the request to the SDK's AuthenticationManager, with this
 * fragment as listener. On success the username is saved, an email-verification alert is shown,
 * and two seconds after its Ok the login page returns and AAOnSignUpFinishedEvent is posted; on
 * failure an error message is shown instead.
 */
package com.elmevel.tendsecure.fragment.AuthenticationUI;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.renriza.im.ServerManager;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.EmailSubscription;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.RenrizaAccountManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.events.AAOnSignUpFinishedEvent;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * One instance serves as click listener for the button and the login link, as text watcher for
 * three fields and as sign-up listener, so every callback reads and writes the same view fields.
 */
public class AccountCreationFragment extends Fragment implements View.OnClickListener, TextWatcher, AuthenticationManager.OnSignupFinishedListener {


    private EditText mUserNameEdit, mPasswordEdit, mConfirmPasswordEdit;
    private TextView mEmailEdit;
    private Button _signUpButton;

    /**
     * Created on demand by showProgress(true) and set to null on dismiss, so each request builds a
     * fresh dialog from the current activity.
     */
    private ProgressDialog mProgressDialog;
    private TextView mPrivacyText;

    private TextView mValidationText;
    private CheckBox mSubscribeCheckBox;
    private CheckBox mReadAgreedCheckBox;
    private TextView mReadAgreedCheckBoxText;

    /**
     * Username and password of the request in flight; onSignupSucceeded reads m_uname to save the
     * account under that name.
     */
    private String m_uname;
    private String m_pwd;
    /**
     * Carries the delayed navigation posted from the verification alert, so onDestroyView can
     * cancel it before it touches views that no longer exist.
     */
    private final Handler mNavigationHandler = new Handler();
    /**
     * Written by checkNow on each validation pass, so it holds the last trimmed email; showAlert
     * inserts it into the verification message.
     */
    String e_mail;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_account_creation, container, false);

        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Passing null removes every pending callback and message on this handler, including the
        // 2-second navigation runnable.
        mNavigationHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    public void initViews(View view) {

        TextView loginToAccountText = (TextView) view.findViewById(R.id.account_login_text);
        _signUpButton = (Button) view.findViewById(R.id.account_signup_btn);

        mValidationText = (TextView) view.findViewById(R.id.account_validation_text);
        mUserNameEdit = (EditText) view.findViewById(R.id.account_username_edit);
        mPasswordEdit = (EditText) view.findViewById(R.id.account_password_edit);

        mEmailEdit = (EditText) view.findViewById(R.id.account_email_edit);
        mSubscribeCheckBox = (CheckBox) view.findViewById(R.id.subscribe_checkbox);

        mReadAgreedCheckBox = (CheckBox) view.findViewById(R.id.mReadAgreedCheckBox);

        mReadAgreedCheckBoxText = (TextView) view.findViewById(R.id.mReadAgreedCheckBoxText);
        // LinkMovementMethod makes the spans added by linkifyText react to taps instead of only
        // being drawn as links.
        mReadAgreedCheckBoxText.setMovementMethod(LinkMovementMethod.getInstance());
        linkifyText();

        _signUpButton.setOnClickListener(this);
        // All three fields share afterTextChanged, so any edit re-runs validation.
        mUserNameEdit.addTextChangedListener(this);
        mPasswordEdit.addTextChangedListener(this);
        mEmailEdit.addTextChangedListener(this);

        loginToAccountText.setOnClickListener(this);

        // Ticking the box validates at once so the button can become enabled without another edit;
        // unticking only clears the message.
        mReadAgreedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mReadAgreedCheckBox.isChecked()) {
                    checkNow();
                } else if (!mReadAgreedCheckBox.isChecked()) {
                    unShowValidation();
                }
            }
        });
    }

    /**
     * Builds the agreement label and turns each document title in it into a link. Linkify builds
     * each link as the scheme prefix followed by the matched text, so a tap opens a tendpolicy URI
     * ending in that title, for whatever component handles the scheme.
     */
    private void linkifyText(){
        // The resource is a format string with three placeholders, filled in order with the
        // privacy policy, terms of service and biometric data titles.
        String tncPatterns = getString(R.string.terms_privacy_policy_text);
        String strPatterns[] =
                {getString(R.string.privacy_policy),
                        getString(R.string.terms_of_services),
                        getString(R.string.biometric_data_release)};


        tncPatterns= String.format(tncPatterns, strPatterns[0],strPatterns[1], strPatterns[2]);
        // The titles are compiled as regular expressions, so any regex metacharacter in a
        // translated title acts as syntax, not as a literal.
        Pattern mPattern1 = Pattern.compile(strPatterns[0]);
        Pattern mPattern2 = Pattern.compile(strPatterns[1]);
        Pattern mPattern3 = Pattern.compile(strPatterns[2]);


        // Html.fromHtml runs before Linkify, so the patterns match the displayed text with the
        // markup already removed.
        mReadAgreedCheckBoxText.setText(Html.fromHtml(tncPatterns));
        Linkify.addLinks(mReadAgreedCheckBoxText, mPattern1, "com.elmevel.tendsecure.tendpolicy://");
        Linkify.addLinks(mReadAgreedCheckBoxText, mPattern2, "com.elmevel.tendsecure.tendpolicy://");
        Linkify.addLinks(mReadAgreedCheckBoxText, mPattern3, "com.elmevel.tendsecure.tendpolicy://");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Validation runs only once the agreement box is ticked, so no error shows while the form is
     * still being filled.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (mReadAgreedCheckBox.isChecked()) {
            checkNow();
        } else {
            unShowValidation();
        }
    }

    /**
     * hasValidInput already shows the first failing message, so this method only handles the
     * passing case, hiding the message and enabling the button; a failure disables the button.
     */
    public void checkNow() {
        String uname = mUserNameEdit.getText().toString().trim();
        String pword = mPasswordEdit.getText().toString().trim();
        e_mail = mEmailEdit.getText().toString().trim();
        if (hasValidInput(uname, pword, e_mail)) {
            mValidationText.setVisibility(View.GONE);
            _signUpButton.setEnabled(true);

        } else {
            _signUpButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_signup_btn:
                doSignUp();
                break;
            case R.id.account_login_text:
                showNextFrag();
                break;
            default:
                break;
        }

    }

    /**
     * The cast requires the host to be AccountActivity; any other host throws ClassCastException.
     */
    private void showNextFrag() {
        ((AccountActivity) getActivity()).nextPage();
    }

    /**
     * Returns to the login page, then posts AAOnSignUpFinishedEvent on the default EventBus for
     * any subscriber.
     */
    public void showLoginFrag() {
        ((AccountActivity) getActivity()).loginPage();
        EventBus.getDefault().post(new AAOnSignUpFinishedEvent());
    }

    /**
     * Performs the same two steps as showLoginFrag.
     */
    public void showVerifyEmailFrag() {
        ((AccountActivity) getActivity()).loginPage();


        EventBus.getDefault().post(new AAOnSignUpFinishedEvent());

    }

    /**
     * Validates again on the tap, because text may have changed since the last watcher pass. The
     * button is disabled after the request is sent, so a second tap cannot send another; both SDK
     * callbacks re-enable it.
     */
    public void doSignUp() {
        String uname = mUserNameEdit.getText().toString().trim();
        String pwd = mPasswordEdit.getText().toString().trim();
        String email = mEmailEdit.getText().toString().trim();
        boolean isSubscriptionsRequired = mSubscribeCheckBox.isChecked();


        if (hasValidInput(uname, pwd, email)) {
            signUp(uname, pwd, email, isSubscriptionsRequired);
            _signUpButton.setEnabled(false);
        }
    }

    /**
     * init() runs before getInstance() on each sign-up.
     */
    public void signUp(String username, String password, String email, boolean subscribe) {
        AuthenticationManager.init();
        AuthenticationManager authManager = AuthenticationManager.getInstance();

        // Server URL
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String restApiServer = prefs.getString("settings_server", SharedPrefsHelper.getLoginHost(getActivity()));
        // The URL passed to signup is the REST base URL from ServerManager.
        restApiServer = ServerManager.getRestAPIBaseUrl();
        LogUtils.println("restApiServer=" + restApiServer);

        // The progress dialog is shown before the request so it covers the wait until a callback
        // dismisses it.
        showProgress(true);

        authManager.signup(restApiServer, username, password, email, generateSubscriptionParams(subscribe), this);
        // Stored for the success callback, which saves the account under m_uname.
        this.m_uname= username;
        this.m_pwd=password;

    }

    /**
     * Wraps one email-list entry named basic in a Properties object under the key emailLists; for
     * example, subscribe=true gives emailLists -> [basic, subscribed]. The value is a List, so it
     * goes in with Hashtable.put rather than setProperty.
     */
    private Properties generateSubscriptionParams(boolean subscribe) {
        List<EmailSubscription> lists = new ArrayList<>();
        EmailSubscription subscription = new EmailSubscription();
        subscription.setName("basic");
        subscription.setSubscribed(subscribe);
        lists.add(subscription);
        Properties signupProperties = new Properties();
        signupProperties.put("emailLists", lists);
        return signupProperties;
    }

    /**
     * show=true reuses or creates the dialog; show=false dismisses it and sets it to null. A hide
     * with no dialog first creates one only to dismiss it.
     */
    public void showProgress(boolean show) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
        }
        if (show) {
            mProgressDialog.setMessage(getString(R.string.dialog_please_wait));
            mProgressDialog.show();
        } else {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Checks run in a fixed order: username empty, first character, allowed characters and
     * whitespace; then email empty and format; then password empty, strength given the username,
     * and overlap with the username; last, the agreement box. The first failure shows its message
     * and returns false, so only one message is ever visible. For example, an empty username with
     * a bad email shows only username_required.
     */
    private boolean hasValidInput(String uname, String pwd, String email) {
        boolean isReadPolicyAgreed = mReadAgreedCheckBox.isChecked();
        // Check if username is empty
        if (Utils.isEmpty(uname)) {
            showValidation(R.string.username_required);
            return false;
        }

        if (!Utils.isFirstCharDigitOrLetter(uname)) {
            showValidation(R.string.error_first_char_wrong);
            return false;
        }

        if (!Utils.isWhiteListedChar(uname)) {
            showValidation(R.string.error_unwanted_character);
            return false;
        }

        if (Utils.isContainWhiteSpace(uname)) {
            showValidation(R.string.error_no_white_space);
            return false;
        }

        // Check if email is empty
        if (Utils.isEmpty(email)) {
            showValidation(R.string.email_required);
            return false;
        }

        // Check if email is valid
        if (!Utils.isEmailValid(email)) {
            showValidation(R.string.error_invalid_email);
            return false;
        }

        // Check if password is empty
        if (Utils.isEmpty(pwd)) {
            showValidation(R.string.password_required);
            return false;
        }

        // Check strength of password
        if (!Utils.isPasswordStrongEnough(uname, pwd)) {
            showValidation(R.string.error_password_length);
            return false;
        }

        // Check if password contains username
        if (Utils.isPartialUsernameInPassword(uname, pwd)) {
            showValidation(R.string.error_password_in_username);
            return false;
        }

        if (!isReadPolicyAgreed) {
            showValidation(R.string.error_read_agreed);
            return false;
        }

        return true;
    }


    /**
     * Clears the text and sets the view to GONE, so it takes no layout space.
     */
    public void unShowValidation() {
        mValidationText.setText("");
        mValidationText.setVisibility(View.INVISIBLE);
        mValidationText.setVisibility(View.GONE);
    }

    public void showValidation(int resId) {
        mValidationText.setText(getString(resId));
        mValidationText.setVisibility(View.VISIBLE);
    }

    /**
     * The button is re-enabled first so the form can be used again after the alert.
     */
    @Override
    public void onSignupSucceeded() {
        _signUpButton.setEnabled(true);

        // Save the account
        try {
            RenrizaAccountManager.getInstance().saveAccount(m_uname, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        showProgress(false);

        showValidation(R.string.success_account_creation);

        showAlert();

    }

    /**
     * Starts from a generic message and replaces it only when the first error in the response has
     * code username-exists. A null response, a null or empty error list, or a null code all keep
     * the generic text.
     */
    @Override
    public void onSignupFailed(int signupError, ErrorResponse response) {
        _signUpButton.setEnabled(true);

        showProgress(false);

        String errorMsg = getString(R.string.error_register_failed_alert);

        com.renriza.mobilesdk.Error err;
        if (response != null && response.getErrors() != null && response.getErrors().size() > 0) {
            err = response.getErrors().get(0);
            if (err != null) {
                String errorCode = err.getCode();

                if (errorCode != null && (errorCode.equals("username-exists"))) {
                    errorMsg = getString(R.string.user_name_already_taken);
                }

            }
        }

        mValidationText.setVisibility(View.VISIBLE);
        mValidationText.setText(errorMsg);
    }

    private void showAlert() {

        // The dialog is not cancelable, so Ok is the only way out and navigation always follows
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.verify_your_email));
        builder.setMessage(getString(R.string.verify_email_message, e_mail));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Navigation runs 2000 ms after Ok, on mNavigationHandler, which onDestroyView
                // clears if the view is destroyed first.
                mNavigationHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mValidationText.setVisibility(View.GONE);
                        showLoginFrag();
                    }
                }, 2000);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }



}
