/*
 * Lays out a step number and its description side by side in a horizontal row. init builds both
 * children from every constructor, so setNumber and setDescription always have views to write to.
 */
package com.elmevel.tendsecure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * One numbered step of an instruction list: the number on the left and its description beside it.
 * Both are set in code; the view builds its own two children.
 */
public class NumberedTextView extends LinearLayout {

    private NobelBoldTextView mNumberTextView;
    private NobelTextView mDescriptionTextView;

    public NumberedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public NumberedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NumberedTextView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);

        mNumberTextView = new NobelBoldTextView(context);
        LayoutParams numberParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Eight dp is converted to pixels and rounded, so at density 2.0 this leaves a 16 px gap
        // after the number.
        numberParams.rightMargin = Math.round(8 * getResources().getDisplayMetrics().density);
        addView(mNumberTextView, numberParams);

        mDescriptionTextView = new NobelTextView(context);
        mDescriptionTextView.setGravity(Gravity.START);
        // A width of zero with weight 1 gives the description all the width left after the number,
        // so long text wraps beside the number instead of pushing it aside.
        addView(mDescriptionTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setNumber(String number) {
        mNumberTextView.setText(number);
    }

    public void setDescription(String description) {
        mDescriptionTextView.setText(description);
    }
}
