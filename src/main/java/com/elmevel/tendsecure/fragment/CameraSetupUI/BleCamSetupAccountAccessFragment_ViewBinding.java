/*
 * Connects BleCamSetupAccountAccessFragment to its inflated layout. The constructor finds the two
 * account buttons and the back arrow in the source view, assigns the buttons to the fragment's
 * fields, and routes each view's clicks to the matching fragment method. It keeps references to
 * the three views so that unbind can detach the listeners and clear the fragment's fields.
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

public class BleCamSetupAccountAccessFragment_ViewBinding implements Unbinder {
  private BleCamSetupAccountAccessFragment target;

  private View view2131296465;
  private View view2131296605;
  private View view2131296375;

  @UiThread public BleCamSetupAccountAccessFragment_ViewBinding(final BleCamSetupAccountAccessFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from the layout. castView throws if the view is
    // not a SquareButtonCell. Either way, a mismatched layout fails at bind time.
    view = Utils.findRequiredView(source, R.id.existing_user, "field '_existingUserButton' and method 'showExistingUser'");
    target._existingUserButton = Utils.castView(view, R.id.existing_user, "field '_existingUserButton'", SquareButtonCell.class);
    view2131296465 = view;
    // The debouncing listener suppresses an immediate repeat tap, so a quick double tap does not
    // push the account container twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.showExistingUser();
      }
    });
    view = Utils.findRequiredView(source, R.id.new_user, "field '_newUserButton' and method 'showCreateNewUser'");
    target._newUserButton = Utils.castView(view, R.id.new_user, "field '_newUserButton'", SquareButtonCell.class);
    view2131296605 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.showCreateNewUser();
      }
    });
    view = Utils.findRequiredView(source, R.id.camera_setup_back_arrow, "method 'onBackPressed'");
    view2131296375 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackPressed();
      }
    });
  }

  @CallSuper @Override public void unbind() {
    BleCamSetupAccountAccessFragment target = this.target;
    // unbind may run only once per binding. A second call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._existingUserButton = null;
    target._newUserButton = null;

    view2131296465.setOnClickListener(null);
    view2131296465 = null;
    view2131296605.setOnClickListener(null);
    view2131296605 = null;
    view2131296375.setOnClickListener(null);
    view2131296375 = null;
  }
}
