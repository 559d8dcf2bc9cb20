// Stand-in for MPAndroidChart 1.7.x (com.github.PhilJay:MPAndroidChart, served by no registry here):
// written from the app's calls. Data of a chart with axes, which may carry limit lines.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.LimitLine;

import java.util.ArrayList;
import java.util.List;

public abstract class BarLineScatterCandleRadarData<T extends DataSet<? extends Entry>> extends ChartData<T> {

    private final List<LimitLine> mLimitLines = new ArrayList<>();

    public BarLineScatterCandleRadarData(List<String> xVals, List<T> dataSets) {
        super(xVals, dataSets);
    }

    public void addLimitLine(LimitLine limitLine) {
        mLimitLines.add(limitLine);
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }
}
