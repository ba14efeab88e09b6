/*
 * Checked text view whose text uses the Novecento sans wide Book font from the app's assets, with
 * the bold style requested on top of it. In the layout editor preview it keeps the default font.
 */
package com.elmevel.tendsecure.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.AttributeSet;

public class NovoBookCheckedTextView extends AppCompatCheckedTextView {

    public NovoBookCheckedTextView(Context context) {
        super(context);
        init(context);
    }

    public NovoBookCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NovoBookCheckedTextView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
        init(context);
    }

    /**
     * Called by all three constructors after super, so views inflated from XML and views built in
     * code get the same face; the asset is read once per view.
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
