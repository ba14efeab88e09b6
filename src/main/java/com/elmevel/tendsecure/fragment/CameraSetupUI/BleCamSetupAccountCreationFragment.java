/*
 * Runs the sign-up page of camera setup. It validates the username, email, password and agreement
 * checkbox, then sends an owner sign-up through DeviceBluetoothSetupManager with this fragment as
 * the result listener. Editing the username or password field, or ticking the agreement box,
 * reruns validation, and the sign-up button is enabled only when every check passes. A sign-up tap
 * first pings the internet and stores the values, so the request can be resent after a Bluetooth
 * reconnect while pageStatus is COMMANDING. On success, an email-verification dialog appears, and
 * its Ok button moves on, after a delay, to a screen picked by deviceTypeId.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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

import com.renriza.mobilesdk.DeviceBluetoothSetupManager;
import com.renriza.mobilesdk.DeviceNativeSetupManager;
import com.renriza.mobilesdk.DeviceSetupResponse;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.RenrizaAccountManager;
import com.renriza.mobilesdk.RenrizaUser;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.adapter.BleAccountContainerPagerAdapter;
import com.elmevel.tendsecure.listener.BleCamConnectionListener;
import com.elmevel.tendsecure.util.InternetConnHelper;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;

import java.util.Locale;
import java.util.regex.Pattern;

public class BleCamSetupAccountCreationFragment extends BleCamSetupBaseFragment implements
  DeviceNativeSetupManager.OwnerSignupListener, BleCamConnectionListener,
  BleAccountContainerPagerAdapter.ItemNavigationSetter, TextWatcher, View.OnClickListener {
  private EditText mUsernameEdit;
  private EditText mEmailEdit;
  private EditText mPasswordEdit;
  private EditText mConfirmPasswordEdit;
  Button mSignUpButton;
  private CheckBox mSubscribeCheckBox;
  private TextView mValidationText;
  private BleAccountContainerPagerAdapter.OnItemNavigationListener mOnItemNavigationListener;
  private String mUsername;
  private String mEmail;
  private String mPassword;
  private boolean mIsSubscribed;
  /**
   * Tracks the sign-up request: COMMANDING while a request is out, DONE after success, and IDLE
   * again after failure. onDeviceConnectionChanged resends only in COMMANDING.
   */
  private enum PageStatus {IDLE, CHECKING, COMMANDING, DONE}
  private PageStatus pageStatus = PageStatus.IDLE;
  private TextView mPrivacyText;
  private CheckBox mReadAgreedCheckBox;
  private TextView mReadAgreedCheckBoxText;
  /**
   * Created with the fragment, so it posts to the looper of the constructing thread. onDestroyView
   * clears its pending navigation.
   */
  private final Handler mNavigationHandler = new Handler();

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_ble_cam_setup_account_creation, container, false);
    return v;
  }

  @Override
  public void onDestroyView() {
    // Dropping queued callbacks here stops the delayed goToNextScreen from touching
    // mValidationText or moving fragments after the view is gone.
    mNavigationHandler.removeCallbacksAndMessages(null);
    super.onDestroyView();
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mUsernameEdit = (EditText)view.findViewById(R.id.account_username_edit);
    // Only the username and password fields get this watcher, so edits to the email field do not
    // trigger live validation.
    mUsernameEdit.addTextChangedListener(this);
    mEmailEdit = (EditText)view.findViewById(R.id.email_field);
    mPasswordEdit = (EditText)view.findViewById(R.id.account_password_edit);
    mPasswordEdit.addTextChangedListener(this);
    mSubscribeCheckBox = (CheckBox)view.findViewById(R.id.subscribe_checkbox);
    mValidationText = (TextView)view.findViewById(R.id.account_validation_text);
    mSignUpButton = (Button)view.findViewById(R.id.account_signup_btn);
    mSignUpButton.setOnClickListener(this);

    Button loginButton = (Button) view.findViewById(R.id.login_button);
    loginButton.setOnClickListener(this);

    mReadAgreedCheckBox = (CheckBox)view.findViewById(R.id.mReadAgreedCheckBox);
    mReadAgreedCheckBoxText = (TextView)view.findViewById(R.id.mReadAgreedCheckBoxText);

    linkifyText();

    // Ticking the agreement box runs the full validation, which also sets the sign-up button's
    // enabled state.
    mReadAgreedCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mReadAgreedCheckBox.isChecked()) {
          checkNow();
        }
        else {
          mReadAgreedCheckBox.isChecked();
        }
      }
    });
  }



  @Override
  public void onResume() {
    super.onResume();

    TendAmplitude.logEvent(Keys.amplitudeOnboardingSignupView);
  }

  private void linkifyText() {
    String completeText = getString(R.string.terms_privacy_policy_text);
    String strPrivacyPolicy = getString(R.string.privacy_policy);
    String strTermsOfService = getString(R.string.terms_of_services);
    String strBiometricRelease = getString(R.string.biometric_data_release);

    // The template takes three format arguments in this order: privacy policy, terms of service,
    // biometric data release.
    completeText = String.format(completeText, strPrivacyPolicy, strTermsOfService, strBiometricRelease);

    // Each label is compiled as a regular expression, so it matches its own text literally only
    // while the label holds no regex metacharacters.
    Pattern patternPrivacy = Pattern.compile(strPrivacyPolicy);
    Pattern patternTerms = Pattern.compile(strTermsOfService);
    Pattern patternBiometric = Pattern.compile(strBiometricRelease);

    mReadAgreedCheckBoxText.setText(Html.fromHtml(completeText));
    // Linkify builds each link from the scheme prefix followed by the matched label text. The
    // three calls add links to the HTML text already set above.
    Linkify.addLinks(mReadAgreedCheckBoxText, patternPrivacy, "com.elmevel.tendsecure.tendpolicy://");
    Linkify.addLinks(mReadAgreedCheckBoxText, patternTerms, "com.elmevel.tendsecure.tendpolicy://");
    Linkify.addLinks(mReadAgreedCheckBoxText, patternBiometric, "com.elmevel.tendsecure.tendpolicy://");
  }


  /**
   * Passes this page's class up so the container can map it to the page to show. Nothing happens
   * before the listener is set.
   */
  private void gotoLoginPage() {
    if (mOnItemNavigationListener != null) {
      mOnItemNavigationListener.onItemNavigation(getClass());
    }
  }

  /**
   * Holds the email from the last sign-up attempt; showAlert reads it for the verification
   * message.
   */
  String e_mail;

  public void doSignUp() {

    // The username is taken untrimmed here, while the password and email are trimmed.
    final String username = mUsernameEdit.getText().toString();
    final String password = mPasswordEdit.getText().toString().trim();
    e_mail = mEmailEdit.getText().toString().trim();
    final boolean isSubscribed = mSubscribeCheckBox.isChecked();

    if (!hasValidInput(username, password, e_mail)) {
      return;
    }

    // The button is disabled before the ping so a second tap cannot start another attempt. The
    // ping-failure and sign-up-failure handlers turn it back on.
    mSignUpButton.setEnabled(false);

    InternetConnHelper.pingInternetService(getActivity(), new InternetConnHelper.OnInternetPingListener() {

      @Override
      public void onInternetPingSucceeded() {
        signUp(username, password, e_mail, isSubscribed);
      }

      @Override
      public void onInternetPingFailed() {
        // The ping result can arrive after the user has left. If the activity is gone, the view is
        // not touched.
        if (!Utils.isActivityAlive(getActivity())) {
          return;
        }
        Utils.hideProgress(getFragmentManager());
        showValidation(R.string.error_server_connection_lost);
        mSignUpButton.setEnabled(true);
      }
    });
  }

  /**
   * Checks run in a fixed order and stop at the first failure, whose message is shown. The order
   * is: username (empty, first character, allowed characters, whitespace), then email (empty,
   * format), then password (empty, strength against the username, containing part of the
   * username), and finally the agreement box. Example: an empty username together with a bad email
   * shows only username_required.
   */
  private boolean hasValidInput(String userName, String password, String email) {
    boolean is_read_agreed = mReadAgreedCheckBox.isChecked();
    if (Utils.isEmpty(userName)) {
      showValidation(R.string.username_required);
      return false;
    } else if (!Utils.isFirstCharDigitOrLetter(userName)) {
      showValidation(R.string.error_first_char_wrong);
      return false;
    } else if (!Utils.isWhiteListedChar(userName)) {
      showValidation(R.string.error_unwanted_character);
      return false;
    } else if (Utils.isContainWhiteSpace(userName)) {
      showValidation(R.string.error_no_white_space);
      return false;
    }
    if (Utils.isEmpty(email)) {
      showValidation(R.string.email_required);
      return false;
    } else if (!Utils.isEmailValid(email)) {
      showValidation(R.string.error_invalid_email);
      return false;
    }
    if (Utils.isEmpty(password)) {
      showValidation(R.string.password_required);
      return false;
    } else if (!Utils.isPasswordStrongEnough(userName, password)) {
      showValidation(R.string.error_password_length);
      return false;
    } else if (Utils.isPartialUsernameInPassword(userName, password)) {
      showValidation(R.string.error_password_in_username);
      return false;
    } else if(!is_read_agreed) {
      showValidation(R.string.error_read_agreed);
      return false;
    }

    return true;
  }

  public void unShowValidation() {
    mValidationText.setText("");
    mValidationText.setVisibility(View.INVISIBLE);
    mValidationText.setVisibility(View.GONE);
  }

  public void showValidation(int resId){
    mValidationText.setText(getString(resId));
    mValidationText.setVisibility(View.VISIBLE);
  }

  @Override public boolean isNeedReconnect() {
    return true;
  }

  public void signUp(String username, String password, String email, boolean isSubscribed) {
    hideKeyboard();
    // pageStatus goes through CHECKING to COMMANDING before the request goes out. The four values
    // are saved so onDeviceConnectionChanged can resend the same request.
    pageStatus = PageStatus.CHECKING;
    showProgressDialog(R.string.dialog_please_wait);

    this.mUsername = username;
    this.mPassword = password;
    this.mEmail = email;
    this.mIsSubscribed = isSubscribed;
    pageStatus = PageStatus.COMMANDING;
    DeviceBluetoothSetupManager.ownerSignup(new RenrizaUser(username, password, email), isSubscribed,
      Locale.getDefault(), this);
  }

  private void hideKeyboard() {
    Utils.hideKeyboard(getActivity(), mUsernameEdit);
    Utils.hideKeyboard(getActivity(), mPasswordEdit);
    Utils.hideKeyboard(getActivity(), mEmailEdit);
  }

  /**
   * Example: a deviceTypeId equal to device_type_minion_cam goes to the switch-down screen, and
   * device_type_lynx_indoor2 goes to the camera position tips. Any other id, or no arguments, goes
   * to the completion screen. The cam-setup flag is cleared first in every case.
   */
  private void goToNextScreen() {
    SharedPrefsHelper.setIsDoingCamSetup(getActivity(), false);
    final Bundle args = getArguments();
    if (hasFlipSwitch()) {
      final BleCamSetupSwitchDownFragment f = new BleCamSetupSwitchDownFragment();
      if (args != null) {
        f.setArguments(args);
      }
      moveToFragment(f, "switchDown");
      //move to cam_position tips screnn
    } else if ((args != null) && (args.getInt("deviceTypeId") == R.string.device_type_lynx_indoor2)) {
      final Fragment f = new CameraPositionTipsFragment();
      if (getArguments() != null) {
        f.setArguments(args);
      }
      moveToFragment(f, "camPosition");
    } else {
      final Fragment f = new BleCamSetupCompleteFragment();
      if (getArguments() != null) {
        f.setArguments(args);
      }
      moveToFragment(f, "complete");
    }
  }

  private boolean hasFlipSwitch() {
    final Bundle args = getArguments();
    if (args != null) {
      int typeId = args.getInt("deviceTypeId");
      // deviceTypeId holds a string resource id, so it is compared against R.string constants.
      return typeId == R.string.device_type_minion_cam || typeId == R.string.device_type_stuart_cam;
    }
    return false;
  }

  @Override
  public void setOnItemNavigationListener(BleAccountContainerPagerAdapter.OnItemNavigationListener listener) {
    mOnItemNavigationListener = listener;
  }

  @Override public void onDeviceConnectionChanged(int gattStatus, int connState) {
    // A reconnect resends the whole sign-up only while a request is pending. Reconnects after
    // success or failure, or before any attempt, are ignored.
    if (connState == BluetoothProfile.STATE_CONNECTED && pageStatus == PageStatus.COMMANDING) {
      DeviceBluetoothSetupManager.ownerSignup(new RenrizaUser(mUsername, mPassword, mEmail), mIsSubscribed,
        Locale.getDefault(), this);
    }
  }

  /**
   * The flags are saved only when an activity is attached. The account manager records the
   * username before the activity check returns, either way.
   */
  @Override public void onOwnerSignupSucceeded(DeviceSetupResponse response) {
    dismissProgressDialog();
    pageStatus = PageStatus.DONE;
    final FragmentActivity activity = getActivity();
    if (activity != null) {
      SharedPrefsHelper.setSaveAccountFromOnboard(activity, true);
      SharedPrefsHelper.setIsDoingCamSetup(activity, false);
    }

    RenrizaAccountManager.getInstance().saveAccount(mUsername, "");
    if (activity == null) {
      return;
    }
    // The dialog is shown through runOnUiThread, and only if the fragment is still attached when
    // the runnable runs.
    activity.runOnUiThread(() -> {
      if (getActivity() != null) {
        showAlert();
      }
    });
  }

  @Override public void onOwnerSignupFailed(int errorCode, final ErrorResponse err) {
    dismissProgressDialog();
    pageStatus = PageStatus.IDLE;
    final Fragment fragment = this;

    final FragmentActivity activity = getActivity();
    if (activity == null) {
      return;
    }
    // With no error list, or a null first error, the message stays empty. A first error with code
    // username-exists shows user_name_already_taken. Any other code, or no code, shows
    // error_register_failed_alert. Only the first error is examined.
    activity.runOnUiThread(() -> {
      mSignUpButton.setEnabled(true);
      String alertMsg = "";
      if (err != null && err.getErrors() != null && err.getErrors().size() > 0) {
        com.renriza.mobilesdk.Error error = err.getErrors().get(0);
        if (error != null) {
          String code = error.getCode();
          alertMsg = getString(R.string.error_register_failed_alert);
          if (code != null) {
            if (code.equals("username-exists")) {
              alertMsg = fragment.getString(R.string.user_name_already_taken);
            }
          }
        }
      }
      mValidationText.setText(alertMsg);
      mValidationText.setVisibility(View.VISIBLE);
    });
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

  @Override
  public void afterTextChanged(Editable s) {
    // With the agreement box unticked, edits only hide the validation text instead of validating.
    if(mReadAgreedCheckBox.isChecked()) {
      checkNow();
    }
    else {
      unShowValidation();
    }
  }

  /**
   * Trims all three fields, then enables the sign-up button only if hasValidInput passes. A
   * failing check also shows its message.
   */
  private void checkNow() {
    String username = mUsernameEdit.getText().toString().trim();
    String password = mPasswordEdit.getText().toString().trim();
    String email = mEmailEdit.getText().toString().trim();

    if (hasValidInput(username, password, email)) {
      mValidationText.setVisibility(View.GONE);
      mSignUpButton.setEnabled(true);
    } else {
      mSignUpButton.setEnabled(false);
    }
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) { }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.account_signup_btn:
        doSignUp();
        break;
      case R.id.login_button:
        gotoLoginPage();
        break;
    }
  }

  private void showAlert() {
    AlertDialog.Builder TypeError = new AlertDialog.Builder(getContext());
    // The dialog is not cancelable, so the user must press Ok to continue setup.
    TypeError.setCancelable(false);
    TypeError.setTitle(getString(R.string.verify_your_email));
    TypeError.setMessage(getString(R.string.verify_email_message, e_mail));
    TypeError.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Navigation waits 2000 ms after Ok. The pending runnable is removed if the view is
        // destroyed first.
        mNavigationHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            mValidationText.setVisibility(View.GONE);
            goToNextScreen();
          }
        }, 2000);
      }
    });
    AlertDialog alert = TypeError.create();
    alert.show();
  }
}
