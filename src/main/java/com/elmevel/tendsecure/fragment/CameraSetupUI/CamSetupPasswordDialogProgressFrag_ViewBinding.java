/*
 * Wires the dialog's _progress field to the R.id.progress view and clears it again on unbind.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.view.TendDottedProgress;

public class CamSetupPasswordDialogProgressFrag_ViewBinding implements Unbinder {
  private CamSetupPasswordDialogProgressFrag target;

  @UiThread
  public CamSetupPasswordDialogProgressFrag_ViewBinding(CamSetupPasswordDialogProgressFrag target,
      View source) {
    this.target = target;

    // Throws if the layout has no view with this id or the view is not a TendDottedProgress.
    target._progress = Utils.findRequiredViewAsType(source, R.id.progress, "field '_progress'", TendDottedProgress.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CamSetupPasswordDialogProgressFrag target = this.target;
    // A second unbind throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._progress = null;
  }
}
