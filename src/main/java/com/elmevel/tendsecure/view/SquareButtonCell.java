/*
 * Builds a vertical, centred stack of an icon glyph in the Tend icon font over a description in
 * the Novecento face, then forces its own measured size to a square. The icon starts hidden and
 * only setIcon shows it, so a cell with no icon shows just its centred description.
 */
package com.elmevel.tendsecure.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A square button: an optional icon glyph above a description, both centred. The height always
 * equals the measured width. The view builds its own two children.
 */
public class SquareButtonCell extends LinearLayout {

    private TendTextView mIconTextView;
    private NovoBookTextView mDescriptionTextView;

    public SquareButtonCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SquareButtonCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SquareButtonCell(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        mIconTextView = new TendTextView(context);
        mIconTextView.setGravity(Gravity.CENTER);
        mIconTextView.setVisibility(View.GONE);
        addView(mIconTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mDescriptionTextView = new NovoBookTextView(context);
        mDescriptionTextView.setGravity(Gravity.CENTER);
        addView(mDescriptionTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setDescription(String description) {
        mDescriptionTextView.setText(description);
    }

    /**
     * Shows the given icon glyph; null or empty hides the icon.
     */
    public void setIcon(String icon) {
        mIconTextView.setText(icon);
        // setText runs first, so a hidden icon holds no stale glyph either.
        mIconTextView.setVisibility(TextUtils.isEmpty(icon) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass lets the parent's width spec decide the width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured width becomes an exact spec for both sides, so the parent's height spec is
        // ignored; a cell measured 120 px wide is measured again, children included, as 120 by
        // 120.
        int squareSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        super.onMeasure(squareSpec, squareSpec);
    }
}
