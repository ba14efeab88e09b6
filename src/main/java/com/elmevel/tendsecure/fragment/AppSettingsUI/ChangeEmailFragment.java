/*
 * Lets the signed-in user change their account email, or resend the verification email when they
 * submit their current unverified address. Once the activity is created, it initializes the users
 * SDK and requests the current user; the retrieval callback stores that user and fills the edit
 * field. Submit validates the new address against the stored user's email, sets it on the user
 * object and asks the SDK to update the user. If the update fails, the previous email is put back
 * on the object. A successful update or resend hides the button and shows a sent message.
 */
package com.elmevel.tendsecure.fragment.AppSettingsUI;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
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
import com.renriza.mobilesdk.RenrizaUser;
import com.renriza.mobilesdk.UsersManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.util.Utils;

public class ChangeEmailFragment extends AppSettingsBaseFragment
        implements FragmentOnBackPressedListener, UsersManager.EmailVerificationListener, TextWatcher, View.OnClickListener, UsersManager.OnUserRetrievalFinishedListener, UsersManager.OnUserUpdateListener {

    private EditText mEmailEdit;

    /**
     * Package-private. initViews changes its label to the resend text when the current user's
     * email is not verified.
     */
    Button submit;

    /**
     * Null until onUserRetrievalSucceeded runs; changeEmail does nothing while it is null.
     */
    private RenrizaUser mCurrentUser;

    /**
     * The email held before the last update attempt, used to restore mCurrentUser if the update
     * fails.
     */
    private String mPreviousEmail;

    private TextView mValidationText;

    @Override
    protected String getTitle() {
        return getString(R.string.change_email_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_email, container, false);
        initViews(view);
        return view;
    }


    public void initViews(View rootView) {
        mValidationText = (TextView) rootView.findViewById(R.id.email_validation_text);
        mEmailEdit = (EditText) rootView.findViewById(R.id.account_email_edit);
        mEmailEdit.addTextChangedListener(this);
        submit = (Button) rootView.findViewById(R.id.change_email_btn);
        RenrizaUser currentUser;
        // If reading the current user throws, the error is printed and the button keeps its
        // default label.
        try {
            currentUser = AuthenticationManager.getInstance().getCurrentUser();
            if (currentUser != null) {
                if (!currentUser.getKeyEmailVerified())
                    submit.setText(R.string.resend_email);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        submit.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initUsersManagerAPI();
    }

    public void initUsersManagerAPI() {
        UsersManager.init();
        UsersManager.getInstance().retrieveCurrentUser(this);
    }

    @Override
    public void onBackPressed() {
        getFragmentManager().popBackStack();
    }


    @Override
    public void afterTextChanged(Editable s) {
        // Any edit hides the previous validation or sent message.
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
        if (v.getId() == R.id.change_email_btn) {
            changeEmail();
        }
    }

    /**
     * Hiding the button stops a second request after success. The message reuses the validation
     * text view, recoloured black.
     */
    public void emailSendMessage(){
        submit.setVisibility(View.GONE);
        mValidationText.setText(R.string.email_sent_message);
        mValidationText.setVisibility(View.VISIBLE);
        mValidationText.setTextColor(Color.BLACK);
    }


    public void changeEmail() {
        String newEmail = mEmailEdit.getText().toString();
        String oldEmail = "";
        // If no user has been loaded yet, the click is ignored without any message.
        if (mCurrentUser != null) {
            oldEmail = mCurrentUser.getEmail();
            if (isValidInput(newEmail, oldEmail)) {
                doChangeEmail(newEmail);
            }
        }
    }

    public void doChangeEmail(String newEmail) {
        if (mCurrentUser != null) {
            // The new email is set on the user object before the request, and onUserUpdateFailed
            // restores mPreviousEmail.
            mPreviousEmail = mCurrentUser.getEmail();
            mCurrentUser.setEmail(newEmail);
            UsersManager.getInstance().updateCurrentUser(this);
        }
    }

    /**
     * Checks run in order: empty, bad format, then same as the current email. For example,
     * entering the current address while it is unverified sends a new verification email and
     * returns false, so doChangeEmail is not called; if it is already verified, the same-email
     * error is shown instead.
     */
    public boolean isValidInput(String newEmail, String currentEmail) {
        if (Utils.isEmpty(newEmail)) {
            showValidation(R.string.error_email_empty);
            return false;
        } else if (!Utils.isEmailValid(newEmail)) {
            showValidation(R.string.error_invalid_email);
            return false;
        } else if (Utils.isEqual(newEmail, currentEmail)) {
            if (!AuthenticationManager.getInstance().getCurrentUser().getKeyEmailVerified()) {
                UsersManager.getInstance().resendEmailVerification(this);
            } else {
                showValidation(R.string.error_email_cannot_be_same);
            }
            return false;
        }
        return true;
    }

    public void showValidation(int msgResId) {
        mValidationText.setText(getString(msgResId));
        mValidationText.setVisibility(View.VISIBLE);
    }

    public void loadCurrentUser(RenrizaUser loadCurrentUser) {
        if (loadCurrentUser != null) {
            // The field is filled from the manager's current user; the payload argument is only
            // checked for null.
            mCurrentUser = UsersManager.getInstance().getCurrentUser();
            mEmailEdit.setText(mCurrentUser.getEmail());
        }
    }

    @Override
    public void onUserRetrievalSucceeded(RenrizaUser payload) {
        // Callbacks can arrive after the screen has closed, so UI work is skipped when the
        // activity is no longer alive.
        if (!Utils.isActivityAlive(getActivity())) return;
        loadCurrentUser(payload);
    }

    @Override
    public void onUserRetrievalFailed(int errorMessage, ErrorResponse response) {
        if (!Utils.isActivityAlive(getActivity())) return;
        showValidation(R.string.error_user_info_failed);
    }

    @Override
    public void onUserUpdateSucceeded() {
        if (!Utils.isActivityAlive(getActivity())) return;
        Toast.makeText(getActivity(), R.string.success_email_changed, Toast.LENGTH_LONG).show();
        emailSendMessage();
    }

    @Override
    public void onUserUpdateFailed(int errorStringId, ErrorResponse u) {
        // The rollback runs before the liveness check, so the user object is restored even if the
        // screen has closed.
        if (mCurrentUser != null && mPreviousEmail != null) {
            mCurrentUser.setEmail(mPreviousEmail);
        }
        if (!Utils.isActivityAlive(getActivity())) return;
        showValidation(R.string.error_email_change_failed);
    }

    @Override
    public void onEmailVerificationSucceeded() {
        emailSendMessage();
    }

    @Override
    public void onEmailVerificationFailed(int errorCode, ErrorResponse response) {
        if (!Utils.isActivityAlive(getActivity())) return;
        Toast toast = Toast.makeText(getContext(), "Email verification failed", Toast.LENGTH_SHORT);
        toast.show();
    }
}
