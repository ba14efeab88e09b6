/*
 * Button that loads a font from the app's assets in every constructor and applies it in bold
 * style.
 */
package com.elmevel.tendsecure.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class NobelButton extends AppCompatButton {
    public NobelButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public NobelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NobelButton(Context context) {
        super(context);
        init(context);
    }

    /**
     * Skipped in layout editor preview. The asset is read on every construction, and
     * createFromAsset throws if the file is missing. BOLD is synthesized if the face lacks it.
     */
    private void init(Context context) {
        if (isInEditMode()) {
            return;
        }
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(),"fonts/nobel-light/Font Bureau - Nobel-Light.ttf");
        setTypeface(typeface,Typeface.BOLD);

    }
}
