package com.valvivel.appUtils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Sizes views as percentages of the screen. The metrics are static and taken from the activity
 * passed to the last constructor call, so the static getDpFromPercentageOfHeight needs one
 * ViewScaler to have been created first (the splash does).
 */
public class ViewScaler {

    private static int mScreenWidthPx;
    private static int mScreenHeightPx;
    /**
     * Defaults to 1 so a call before any constructor returns 0 instead of dividing by zero.
     */
    private static float mDensity = 1f;

    public ViewScaler(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenWidthPx = metrics.widthPixels;
        mScreenHeightPx = metrics.heightPixels;
        mDensity = metrics.density;
    }

    /**
     * For example 18 on a 1080 px wide screen gives 194 px.
     */
    public int getPixelsFromPercentageOfWidth(float percentage) {
        // The result is truncated: 1080 * 18 / 100 = 194.4 becomes 194.
        return (int) (mScreenWidthPx * percentage / 100f);
    }

    public int getPixelsFromPercentageOfHeight(float percentage) {
        return (int) (mScreenHeightPx * percentage / 100f);
    }

    /**
     * The percentage of the screen height in dp, e.g. for text sizes given in dip.
     */
    public static float getDpFromPercentageOfHeight(float percentage) {
        // For example, 10% of 1920 px at density 3 gives 192 px / 3 = 64 dp.
        return (mScreenHeightPx * percentage / 100f) / mDensity;
    }
}
