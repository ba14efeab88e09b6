/*
 * Layout that reports and forwards checked state to its first direct child that implements
 * Checkable. That child is found once, after inflation. Until then, or if there is no such child,
 * isChecked returns false and setChecked and toggle do nothing.
 */
package com.elmevel.tendsecure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.renriza.mobilesdk.LogUtils;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

	private Checkable checkableView;
	
	
    /**
     * Only the inflation constructor is provided, and onFinishInflate binds the child after
     * inflation.
     */
    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	public boolean isChecked() {
		return checkableView != null && checkableView.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
        LogUtils.println("calling setChecked: " + checked);
		if (checkableView != null)
			checkableView.setChecked(checked);
	}

	@Override
	public void toggle() {
		if (checkableView != null)
			checkableView.toggle();
	}
	
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View v = getChildAt(i);
            // Only direct children are checked, and the loop stops at the first match.
            if (v instanceof Checkable) {
                this.checkableView = (Checkable) v;
                break;
            }
        }
    }	

}
