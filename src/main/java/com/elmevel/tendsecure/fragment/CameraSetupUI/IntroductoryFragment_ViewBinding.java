/*
 * Wires IntroductoryFragment to its inflated layout. The constructor looks up four views by id,
 * stores the setting and share views into the fragment's fields, and gives each view a debouncing
 * click listener that calls the matching fragment method. unbind undoes all of this and may run
 * only once.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elmevel.tendsecure.R;

public class IntroductoryFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind. unbind uses it as the guard against a second call.
   */
  private IntroductoryFragment target;

  /**
   * Each of these view fields keeps a view whose listener was set, so unbind can remove that
   * listener later.
   */
  private View view2131296734;

  private View view2131296750;

  private View view2131296348;

  private View view2131296567;

  @UiThread
  public IntroductoryFragment_ViewBinding(final IntroductoryFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with the quoted description if the layout lacks the id, so all four
    // ids must exist in the layout.
    view = Utils.findRequiredView(source, R.id.setting_cam_btn, "field '_settingCamBtn' and method 'startCamSetup'");
    target._settingCamBtn = view;
    view2131296734 = view;
    // The debouncing listener ignores a repeat click that arrives in quick succession, so one tap
    // starts the setup activity once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startCamSetup();
      }
    });
    view = Utils.findRequiredView(source, R.id.share_cam_btn, "field '_shareCamBtn' and method 'continueCamSharingProcess'");
    target._shareCamBtn = view;
    view2131296750 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.continueCamSharingProcess();
      }
    });
    // The buy and login views are bound only to methods, not stored into fragment fields.
    view = Utils.findRequiredView(source, R.id.buy_btn, "method 'redirectToBuyCam'");
    view2131296348 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.redirectToBuyCam();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_btn, "method 'goToLoginScreen'");
    view2131296567 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToLoginScreen();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    IntroductoryFragment target = this.target;
    // A second unbind throws rather than clearing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._settingCamBtn = null;
    target._shareCamBtn = null;

    // Removing each listener drops the anonymous listener that holds the final target reference.
    view2131296734.setOnClickListener(null);
    view2131296734 = null;
    view2131296750.setOnClickListener(null);
    view2131296750 = null;
    view2131296348.setOnClickListener(null);
    view2131296348 = null;
    view2131296567.setOnClickListener(null);
    view2131296567 = null;
  }
}
