package com.elmevel.tendsecure.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Text view in the Novecento sans wide Book face, the same font as NovoBookButton. Every
 * constructor runs init.
 */
public class NovoBookTextView extends AppCompatTextView {

    public NovoBookTextView(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    public NovoBookTextView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public NovoBookTextView(final Context context) {
        super(context);
        init(context);
    }

    private void init(final Context context) {
        if (isInEditMode()) {
            // Skip custom font if in edit mode
            return;
        }

        // Construct the Typeface
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/novocento/Synthview - Novecento sans wide Book.otf");

        // Set the Typeface
        setTypeface(typeface, Typeface.BOLD);
    }
}
