package com.valtalio.goalist;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;

import java.util.Map;

class PreviousSliceListener implements View.OnClickListener {
	final Map pieChartIdxShown;
	
	final PieChart chart;
	
	final SparseArray angles;
	
	final TextView info;
	
	final SparseArray labels;
	
	final TextView subinfo;

	PreviousSliceListener(PieChartBuilder builder, Map pieChartIdxShown, PieChart chart, SparseArray angles, TextView info, SparseArray labels, TextView subinfo) {
		this.pieChartIdxShown = pieChartIdxShown;
		this.chart = chart;
		this.angles = angles;
		this.info = info;
		this.labels = labels;
		this.subinfo = subinfo;
	}
	
	@Override
	public void onClick(View view) {
		// pieChartIdxShown gets:
		//   -> if idx is 0 (first slice) or less (can't go 'backwards')
		//      then the index of the last slice in angles
		//      else current idx - 1
	
		AppUtils.logWithTag("i", "angle mPieChartIdxShown=" + pieChartIdxShown.get(chart));
		
		// Wraps backwards: index 0 or below moves to the last slice, angles.size() - 1. The lookup
		// below needs angles to be non-empty.
		if (((Integer)pieChartIdxShown.get(chart)).intValue() <= 0) {
			pieChartIdxShown.put(chart, Integer.valueOf(-1 + angles.size()));
		}
		else {
			pieChartIdxShown.put(chart, Integer.valueOf(((Integer)pieChartIdxShown.get(chart)).intValue() - 1));
		}
		AppUtils.logWithTag("i", "angle changed to mPieChartIdxShown=" + pieChartIdxShown.get(chart));
		
		// Retrieve the angle for the shown index
		float fromAngle = chart.getRotationAngle();
		float toAngle = (Float)angles.get(((Integer)pieChartIdxShown.get(chart)).intValue());
		
		// When the target lies below the current angle, start the spin near 0 degrees
		if (toAngle < fromAngle) {
			// Keeps the spin moving upward to the target. Example: at 200 going to 120, the spin
			// starts from 1, a gap of 119.
			fromAngle = 1.0F;
		}
		
		// The cast truncates before the multiply, so a 119.6 gap gives 119 * 3 = 357.
		int duration = (int)Math.abs(toAngle - fromAngle) * 3;
		chart.spin(duration, fromAngle, toAngle);
		AppUtils.logWithTag("e", "spinning from angle " + fromAngle + " to " + toAngle);
		// labels uses the same indices as angles, and each entry needs at least two strings.
		info.setText(((String[])labels.get(((Integer)pieChartIdxShown.get(chart)).intValue()))[0]);
		subinfo.setText(((String[])labels.get(((Integer)pieChartIdxShown.get(chart)).intValue()))[1]);
	}
}
