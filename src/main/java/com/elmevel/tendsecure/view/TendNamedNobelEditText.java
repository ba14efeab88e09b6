package com.elmevel.tendsecure.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A Nobel edit text with its name shown above it. The name comes from setTitle; android:hint in
 * the layout becomes the hint of the inner edit text.
 */
public class TendNamedNobelEditText extends LinearLayout {

    private static final int[] ATTRS = {android.R.attr.hint};

    private NobelTextView mTitleTextView;
    private NobelEditText mEditText;

    public TendNamedNobelEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public TendNamedNobelEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TendNamedNobelEditText(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);

        mTitleTextView = new NobelTextView(context);
        addView(mTitleTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mEditText = new NobelEditText(context);
        mEditText.setSingleLine(true);
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            mEditText.setHint(a.getText(0));
            a.recycle();
        }
    }

    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    public EditText getEditText() {
        return mEditText;
    }

    /**
     * The entered text as it is, not trimmed.
     */
    public String getText() {
        return mEditText.getText().toString();
    }
}
