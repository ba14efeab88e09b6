/*
 * Butter Knife binding that finds the settings ListView by id in a source view (by default the
 * activity's decor view), stores it in the activity, and clears it again in unbind().
 */
package com.elmevel.tendsecure.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elmevel.tendsecure.R;

public class CameraSettingsActivity_ViewBinding implements Unbinder {
  private CameraSettingsActivity target;

  @UiThread
  public CameraSettingsActivity_ViewBinding(CameraSettingsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CameraSettingsActivity_ViewBinding(CameraSettingsActivity target, View source) {
    this.target = target;

    // The call throws if the layout lacks camera_settings_list or it is not a ListView.
    target._listView = Utils.findRequiredViewAsType(source, R.id.camera_settings_list, "field '_listView'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CameraSettingsActivity target = this.target;
    // A repeated unbind() throws here because target was cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._listView = null;
  }
}
