/*
 * Edit text whose typed and hint text use the Novecento sans wide Book font from the app's assets,
 * with the bold style requested on top of it. In the layout editor preview it keeps the default
 * font.
 */
package com.elmevel.tendsecure.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class NovoBookEditText extends AppCompatEditText {

    public NovoBookEditText(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    public NovoBookEditText(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public NovoBookEditText(final Context context) {
        super(context);
        init(context);
    }

    /**
     * Called at the end of every constructor. Outside edit mode, each new field reads the asset
     * file again, and a missing file throws.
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
