// Stand-in for MPAndroidChart 1.7.x (com.github.PhilJay:MPAndroidChart, served by no registry here):
// written from the app's calls. The data of a LineChart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class LineData extends BarLineScatterCandleRadarData<LineDataSet> {

    public LineData(ArrayList<String> xVals, ArrayList<LineDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
