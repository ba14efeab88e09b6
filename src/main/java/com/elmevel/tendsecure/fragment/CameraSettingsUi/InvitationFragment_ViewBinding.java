/*
 * Connects InvitationFragment's fields and share button to the views of an inflated layout and
 * later releases them. The constructor looks up each required view by id, failing with the quoted
 * field or method name if a view is missing or of the wrong type. It also puts a debouncing click
 * listener on share_btn that calls submit. unbind clears those fields and the listener, and throws
 * if called a second time.
 */
package com.elmevel.tendsecure.fragment.CameraSettingsUi;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elmevel.tendsecure.R;

public class InvitationFragment_ViewBinding implements Unbinder {
  private InvitationFragment target;

  /**
   * Kept so that unbind can detach the click listener from share_btn.
   */
  private View view2131296749;

  @UiThread
  public InvitationFragment_ViewBinding(final InvitationFragment target, View source) {
    this.target = target;

    View view;
    target._emailEditText = Utils.findRequiredViewAsType(source, R.id.invitaion_email_address_edit_text, "field '_emailEditText'", EditText.class);
    target._invitationMsgEditText = Utils.findRequiredViewAsType(source, R.id.invitation_body_edit_text, "field '_invitationMsgEditText'", EditText.class);
    target._invitationDescr = Utils.findRequiredViewAsType(source, R.id.invitation_descr, "field '_invitationDescr'", TextView.class);
    target._accessLevelSelection = Utils.findRequiredView(source, R.id.access_level_selection, "field '_accessLevelSelection'");
    view = Utils.findRequiredView(source, R.id.share_btn, "method 'submit'");
    view2131296749 = view;
    // Debouncing drops rapid repeated taps, so a double tap does not call submit twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.submit();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    InvitationFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._emailEditText = null;
    target._invitationMsgEditText = null;
    target._invitationDescr = null;
    target._accessLevelSelection = null;

    view2131296749.setOnClickListener(null);
    view2131296749 = null;
  }
}
