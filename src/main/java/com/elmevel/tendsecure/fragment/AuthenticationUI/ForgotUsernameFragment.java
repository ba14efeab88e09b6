/*
 * Takes an email address, checks it locally, then asks the SDK's AuthenticationManager to start
 * username recovery, with this fragment as listener. On success the input block is replaced by a
 * success message for eight seconds, after which a CountDownTimer restores the form and clears the
 * field; on failure an error text is shown. Any edit hides the error text, onResume resets the
 * form and onDestroyView cancels a running timer. The login link moves the host AccountActivity
 * back one page.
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

public class ForgotUsernameFragment extends Fragment
        implements View.OnClickListener, TextWatcher, AuthenticationManager.ForgotUsernameListener {

    private EditText mEmailEdit;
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
        final View view = inflater.inflate(R.layout.fragment_forget_username, container, false);

        initViews(view);
        return view;
    }

    public void initViews(View view) {
        mValidationText = (TextView) view.findViewById(R.id.email_validation_text);
        mEmailEdit = (EditText) view.findViewById(R.id.email_edit);

        mEmailEdit.addTextChangedListener(this);

        mSuccessText = (TextView) view.findViewById(R.id.success_text_view);

        _inputsLayoutContainer = (LinearLayout) view.findViewById(R.id.inputs_layout_container);

        Button resetUserNameButton = (Button) view.findViewById(R.id.submit_btn);
        TextView log_in_text = (TextView) view.findViewById(R.id.login_text);

        resetUserNameButton.setOnClickListener(this);
        log_in_text.setOnClickListener(this);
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_btn:
                doForgotUsername();
                break;
            case R.id.login_text:
                showPreviousFrag();
                break;
            default:
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        _inputsLayoutContainer.setVisibility(View.VISIBLE);
        mSuccessText.setVisibility(View.GONE);
        // Clearing the field fires afterTextChanged, which hides any message left on screen.
        mEmailEdit.setText("");
    }

    @Override
    public void onDestroyView() {
        if (mResetTimer != null) {
            mResetTimer.cancel();
            mResetTimer = null;
        }
        super.onDestroyView();
    }

    /**
     * The cast requires the host to be AccountActivity; any other host throws ClassCastException.
     */
    private void showPreviousFrag() {
        ((AccountActivity) getActivity()).previousPage();
    }

    /**
     * Trims the email and sends the request only when local validation passes.
     */
    private void doForgotUsername() {
        String email = mEmailEdit.getText().toString().trim();
        if (hasValidInput(email)) {
            resetUsername(email);
        }
    }

    /**
     * Uses the existing AuthenticationManager instance without init() and passes no server URL.
     */
    public void resetUsername(String email) {
        AuthenticationManager authManager = AuthenticationManager.getInstance();
        authManager.initiateForgotUsername(email, this);
    }

    /**
     * An empty email is reported as error_email_empty before the format check runs, so a blank
     * field never shows error_invalid_email.
     */
    private boolean hasValidInput(String email) {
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
    public void onInitiateForgotUsernameSucceeded() {
        _inputsLayoutContainer.setVisibility(View.GONE);
        mSuccessText.setVisibility(View.VISIBLE);
        if (mResetTimer != null) {
            mResetTimer.cancel();
        }
        // Runs 8000 ms in total with 1000 ms ticks. onTick does nothing, so after eight seconds
        // the form reappears with an empty email field.
        mResetTimer = new CountDownTimer(8000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                _inputsLayoutContainer.setVisibility(View.VISIBLE);
                mSuccessText.setVisibility(View.GONE);
                mEmailEdit.setText("");
            }
        }.start();
    }

    @Override
    public void onInitiateForgotUsernameFailed() {
        mValidationText.setText(R.string.error_forgot_username_failed);
        mValidationText.setVisibility(View.VISIBLE);
    }


}
