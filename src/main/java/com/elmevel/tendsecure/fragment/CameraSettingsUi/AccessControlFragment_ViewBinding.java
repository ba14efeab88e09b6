/*
 * Binds and releases the three views that AccessControlFragment marks with @BindView. The
 * constructor finds each id in the inflated view and assigns the matching field, failing when an
 * id is missing or has another type. unbind clears those fields and the stored target.
 */
package com.elmevel.tendsecure.fragment.CameraSettingsUi;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elmevel.tendsecure.R;

public class AccessControlFragment_ViewBinding implements Unbinder {
    private AccessControlFragment target;

    @UiThread
    public AccessControlFragment_ViewBinding(AccessControlFragment target, View source) {
        this.target = target;

        target.descr = Utils.findRequiredViewAsType(source, R.id.access_level_choise_descr, "field 'descr'", TextView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.access_level_choice, "field 'recyclerView'", RecyclerView.class);
        target.deleteButton = Utils.findRequiredViewAsType(source, R.id.delete_btn, "field 'deleteButton'", Button.class);

    }

    @Override
    @CallSuper
    public void unbind() {
        AccessControlFragment target = this.target;
        // A second unbind throws, because the first call clears the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.descr = null;
        target.recyclerView = null;

        target.deleteButton = null;
    }
}
