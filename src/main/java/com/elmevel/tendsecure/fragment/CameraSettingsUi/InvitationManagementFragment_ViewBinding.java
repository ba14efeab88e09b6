/*
 * Connects InvitationManagementFragment's resend and delete buttons to their views in an inflated
 * layout, failing with the quoted field name if a view is missing or is not a Button. unbind sets
 * both fields to null and throws if it is called a second time.
 */
package com.elmevel.tendsecure.fragment.CameraSettingsUi;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elmevel.tendsecure.R;

public class InvitationManagementFragment_ViewBinding implements Unbinder {
  private InvitationManagementFragment target;

  /**
   * Only the two buttons are bound here; the fragment looks up its text views itself in
   * onCreateView.
   */
  @UiThread
  public InvitationManagementFragment_ViewBinding(InvitationManagementFragment target,
      View source) {
    this.target = target;

    target.resendInvitationButton = Utils.findRequiredViewAsType(source, R.id.resend_invitation_btn, "field 'resendInvitationButton'", Button.class);
    target.deleteInvitationButton = Utils.findRequiredViewAsType(source, R.id.delete_invitation_btn, "field 'deleteInvitationButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InvitationManagementFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.resendInvitationButton = null;
    target.deleteInvitationButton = null;
  }
}
