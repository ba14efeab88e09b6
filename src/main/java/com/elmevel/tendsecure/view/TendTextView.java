package com.elmevel.tendsecure.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.elmevel.tendsecure.util.Constants;

/**
 * Text view in the Tend icon font: its text is one or more icon glyphs, such as the icon_ strings.
 */
public class TendTextView extends AppCompatTextView {

    public TendTextView(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    public TendTextView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public TendTextView(final Context context) {
        super(context);
        init(context);
    }

    private void init(final Context context) {
        if (isInEditMode()) {
            // Skip custom font if in edit mode
            return;
        }

        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), Constants.TEND_FONT);
        setTypeface(typeface);
    }
}
