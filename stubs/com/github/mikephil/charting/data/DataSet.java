// Stand-in for MPAndroidChart 1.7.x (com.github.PhilJay:MPAndroidChart, served by no registry here):
// written from the app's calls. The entries of one series and their colours.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {

    protected final List<T> mYVals;
    protected List<Integer> mColors = new ArrayList<>();

    /** The label names the series in a legend, which this stand-in doesn't draw. */
    public DataSet(List<T> yVals, String label) {
        mYVals = yVals == null ? new ArrayList<T>() : yVals;
        mColors.add(Color.rgb(70, 130, 180));
    }

    public List<T> getYVals() {
        return mYVals;
    }

    public int getEntryCount() {
        return mYVals.size();
    }

    public void setColor(int color) {
        mColors = new ArrayList<>();
        mColors.add(color);
    }

    public void setColors(ArrayList<Integer> colors) {
        mColors = colors;
    }

    /** The colour of the entry at index, repeating the colour list when it is shorter. */
    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }
}
