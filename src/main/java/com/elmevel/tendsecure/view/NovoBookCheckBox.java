package com.elmevel.tendsecure.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * Check box whose text keeps its default typeface, since init loads the font without applying it.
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
     * Outside edit mode the asset is still read per instance, so a missing file throws even though
     * nothing uses it.
     */
    private void init(final Context context) {
        if (isInEditMode()) {
            // Skip custom font if in edit mode
            return;
        }

        // Construct the Typeface; it is not applied to this view
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/novocento/Synthview - Novecento sans wide Bold.otf");
    }
}
