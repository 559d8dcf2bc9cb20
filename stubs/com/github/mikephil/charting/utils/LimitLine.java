// Stand-in for MPAndroidChart 1.7.x (com.github.PhilJay:MPAndroidChart, served by no registry here):
// written from the app's calls. A horizontal reference line at one y value.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class LimitLine {

    private final float mLimit;
    private float mLineWidth = 2f;
    private int mLineColor = Color.rgb(220, 60, 60);
    private boolean mDrawValue = true;

    public LimitLine(float limit) {
        mLimit = limit;
    }

    public float getLimit() {
        return mLimit;
    }

    /** Width in dp. */
    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public int getLineColor() {
        return mLineColor;
    }

    /** Whether the limit's value is written beside the line. */
    public void setDrawValue(boolean enabled) {
        mDrawValue = enabled;
    }

    public boolean isDrawValueEnabled() {
        return mDrawValue;
    }
}
