/*
 * Attaches a click listener to the login button that calls goToLoginPage, and detaches it on
 * unbind.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elmevel.tendsecure.R;

public class CamSetupStuartCongratulationFragment_ViewBinding implements Unbinder {
  private CamSetupStuartCongratulationFragment target;

  /**
   * Keeps the bound button so unbind can remove its listener.
   */
  private View view2131296567;

  @UiThread
  public CamSetupStuartCongratulationFragment_ViewBinding(final CamSetupStuartCongratulationFragment target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.login_btn, "method 'goToLoginPage'");
    view2131296567 = view;
    // DebouncingOnClickListener drops rapid repeated clicks, so a double tap does not run
    // goToLoginPage twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToLoginPage();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second unbind throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131296567.setOnClickListener(null);
    view2131296567 = null;
  }
}
