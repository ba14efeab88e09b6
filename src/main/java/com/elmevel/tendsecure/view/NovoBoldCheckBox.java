/*
 * Check box whose label uses the Novecento sans wide Bold font from the app's assets, with the
 * bold style requested on top of it. All three constructors end in the same font setup, which is
 * skipped in the layout editor preview.
 */
package com.elmevel.tendsecure.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

public class NovoBoldCheckBox extends AppCompatCheckBox {

        public NovoBoldCheckBox(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
            super(context, attributeSet, defStyleAttr);
            init(context);
        }

        public NovoBoldCheckBox(final Context context, final AttributeSet attributeSet) {
            super(context, attributeSet);
            init(context);
        }

        public NovoBoldCheckBox(final Context context) {
            super(context);
            init(context);
        }

        /**
         * Returns before touching the assets when isInEditMode is true, so the preview draws the
         * default font. Otherwise the asset is read once for each new check box, and a missing
         * file throws.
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
