/*
 * Edit text that loads a font from the app's assets in every constructor and applies it in bold
 * style.
 */
package com.elmevel.tendsecure.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class GothamRoundedLightEditText extends AppCompatEditText {
    public GothamRoundedLightEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public GothamRoundedLightEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GothamRoundedLightEditText(Context context) {
        super(context);
        init(context);
    }

    /**
     * Skipped in the layout editor preview, where isInEditMode is true. The typeface is loaded
     * from assets on each construction, and a missing asset makes createFromAsset throw. Asking
     * for BOLD on a face without a bold weight makes the platform draw a synthetic bold.
     */
    private void init(Context context) {
        if (isInEditMode())
            return;
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/gotham-rounded-light/gotham-rounded-light.otf");
        setTypeface(typeface, Typeface.BOLD);
    }
}
