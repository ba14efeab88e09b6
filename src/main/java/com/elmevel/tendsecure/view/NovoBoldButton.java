/*
 * Button that shows its label in the Novecento sans wide Bold font, loaded from the app's assets,
 * with the bold style requested on top of it. In the layout editor preview it keeps the default
 * font.
 */
package com.elmevel.tendsecure.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class NovoBoldButton extends AppCompatButton {

    public NovoBoldButton(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
        init(context);
    }

    public NovoBoldButton(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public NovoBoldButton(final Context context) {
        super(context);
        init(context);
    }

    /**
     * Every constructor calls this after super, so buttons built in code and from XML look the
     * same. Each new button reads the asset file again.
     */
    private void init(final Context context) {
        if (isInEditMode()) {
            // Skip custom font if in edit mode
            return;
        }

        // Construct the Typeface
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/novocento/Synthview - Novecento sans wide Bold.otf");

        // Set the Typeface
        setTypeface(typeface, Typeface.BOLD);
    }
}
