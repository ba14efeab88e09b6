/*
 * Binds EventsFragment's web view container, cancel text view and progress layout by id, and sends
 * cancel clicks to goBackPrevious through a debouncing listener. unbind clears those fields and
 * removes the click listener.
 */
package com.elmevel.tendsecure.fragment.MainPageUI;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elmevel.tendsecure.R;

public class EventsFragment_ViewBinding implements Unbinder {
  private EventsFragment target;

  /**
   * Kept separately so unbind can remove the click listener after the target's fields are cleared.
   */
  private View cancelTextView;

  @UiThread
  public EventsFragment_ViewBinding(final EventsFragment target, View source) {
    this.target = target;

    View view;
    target.webViewContainer = Utils.findRequiredViewAsType(source, R.id.web_view_container, "field 'webViewContainer'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.cancel_text_view, "field '_cancelTextView' and method 'goBackPrevious'");
    target._cancelTextView = Utils.castView(view, R.id.cancel_text_view, "field '_cancelTextView'", TextView.class);
    cancelTextView = view;
    // DebouncingOnClickListener ignores extra clicks posted before the first click's frame
    // finishes, so goBackPrevious is not run twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.goBackPrevious();
      }
    });
    target._progress = Utils.findRequiredView(source, R.id.progress_layout, "field '_progress'");
  }

  @Override
  @CallSuper
  public void unbind() {
    EventsFragment target = this.target;
    // A second unbind throws, because target was set to null by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webViewContainer = null;
    target._cancelTextView = null;
    target._progress = null;

    cancelTextView.setOnClickListener(null);
    cancelTextView = null;
  }
}
