/*
 * Binds the views and click handlers of CamSetupAccountCreationFragment's layout when
 * ButterKnife.bind runs. The constructor assigns each annotated field from the source view,
 * failing if a required view is missing or of the wrong type, and wires four clickable views to
 * the fragment's methods through debouncing listeners. The clicked views are kept in fields so
 * unbind can detach their listeners; unbind also nulls the fragment's fields and works only once.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.view.TendNamedNobelEditText;

public class CamSetupAccountCreationFragment_ViewBinding implements Unbinder {
  private CamSetupAccountCreationFragment target;

  /**
   * Each of these view fields holds one clicked view, kept only so unbind can remove its listener.
   */
  private View view2131296375;

  private View view2131296272;

  private View view2131296568;

  private View view2131296280;

  @UiThread
  public CamSetupAccountCreationFragment_ViewBinding(final CamSetupAccountCreationFragment target,
      View source) {
    this.target = target;

    View view;
    target._username = Utils.findRequiredViewAsType(source, R.id.username_field, "field '_username'", TendNamedNobelEditText.class);
    target._email = Utils.findRequiredViewAsType(source, R.id.email_field, "field '_email'", TendNamedNobelEditText.class);
    target._validationText = Utils.findRequiredViewAsType(source, R.id.account_validation_text, "field '_validationText'", TextView.class);
    target._subscribeCheckBox = Utils.findRequiredViewAsType(source, R.id.subscribe_checkbox, "field '_subscribeCheckBox'", CheckBox.class);
    // The sign-up button is both a field and a click target, so it is found once, cast for the
    // field and then given its listener.
    view = Utils.findRequiredView(source, R.id.account_signup_btn, "field '_singupButton' and method 'doSignUp'");
    target._singupButton = Utils.castView(view, R.id.account_signup_btn, "field '_singupButton'", Button.class);
    view2131296280 = view;
    // ButterKnife's DebouncingOnClickListener ignores further clicks that arrive right after one
    // it has handled, so a quick double tap calls doSignUp once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doSignUp();
      }
    });
    target._passwordEditText = Utils.findRequiredViewAsType(source, R.id.account_password_edit, "field '_passwordEditText'", EditText.class);
    target.mReadAgreedCheckBox = Utils.findRequiredViewAsType(source, R.id.mReadAgreedCheckBox, "field 'mReadAgreedCheckBox'", CheckBox.class);
    // The back arrow, the login text and the login button only get click handlers; no fragment
    // field refers to them.
    view = Utils.findRequiredView(source, R.id.camera_setup_back_arrow, "method 'popFromBackStack'");
    view2131296375 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.popFromBackStack();
      }
    });
    view = Utils.findRequiredView(source, R.id.account_login_text, "method 'showNextFrag'");
    view2131296272 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showNextFrag();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_button, "method 'toLoginPage'");
    view2131296568 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toLoginPage();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CamSetupAccountCreationFragment target = this.target;
    // A second unbind finds target already null and throws, so bindings are cleared exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the fields this class assigned are cleared; mReadAgreedCheckBoxText was set by the
    // fragment itself and is left alone.
    target._username = null;
    target._email = null;
    target._validationText = null;
    target._subscribeCheckBox = null;
    target._singupButton = null;
    target._passwordEditText = null;
    target.mReadAgreedCheckBox = null;

    // Removing each listener releases the anonymous listener, which holds a reference to the
    // fragment.
    view2131296280.setOnClickListener(null);
    view2131296280 = null;
    view2131296375.setOnClickListener(null);
    view2131296375 = null;
    view2131296272.setOnClickListener(null);
    view2131296272 = null;
    view2131296568.setOnClickListener(null);
    view2131296568 = null;
  }
}
