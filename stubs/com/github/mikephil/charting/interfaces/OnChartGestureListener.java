// Stand-in for MPAndroidChart 1.7.x (com.github.PhilJay:MPAndroidChart, served by no registry here):
// written from the app's calls. Told of the gestures made on a chart.
package com.github.mikephil.charting.interfaces;

import android.view.MotionEvent;

public interface OnChartGestureListener {

    void onChartLongPressed(MotionEvent me);

    void onChartDoubleTapped(MotionEvent me);

    void onChartSingleTapped(MotionEvent me);

    void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);
}
