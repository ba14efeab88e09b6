/*
 * Connects CamSetupExistingUserLoginFragment to its inflated layout. The constructor looks up four
 * fields by id and casts each one to its declared type. It also attaches click listeners to four
 * views, which call the fragment's back, sign-up link, continue and sign-up button methods. Those
 * views are kept in fields so unbind can detach their listeners. unbind clears the fragment's view
 * references and listeners, and can run only once.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.view.TendNamedNobelEditText;

public class CamSetupExistingUserLoginFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind; this is how a repeated unbind is detected.
   */
  private CamSetupExistingUserLoginFragment target;

  private View backArrowView;

  private View signUpTextView;

  private View continueButtonView;

  private View signUpButtonView;

  @UiThread
  public CamSetupExistingUserLoginFragment_ViewBinding(
      final CamSetupExistingUserLoginFragment target, View source) {
    this.target = target;

    View view;
    // Fails with an exception if the id is missing or the view has another type; the description
    // string names the field in that message.
    target._username = Utils.findRequiredViewAsType(source, R.id.username_field, "field '_username'", TendNamedNobelEditText.class);
    target.mPasswordEditText = Utils.findRequiredViewAsType(source, R.id.password_edit, "field 'mPasswordEditText'", EditText.class);
    target.mValidationText = Utils.findRequiredViewAsType(source, R.id.validation_text, "field 'mValidationText'", TextView.class);
    target.passwordVisibilityCheckBox = Utils.findRequiredViewAsType(source, R.id.password_visibility_checkbox, "field 'passwordVisibilityCheckBox'", CheckBox.class);
    // Only the clickable views are kept, because only they hold listeners that unbind must remove.
    view = Utils.findRequiredView(source, R.id.camera_setup_back_arrow, "method 'popFromBackStack'");
    backArrowView = view;
    // The debouncing listener drops rapid repeated taps, so one burst of taps does not call the
    // method several times.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.popFromBackStack();
      }
    });
    view = Utils.findRequiredView(source, R.id.sign_up_text_view, "method 'showSignUpFrag'");
    signUpTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showSignUpFrag();
      }
    });
    // The continue button triggers doLogin, the same method as the keyboard's Done action.
    view = Utils.findRequiredView(source, R.id.continue_button, "method 'doLogin'");
    continueButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.doLogin();
      }
    });
    view = Utils.findRequiredView(source, R.id.sign_up_button, "method 'toSignUpPage'");
    signUpButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.toSignUpPage();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CamSetupExistingUserLoginFragment target = this.target;
    // A second unbind call throws instead of silently clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears the fragment's view fields; afterwards, fragment code that touches them must handle
    // null, as afterTextChanged does.
    target._username = null;
    target.mPasswordEditText = null;
    target.mValidationText = null;
    target.passwordVisibilityCheckBox = null;

    // Removing the listeners stops the views from keeping the fragment reachable through the
    // anonymous listener classes.
    backArrowView.setOnClickListener(null);
    backArrowView = null;
    signUpTextView.setOnClickListener(null);
    signUpTextView = null;
    continueButtonView.setOnClickListener(null);
    continueButtonView = null;
    signUpButtonView.setOnClickListener(null);
    signUpButtonView = null;
  }
}
