/*
 * Button that shows its label in the Novecento sans wide Book font from the app's assets, with the
 * bold style requested on top of it. In the layout editor preview it keeps the default font.
 */
package com.elmevel.tendsecure.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class NovoBookButton extends AppCompatButton {

    public NovoBookButton(Context context) {
        super(context);
        init(context);
    }

    public NovoBookButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NovoBookButton(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
        init(context);
    }

    /**
     * Every constructor calls this after super. Outside edit mode, each new button reads the asset
     * again, and a missing file throws.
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
