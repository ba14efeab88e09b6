/*
 * Butter Knife view binding for CameraControlsActivity. The constructor looks up each view by id
 * inside a source view and stores it in the activity's package-visible fields. unbind() sets those
 * fields back to null and drops its own reference to the activity. The views must already be
 * inflated when the binding is built, and unbind() may be called only once.
 */
package com.elmevel.tendsecure.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.view.CameraToggle;

public class CameraControlsActivity_ViewBinding implements Unbinder {
  private CameraControlsActivity target;

  @UiThread
  public CameraControlsActivity_ViewBinding(CameraControlsActivity target) {
    // The default source is the window's decor view, so the whole window hierarchy is searched;
    // setContentView must have run before this constructor is called.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CameraControlsActivity_ViewBinding(CameraControlsActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is absent or the view is not the given class; the
    // quoted text names the field in that error.
    target._cameraToggle = Utils.findRequiredViewAsType(source, R.id.camera_toggle, "field '_cameraToggle'", CameraToggle.class);
    target._microphoneText = Utils.findRequiredViewAsType(source, R.id.microphone_icon, "field '_microphoneText'", TextView.class);
    target._brightnessText = Utils.findRequiredViewAsType(source, R.id.brightness_icon, "field '_brightnessText'", TextView.class);
    target._speakerText = Utils.findRequiredViewAsType(source, R.id.speaker_icon, "field '_speakerText'", TextView.class);
    // The divider lines are bound as plain View with no cast, because only generic View behaviour
    // is used on them.
    target._microphoneLine = Utils.findRequiredView(source, R.id.microphone_line, "field '_microphoneLine'");
    target._brightnessLine = Utils.findRequiredView(source, R.id.brightness_line, "field '_brightnessLine'");
    target._musicText = Utils.findRequiredViewAsType(source, R.id.music_icon, "field '_musicText'", TextView.class);
    target._shareText = Utils.findRequiredViewAsType(source, R.id.share_icon, "field '_shareText'", TextView.class);
    target._speakerLine = Utils.findRequiredView(source, R.id.speaker_line, "field '_speakerLine'");
    target._shareLine = Utils.findRequiredView(source, R.id.share_line, "field '_shareLine'");
    target._musicLine = Utils.findRequiredView(source, R.id.music_line, "field '_musicLine'");
    target._randomMinionLine = Utils.findRequiredView(source, R.id.random_minion_line, "field '_randomMinionLine'");
    target._randomMinionText = Utils.findRequiredViewAsType(source, R.id.random_minion_icon, "field '_randomMinionText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CameraControlsActivity target = this.target;
    // Clearing target before nulling the fields makes a second call fail here instead of writing
    // to an activity that is already unbound.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field lets the views be garbage-collected even if the activity object outlives
    // its layout.
    target._cameraToggle = null;
    target._microphoneText = null;
    target._brightnessText = null;
    target._speakerText = null;
    target._microphoneLine = null;
    target._brightnessLine = null;
    target._musicText = null;
    target._shareText = null;
    target._speakerLine = null;
    target._shareLine = null;
    target._musicLine = null;
    target._randomMinionLine = null;
    target._randomMinionText = null;
  }
}
