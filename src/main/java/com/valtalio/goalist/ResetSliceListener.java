/*
 * Spins the pie chart back to its first slice when clicked, shows that slice's title and subtitle,
 * and resets the shared shown-index so the next and previous listeners step on from slice 0. It is
 * only attached once angles holds at least one value.
 */
package com.valtalio.goalist;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;

import java.util.Map;

class ResetSliceListener implements View.OnClickListener {
	final PieChart chart;
	final SparseArray<Float> angles;
	final TextView info;
	final SparseArray<String[]> labels;
	final TextView subinfo;
	final Map pieChartIdxShown;

	ResetSliceListener(PieChartBuilder builder, PieChart chart, SparseArray<Float> angles, TextView info, SparseArray<String[]> labels, TextView subinfo, Map<PieChart, Integer> pieChartIdxShown) {
		this.chart = chart;
		this.angles = angles;
		this.info = info;
		this.labels = labels;
		this.subinfo = subinfo;
		this.pieChartIdxShown = pieChartIdxShown;
	}
	
	@Override
	public void onClick(View view) {
		// Spin back to the first slice
		float fromAngle = chart.getRotationAngle();
		float toAngle = (Float)angles.get(0);
		// The cast truncates before the multiply: from 200.7 to 50 gives 150.7, cut to 150, for
		// 450 ms.
		int i = (int)Math.abs(toAngle - fromAngle) * 3;

		chart.spin(i, fromAngle, toAngle);
		info.setText(((String[])labels.get(0))[0]);
		subinfo.setText(((String[])labels.get(0))[1]);
		// Without this reset, the next or previous buttons would step from the slice shown before
		// the reset.
		pieChartIdxShown.put(chart, Integer.valueOf(0));
	}
}
