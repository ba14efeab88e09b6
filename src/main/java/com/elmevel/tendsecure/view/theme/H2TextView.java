/*
 * Applies the heading style once at construction, through init from every constructor, so
 * instances from XML and from code look alike. TwoLineSettingsItem uses it for its title line.
 */
package com.elmevel.tendsecure.view.theme;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.elmevel.tendsecure.util.Constants;
import com.elmevel.tendsecure.util.Utils;

/**
 * Second-level heading: the Constants.FONT_H2 font, its caps setting and the common letter
 * spacing.
 */
public class H2TextView extends AppCompatTextView {

    public H2TextView(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    public H2TextView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public H2TextView(final Context context) {
        super(context);
        init(context);
    }

    private void init(final Context context) {
        // Layout previews skip the whole style, not only the font, so they show the default look,
        // caps and spacing.
        if (isInEditMode()) {
            // Skip custom font if in edit mode
            return;
        }

        setTypeface(Utils.getTendTypeface(context, Constants.FONT_H2));
        setAllCaps(Constants.FONT_H2_ALL_CAPS);
        setLetterSpacing(Constants.LETTER_SPACING);
    }
}
