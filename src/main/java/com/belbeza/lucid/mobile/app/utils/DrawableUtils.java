/*
 * Converts dp lengths to pixels.
 */
package com.belbeza.lucid.mobile.app.utils;

import android.content.Context;

public final class DrawableUtils {

    private DrawableUtils() {}

    /**
     * Converts dp to pixels with the display density, rounded.
     */
    public static int getDensityPixels(Context context, int dp) {
        // For example, 3 dp at density 1.5 gives 4.5, rounded to 5 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
