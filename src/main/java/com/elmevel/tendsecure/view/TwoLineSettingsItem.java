/*
 * Stacks a heading title over a value line, both full width, and init builds them from every
 * constructor. The title uses the theme's H2 heading style, while the value is a plain text view
 * that gets the body-copy font and caps setting here.
 */
package com.elmevel.tendsecure.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmevel.tendsecure.util.Constants;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.view.theme.H2TextView;

/**
 * A settings row of two lines: a heading title over its current value. The view builds its own two
 * children; both texts are set in code.
 */
public class TwoLineSettingsItem extends LinearLayout {

    private H2TextView mTitleTextView;
    private TextView mValueTextView;

    public TwoLineSettingsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public TwoLineSettingsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TwoLineSettingsItem(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);

        mTitleTextView = new H2TextView(context);
        addView(mTitleTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mValueTextView = new AppCompatTextView(context);
        // In edit mode the font is not loaded, so layout previews show the value in the default
        // font.
        if (!isInEditMode()) {
            mValueTextView.setTypeface(Utils.getTendTypeface(context, Constants.FONT_BODY_COPY));
            mValueTextView.setAllCaps(Constants.FONT_BODY_COPY_ALL_CAPS);
        }
        addView(mValueTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The title takes a string resource id and the value a ready string, so values computed at run
     * time go through setValueText.
     */
    public void setTitleText(int resId) {
        mTitleTextView.setText(resId);
    }

    public void setValueText(String value) {
        mValueTextView.setText(value);
    }
}
