package com.elmevel.tendsecure.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * Check box in the Novecento sans wide Book face, as the other NovoBook views.
 */
public class NovoBookCheckBox extends AppCompatCheckBox {

    public NovoBookCheckBox(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    public NovoBookCheckBox(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public NovoBookCheckBox(final Context context) {
        super(context);
        init(context);
    }

    /**
     * Outside edit mode the asset is read per instance, so a missing file throws.
     */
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
