/*
 * Connects LibraryFragment's three annotated view fields to views in its inflated layout and
 * clears them again later. The constructor looks up each id in the source view and requires it to
 * exist with the stated type. unbind sets the fields back to null.
 */
package com.elmevel.tendsecure.fragment.FaceRecognitionUI;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elmevel.tendsecure.R;

public class LibraryFragment_ViewBinding implements Unbinder {
    private LibraryFragment target;

    @UiThread
    public LibraryFragment_ViewBinding(LibraryFragment target, View source) {
        this.target = target;

        target.mLibarayLayout = Utils.findRequiredViewAsType(source, R.id.libray_frame_layout, "field 'mLibarayLayout'", FrameLayout.class);
        target.mEmptyLibarayLayout = Utils.findRequiredViewAsType(source, R.id.empty_libray_layout, "field 'mEmptyLibarayLayout'", LinearLayout.class);
        target.mCreateButton = Utils.findRequiredViewAsType(source, R.id.create_button, "field 'mCreateButton'", Button.class);

    }


    @Override
    @CallSuper
    public void unbind() {
        LibraryFragment target = this.target;
        // The target reference is cleared on the first call, so a second unbind throws instead of
        // clearing fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLibarayLayout = null;
        target.mEmptyLibarayLayout = null;
        target.mCreateButton = null;

    }
}
