/*
 * Text view that draws its text in the Nobel Light font, loaded from the app's assets, with the
 * bold style requested on top of it. In the layout editor preview it keeps the default font.
 */
package com.elmevel.tendsecure.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class NobelTextView extends AppCompatTextView {

    public NobelTextView(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    public NobelTextView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public NobelTextView(final Context context) {
        super(context);
        init(context);
    }

    /**
     * Every constructor calls this after super, so views built in code and from layout XML get the
     * same font. Each call reads the asset file again, and createFromAsset throws if that file is
     * missing from the assets.
     */
    private void init(final Context context) {
        if (isInEditMode()) {
            // Skip custom font if in edit mode
            return;
        }

        // Construct the Typeface
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/nobel-light/Font Bureau - Nobel-Light.ttf");
        // Set the Typeface
        setTypeface(typeface, Typeface.BOLD);
    }
}
