package com.talvalio.mobile.android.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Helpers for ExpandableCardView.
 */
public class ExpandableCardviewUtils {

    /**
     * Converts dp to pixels with the display density, e.g. 4 dp gives 8 px at density 2.0.
     */
    public static float convertDpToPixels(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
