package com.talrelin.classes;

import android.content.Context;

/**
 * Scales design sizes against a reference of 12 * 96 = 1152 units spread over the screen width,
 * minus twice the horizontal inset, so over a column no wider than 9:16 of the height.
 */
public final class ScreenUtils {
    public static float horizontalInset;

    /**
     * Result is 2.75 * v / 1152 * usable px, converted to dp. With v = 12 and 1080 usable px that
     * is 30.94 px, or about 10.3 dp at densityDpi 480.
     */
    public static float toScaledPx(float paramFloat, Context paramContext) {
        int i = paramContext.getResources().getDisplayMetrics().widthPixels;
        // Refreshes the static inset read on the next line, so it must run first.
        updateHorizontalInset(paramContext);
        return pxToDp(2.75F * (paramFloat / 12.0F / 96.0F) * Math.round(i - 2.0F * horizontalInset), paramContext);
    }

    // Side inset used when the screen is wider than a 9:16 aspect ratio.
    public static float updateHorizontalInset(Context paramContext) {
        int i = paramContext.getResources().getDisplayMetrics().widthPixels;
        int j = paramContext.getResources().getDisplayMetrics().heightPixels;
        float f2 = (float) i / (float) j;
        float f1 = 0.0F;
        // 0.5625 is 9/16. On a 1280x720 screen the ratio is 1.78, so the inset is (1280 - 405) / 2
        // = 437.5 px per side.
        if (f2 > 0.5625F) {
            f1 = (i - j * 9.0F / 16.0F) / 2.0F;
        }
        horizontalInset = f1;
        return f1;
    }

    public static float toScaledDensityPx(float paramFloat, Context paramContext) {
        paramFloat = 2.75F * (pxToDp(paramFloat, paramContext) / 12.0F / 96.0F);
        int i = paramContext.getResources().getDisplayMetrics().widthPixels;
        updateHorizontalInset(paramContext);
        return dpToPx(Math.round(i - 2.0F * horizontalInset) * paramFloat, paramContext);
    }

    public static int toScaledPxInt(float paramFloat, Context paramContext) {
        int i = paramContext.getResources().getDisplayMetrics().widthPixels;
        updateHorizontalInset(paramContext);
        return Math.round(2.75F * (paramFloat / 12.0F / 96.0F) * Math.round(i - 2.0F * horizontalInset));
    }

    public static float toScaledPxNoDensity(float paramFloat, Context paramContext) {
        int i = paramContext.getResources().getDisplayMetrics().widthPixels;
        updateHorizontalInset(paramContext);
        return 2.75F * (paramFloat / 12.0F / 96.0F) * Math.round(i - 2.0F * horizontalInset);
    }

    /**
     * Unlike the other conversions, this one ignores the horizontal inset.
     */
    public static int toDensityPxInt(float paramFloat, Context paramContext) {
        return Math.round(dpToPx(2.75F * (pxToDp(paramFloat, paramContext) / 12.0F / 96.0F) * Math.min(paramContext.getResources().getDisplayMetrics().widthPixels, paramContext.getResources().getDisplayMetrics().heightPixels), paramContext));
    }

    /**
     * densityDpi / 160 is the number of pixels per dp.
     */
    public static float pxToDp(float paramFloat, Context paramContext) {
        return paramFloat / (paramContext.getResources().getDisplayMetrics().densityDpi / 160.0F);
    }

    private static float dpToPx(float paramFloat, Context paramContext) {
        return paramFloat * (paramContext.getResources().getDisplayMetrics().densityDpi / 160.0F);
    }
}
