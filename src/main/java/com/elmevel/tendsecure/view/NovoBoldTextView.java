/*
 * Text view that widens its text and draws it in the Novecento sans wide Bold font from the app's
 * assets, with the bold style requested on top of it. In the layout editor preview both steps are
 * skipped.
 */
package com.elmevel.tendsecure.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class NovoBoldTextView extends AppCompatTextView {

    public NovoBoldTextView(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    public NovoBoldTextView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public NovoBoldTextView(final Context context) {
        super(context);
        init(context);
    }

    /**
     * With a scale of 1.1, each glyph is drawn 10% wider than normal. This happens after the
     * edit-mode check, so the preview text is both narrower and in the default face.
     */
    private void init(final Context context) {
        if (isInEditMode()) {
            // Skip custom font if in edit mode
            return;
        }

        // Stretch the text slightly horizontally
        setTextScaleX(1.1f);

        // Construct the Typeface
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/novocento/Synthview - Novecento sans wide Bold.otf");

        // Set the Typeface
        setTypeface(typeface, Typeface.BOLD);
    }
}
