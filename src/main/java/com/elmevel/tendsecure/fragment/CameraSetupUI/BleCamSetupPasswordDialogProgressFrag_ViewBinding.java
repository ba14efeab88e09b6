/*
 * Binds the dialog's progress view. The constructor looks up the view with id progress in the
 * inflated layout and stores it in _progress. unbind clears that field and the target reference.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.view.TendDottedProgress;

public class BleCamSetupPasswordDialogProgressFrag_ViewBinding implements Unbinder {
    private BleCamSetupPasswordDialogProgressFrag target;

    @UiThread
    public BleCamSetupPasswordDialogProgressFrag_ViewBinding(BleCamSetupPasswordDialogProgressFrag target, View source) {
        this.target = target;

        // Throws if the layout has no such view or if it is not a TendDottedProgress.
        target._progress = Utils.findRequiredViewAsType(source, R.id.progress, "field '_progress'", TendDottedProgress.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BleCamSetupPasswordDialogProgressFrag target = this.target;
        // unbind may run only once; a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._progress = null;
    }
}
