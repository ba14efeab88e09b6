/*
 * Change-password screen: it checks the old and new passwords locally, sends the change to the
 * authentication service, and on success saves the new credentials to the account manager and
 * closes the activity. The success callback takes no arguments, so the new password is kept in
 * mPendingNewPassword between the request and the callback. Any edit in either field hides the
 * current validation message.
 */
package com.elmevel.tendsecure.fragment.AppSettingsUI;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.RenrizaAccountManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.util.Utils;

public class ChangePasswordFragment extends AppSettingsBaseFragment
        implements FragmentOnBackPressedListener, TextWatcher, View.OnClickListener,
        AuthenticationManager.ChangePasswordListener {

    private EditText mOldPasswordEdit;

    private EditText mNewPasswordEdit;

    private TextView mValidationText;

    /**
     * Set just before the request is sent and read in onChangePasswordSucceeded.
     */
    private String mPendingNewPassword;



    @Override
    protected String getTitle() {
        return getString(R.string.change_password_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        initViews(view);
        return view;
    }


    public void initViews(View rootView) {
        mValidationText = (TextView) rootView.findViewById(R.id.account_password_validation_text);
        mOldPasswordEdit = (EditText) rootView.findViewById(R.id.account_old_password_edit);
        mNewPasswordEdit = (EditText) rootView.findViewById(R.id.account_new_password_edit);
        mOldPasswordEdit.addTextChangedListener(this);
        mNewPasswordEdit.addTextChangedListener(this);
        Button submit = (Button) rootView.findViewById(R.id.account_change_password_btn);
        submit.setOnClickListener(this);
    }


    @Override
    public void onBackPressed() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void afterTextChanged(Editable s) {
        mValidationText.setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.account_change_password_btn) {
            changePassword();
        }
    }

    public void changePassword() {
        String oldPassword = mOldPasswordEdit.getText().toString();
        String newPassword = mNewPasswordEdit.getText().toString();
        if (isValidInput(oldPassword, newPassword))
            doChangePassword(oldPassword, newPassword);
    }

    public void doChangePassword(String oldPassword, String newPassword) {
        mPendingNewPassword = newPassword;
        AuthenticationManager.getInstance().changePassword(oldPassword, newPassword,
            this);
    }

    /**
     * Checks run in order and stop at the first failure, showing its message: old password empty,
     * new password empty, old password not equal to the stored account password, new password too
     * weak for the username, new password containing part of the username. For example, a correct
     * old password with an empty new one shows the new-password-required message and sends
     * nothing.
     */
    public boolean isValidInput(String oldPassword, String newPassword) {
        String currentPassword = RenrizaAccountManager.getInstance().getPassword();
        String currentUsername = RenrizaAccountManager.getInstance().getUsername();

        if (TextUtils.isEmpty(oldPassword)) {
            showValidation(R.string.old_password_is_required);
            return false;
        }
        if (TextUtils.isEmpty(newPassword)) {
            showValidation(R.string.new_password_is_required);
            return false;
        }
        // The old password is compared with the locally stored one, so a mismatch is reported
        // without any server call.
        if (!currentPassword.equals(oldPassword)) {
            showValidation(R.string.error_old_password_not_matched);
            return false;
        }

        if (!Utils.isPasswordStrongEnough(currentUsername, newPassword)) {
            showValidation(R.string.error_password_length);
            return false;
        }
        if (Utils.isPartialUsernameInPassword(currentUsername, newPassword)) {
            showValidation(R.string.error_password_in_username);
            return false;
        }
        return true;
    }

    public void showValidation(int msgResId) {
        // Exceptions, such as getResources throwing when the fragment is no longer attached, are
        // printed rather than thrown.
        try {
            mValidationText.setVisibility(View.VISIBLE);
            mValidationText.setText(this.getResources().getString(msgResId));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

        @Override
    public void onChangePasswordSucceeded() {
        // The new password is the one sent with the request, so the stored account matches
        // the password set on the server.
        String currentUsername = RenrizaAccountManager.getInstance().getUsername();
        String newPassword = mPendingNewPassword;
        // Saved under the username already stored, so only the password changes.
        RenrizaAccountManager.getInstance().saveAccount(currentUsername, newPassword);
        FragmentActivity activity = getActivity();
        // If the fragment has detached before the callback, the credentials are still saved but
        // there is no toast and no finish.
        if (activity != null) {
            Toast.makeText(activity, R.string.success_password_changed, Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }

    @Override
    public void onChangePasswordFailed(int errorMessage, ErrorResponse response) {
        showValidation(R.string.error_password_change_failed);
    }
}
