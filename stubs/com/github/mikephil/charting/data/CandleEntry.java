// Stand-in for MPAndroidChart 1.7.x (com.github.PhilJay:MPAndroidChart, served by no registry here):
// written from the app's calls (graphs/ValueMarker shows the high of a candle entry).
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {

    private final float mShadowHigh;

    public CandleEntry(int xIndex, float shadowHigh) {
        super(shadowHigh, xIndex);
        mShadowHigh = shadowHigh;
    }

    public float getHigh() {
        return mShadowHigh;
    }
}
