/*
 * Binds the description text and the access-level list of AccessLevelSelectionFragment from the
 * inflated view, failing when either id is missing or has another type. unbind sets both fields to
 * null again.
 */
package com.elmevel.tendsecure.fragment.CameraSettingsUi;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elmevel.tendsecure.R;

public class AccessLevelSelectionFragment_ViewBinding implements Unbinder {
    private AccessLevelSelectionFragment target;

    @UiThread
    public AccessLevelSelectionFragment_ViewBinding(AccessLevelSelectionFragment target, View source) {
        this.target = target;

        target.descr = Utils.findRequiredViewAsType(source, R.id.access_level_choise_descr, "field 'descr'", TextView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.access_level_choice, "field 'recyclerView'", RecyclerView.class);
    }

    @Override
    @CallSuper
            public void unbind() {
        AccessLevelSelectionFragment target = this.target;
        // Calling unbind twice throws, since the first call clears the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.descr = null;
        target.recyclerView = null;
    }
}
