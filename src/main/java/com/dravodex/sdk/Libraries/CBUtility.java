package com.dravodex.sdk.Libraries;

import android.content.Context;

/**
 * Size conversions for the views.
 */
public class CBUtility {

    /**
     * Density-independent size to pixels, rounded to the nearest pixel.
     */
    public static int a(int dp, Context context) {
        return Math.round(a((float) dp, context));
    }

    /**
     * Density-independent size to pixels.
     */
    public static float a(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
