/*
 * Converts dp to pixels by the display density, truncating: 10.5 dp at density 1.5 gives 15.
 */
package com.ixrero.vkchat.utils;

import android.content.Context;
import android.util.TypedValue;

public class UnitConverter {

    public static int dpToPx(float dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
