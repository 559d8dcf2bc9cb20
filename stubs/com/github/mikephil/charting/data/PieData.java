// Stand-in for MPAndroidChart 1.7.x (com.github.PhilJay:MPAndroidChart, served by no registry here):
// written from the app's calls. The data of a PieChart: one set of slices.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Collections;

public class PieData extends ChartData<PieDataSet> {

    public PieData(ArrayList<String> xVals, PieDataSet dataSet) {
        super(xVals, new ArrayList<>(Collections.singletonList(dataSet)));
    }

    public PieDataSet getDataSet() {
        return mDataSets.get(0);
    }
}
