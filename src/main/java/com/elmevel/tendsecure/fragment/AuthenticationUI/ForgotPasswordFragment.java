/*
 * Collects a username and email for a password reset, checks them locally, then asks the SDK's
 * AuthenticationManager to start the reset, with this fragment as listener. On success the input
 * block is replaced by a success message for eight seconds. After that a CountDownTimer restores
 * the form and clears both fields; on failure an error text is shown. Any edit hides the error
 * text, onResume resets the form to empty and onDestroyView cancels a running timer. The two text
 * links move the host AccountActivity one page forward or back.
 */
package com.elmevel.tendsecure.fragment.AuthenticationUI;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renriza.mobilesdk.AuthenticationManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.util.Utils;

public class ForgotPasswordFragment extends Fragment
        implements View.OnClickListener, TextWatcher, AuthenticationManager.ForgotPasswordListener {

    private EditText mUsernameText, mEmailEdit;
    private TextView mValidationText, mSuccessText;
    private LinearLayout _inputsLayoutContainer;
    /**
     * At most one timer is kept: a new success cancels the previous one, and onDestroyView cancels
     * and drops it.
     */
    private CountDownTimer mResetTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_forget_password, container, false);

        initViews(view);
        return view;
    }

    public void initViews(View view) {
        mValidationText = (TextView) view.findViewById(R.id.forgot_pw_validation_text);
        mEmailEdit = (EditText) view.findViewById(R.id.forgot_pw_email_edit);
        mUsernameText = (EditText) view.findViewById(R.id.forgot_usr_edit);

        mUsernameText.addTextChangedListener(this);
        mEmailEdit.addTextChangedListener(this);

        mSuccessText = (TextView) view.findViewById(R.id.success_text_view);

        _inputsLayoutContainer = (LinearLayout) view.findViewById(R.id.inputs_layout_container);

        TextView forgotUserText = (TextView) view.findViewById(R.id.forgot_pw_forgot_username_text);
        Button resetPasswordButton = (Button) view.findViewById(R.id.forgot_pw_reset_button);
        TextView logInText = (TextView) view.findViewById(R.id.forgot_pw_login_text);

        resetPasswordButton.setOnClickListener(this);
        forgotUserText.setOnClickListener(this);
        logInText.setOnClickListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mValidationText != null) {
            mValidationText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        _inputsLayoutContainer.setVisibility(View.VISIBLE);
        mSuccessText.setVisibility(View.GONE);
        // Clearing the fields also fires afterTextChanged, which hides any message left on screen.
        mEmailEdit.setText("");
        mUsernameText.setText("");
    }

    @Override
    public void onDestroyView() {
        if (mResetTimer != null) {
            mResetTimer.cancel();
            mResetTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forgot_pw_reset_button:
                doResetPassword();
                break;
            case R.id.forgot_pw_forgot_username_text:
                showNextFrag();
                break;
            case R.id.forgot_pw_login_text:
                showPreviousFrag();
                break;
            default:
                break;
        }
    }

    /**
     * Trims both fields and sends the request only when local validation passes.
     */
    private void doResetPassword() {
        String uname = mUsernameText.getText().toString().trim();
        String email = mEmailEdit.getText().toString().trim();
        if (hasValidInput(uname, email)) {
            resetPassword(uname, email);
        }
    }

    /**
     * Calls getInstance without init() and passes no server URL, unlike sign-up. No progress
     * dialog is shown while the request is pending.
     */
    public void resetPassword(String username, String email) {
        AuthenticationManager authManager = AuthenticationManager.getInstance();
        authManager.initiateForgotPassword(username, email, this);
    }

    public void showPreviousFrag() {
        ((AccountActivity) getActivity()).previousPage();
    }

    public void showNextFrag() {
        ((AccountActivity) getActivity()).nextPage();
    }

    /**
     * Checks run in order: username empty, email empty, then email format. The first failure shows
     * its message and returns false. For example, an empty username with a valid email shows
     * error_invalid_username.
     */
    private boolean hasValidInput(String uname, String email) {

        // Check if username is empty
        if (Utils.isEmpty(uname)) {
            showValidation(R.string.error_invalid_username);
            return false;
        }

        // Check if email is empty
        if (Utils.isEmpty(email)) {
            showValidation(R.string.error_email_empty);
            return false;
        }

        // Check if email is valid
        if (!Utils.isEmailValid(email)) {
            showValidation(R.string.error_invalid_email);
            return false;
        }


        return true;
    }

    public void showValidation(int resId) {
        mValidationText.setText(getString(resId));
        mValidationText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onInitiationSucceeded() {
        _inputsLayoutContainer.setVisibility(View.GONE);
        mSuccessText.setVisibility(View.VISIBLE);

        _inputsLayoutContainer.setVisibility(View.GONE);
        mSuccessText.setVisibility(View.VISIBLE);

        if (mResetTimer != null) {
            mResetTimer.cancel();
        }
        // Runs 8000 ms in total with 1000 ms ticks. onTick does nothing, so only onFinish matters:
        // after eight seconds the form returns, empty.
        mResetTimer = new CountDownTimer(8000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                _inputsLayoutContainer.setVisibility(View.VISIBLE);
                mSuccessText.setVisibility(View.GONE);
                mEmailEdit.setText("");
                mUsernameText.setText("");
            }
        }.start();

    }

    @Override
    public void onInitiationFailed() {
        mValidationText.setText(R.string.error_password_reset_failure);
        mValidationText.setVisibility(View.VISIBLE);
    }
}
