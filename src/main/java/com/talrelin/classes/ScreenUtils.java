/*
 * Converts design sizes into on-screen sizes that follow the usable screen width. Each scaling
 * method reads display metrics from the given Context, refreshes the static horizontalInset
 * through updateHorizontalInset, and multiplies the value by 2.75 / 1152 of the rounded usable
 * width. The variants differ only in whether the result is divided by the density factor, rounded
 * to an int, or based on the smaller screen side.
 */
package com.talrelin.classes;

import android.content.Context;

/**
 * Scales design sizes against a reference of 12 * 96 = 1152 units spread over the screen width,
 * minus twice the horizontal inset, so over a column no wider than 9:16 of the height.
 */
public final class ScreenUtils {
    /**
     * Overwritten by every scaling call, so it holds the inset of the last Context measured.
     */
    public static float horizontalInset;

    public static float toScaledPx(float value, Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        updateHorizontalInset(context);
        // Example: a 1080 x 1920 screen at densityDpi 480 has no inset, so 20 becomes 2.75 * 20 /
        // 1152 * 1080 = 51.56 px, then divided by 3 gives 17.19.
        return pxToDp(2.75F * (value / 12.0F / 96.0F) * Math.round(width - 2.0F * horizontalInset), context);
    }

    // Side inset used when the screen is wider than a 9:16 aspect ratio.
    public static float updateHorizontalInset(Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        float ratio = (float) width / (float) height;
        float inset = 0.0F;
        if (ratio > 0.5625F) {
            // For a 1200 x 1600 screen the ratio is 0.75, so the inset is (1200 - 900) / 2 = 150
            // and the usable width is 900.
            inset = (width - height * 9.0F / 16.0F) / 2.0F;
        }
        horizontalInset = inset;
        return inset;
    }

    public static float toScaledDensityPx(float value, Context context) {
        // Converting to dp here and back to px below cancels the density factor, so apart from
        // float rounding the result equals toScaledPxNoDensity.
        value = 2.75F * (pxToDp(value, context) / 12.0F / 96.0F);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        updateHorizontalInset(context);
        return dpToPx(Math.round(width - 2.0F * horizontalInset) * value, context);
    }

    public static int toScaledPxInt(float value, Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        updateHorizontalInset(context);
        // On a 1080-wide screen without inset, 20 gives 51.56, which rounds to 52.
        return Math.round(2.75F * (value / 12.0F / 96.0F) * Math.round(width - 2.0F * horizontalInset));
    }

    public static float toScaledPxNoDensity(float value, Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        updateHorizontalInset(context);
        return 2.75F * (value / 12.0F / 96.0F) * Math.round(width - 2.0F * horizontalInset);
    }

    public static int toDensityPxInt(float value, Context context) {
        // Uses the smaller of width and height instead of the inset-adjusted width; the density
        // factors cancel as in toScaledDensityPx.
        return Math.round(dpToPx(2.75F * (pxToDp(value, context) / 12.0F / 96.0F) * Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels), context));
    }

    public static float pxToDp(float value, Context context) {
        // densityDpi / 160 is the number of pixels per dp, for example 3 at 480 dpi.
        return value / (context.getResources().getDisplayMetrics().densityDpi / 160.0F);
    }

    private static float dpToPx(float value, Context context) {
        return value * (context.getResources().getDisplayMetrics().densityDpi / 160.0F);
    }
}
