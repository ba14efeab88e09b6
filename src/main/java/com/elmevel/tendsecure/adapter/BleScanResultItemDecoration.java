/*
 * Draws a thin divider of the given colour below each visible row of a RecyclerView, after the
 * rows themselves are drawn. The line is 1dp high and inset 15dp from each side, on top of the
 * list's own padding.
 */
package com.elmevel.tendsecure.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class BleScanResultItemDecoration extends RecyclerView.ItemDecoration {
	private Paint paint;
	private int mColor;
	private int mThickness;
	private int mPadding;
	private DisplayMetrics mDisplaymetrics;

	public BleScanResultItemDecoration(Context context, int color) {
		this.mColor = color;
		this.mDisplaymetrics = context.getResources().getDisplayMetrics();
		// Dips become pixels through the screen density and are truncated to int, e.g. 15dp at
		// density 1.5 gives 22.5, stored as 22.
		this.mThickness = getDimen(1);
		this.mPadding = getDimen(15);
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
	}

	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
		super.onDrawOver(c, parent, state);

		int left = parent.getPaddingLeft() + mPadding;
		int right = parent.getWidth() - parent.getPaddingRight() - mPadding;
		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);

			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// The line starts just below the row's bottom margin, so it sits in the gap after the
			// row rather than over it.
			int top = child.getBottom() + params.bottomMargin;
			int bottom = top + mThickness;

			paint.setColor(mColor);
			c.drawRect(left, top, right, bottom, paint);
		}
	}

	private int getDimen(int dpAmount) {
		int result = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpAmount, mDisplaymetrics);
		return result;
	}
}
