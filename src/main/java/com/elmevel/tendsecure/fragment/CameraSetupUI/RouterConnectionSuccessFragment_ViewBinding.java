/*
 * Binds RouterConnectionSuccessFragment to its layout. The constructor looks up the two account
 * buttons and casts them into the fragment's SquareButtonCell fields, then looks up the back
 * arrow. It attaches debouncing click listeners that call showExistingUser, showCreateNewUser and
 * onBackPressed. unbind clears the fields and listeners, and a second call throws.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.view.SquareButtonCell;

public class RouterConnectionSuccessFragment_ViewBinding implements Unbinder {
  /**
   * Held until unbind, where it becomes null and serves as the already-cleared marker.
   */
  private RouterConnectionSuccessFragment target;

  /**
   * These view fields keep the listened-to views only so that unbind can detach their listeners.
   */
  private View view2131296465;

  private View view2131296605;

  private View view2131296375;

  @UiThread
  public RouterConnectionSuccessFragment_ViewBinding(final RouterConnectionSuccessFragment target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.existing_user, "field '_existingUserButton' and method 'showExistingUser'");
    // castView fails with the quoted description if the view at existing_user is not a
    // SquareButtonCell.
    target._existingUserButton = Utils.castView(view, R.id.existing_user, "field '_existingUserButton'", SquareButtonCell.class);
    view2131296465 = view;
    // Debouncing stops a quick double tap from pushing the account container twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showExistingUser();
      }
    });
    view = Utils.findRequiredView(source, R.id.new_user, "field '_newUserButton' and method 'showCreateNewUser'");
    target._newUserButton = Utils.castView(view, R.id.new_user, "field '_newUserButton'", SquareButtonCell.class);
    view2131296605 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCreateNewUser();
      }
    });
    // The back arrow is bound only to a method, so the fragment has no field for it.
    view = Utils.findRequiredView(source, R.id.camera_setup_back_arrow, "method 'onBackPressed'");
    view2131296375 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackPressed();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RouterConnectionSuccessFragment target = this.target;
    // This guard makes unbind fail on a second call instead of dereferencing the cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._existingUserButton = null;
    target._newUserButton = null;

    // Detaching the listeners drops their references to the fragment captured in the anonymous
    // classes.
    view2131296465.setOnClickListener(null);
    view2131296465 = null;
    view2131296605.setOnClickListener(null);
    view2131296605 = null;
    view2131296375.setOnClickListener(null);
    view2131296375 = null;
  }
}
