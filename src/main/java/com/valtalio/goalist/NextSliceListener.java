package com.valtalio.goalist;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;

import java.util.Map;

class NextSliceListener implements View.OnClickListener {
	final Map pieChartIdxShown;
	final PieChart chart;
	final SparseArray angles;
	final TextView info;
	final SparseArray labels;
	final TextView subinfo;

	NextSliceListener(PieChartBuilder builder, Map pieChartIdxShown, PieChart chart, SparseArray angles, TextView info, SparseArray labels, TextView subinfo) {
		this.pieChartIdxShown = pieChartIdxShown;
		this.chart = chart;
		this.angles = angles;
		this.info = info;
		this.labels = labels;
		this.subinfo = subinfo;
	}
	
	@Override
	public void onClick(View view) {
		AppUtils.logWithTag("i", "angle mPieChartIdxShown=" + pieChartIdxShown.get(chart));
		
		// pieChartIdxShown gets:
		//   -> if idx is the last slice in angles
		//         or greater (can't go 'forwards')
		//      then index 0 (first slice)
		//      else current idx + 1
		if (((Integer)pieChartIdxShown.get(chart)).intValue() >= angles.size() - 1) {
			pieChartIdxShown.put(chart, Integer.valueOf(0));
		}
		else {
			pieChartIdxShown.put(chart, Integer.valueOf(((Integer)pieChartIdxShown.get(chart)).intValue() + 1));
		}
		AppUtils.logWithTag("i", "angle changed to mPieChartIdxShown=" + pieChartIdxShown.get(chart));

		// Retrieve the angle for the shown index
		float fromAngle = chart.getRotationAngle();
		float toAngle = (Float)angles.get(((Integer)pieChartIdxShown.get(chart)).intValue());
		
		// When the target lies above the current angle, start the spin near 360 degrees
		if (toAngle > fromAngle) {
			// Keeps the spin moving downward to the target. Example: at 100 going to 250, the spin
			// starts from 359, a gap of 109.
			fromAngle = 359.0F;
		}
		
		// The cast truncates before the multiply, so a gap of 109 gives 109 * 3 = 327.
		int duration = (int)Math.abs(toAngle - fromAngle) * 3;
		chart.spin(duration, fromAngle, toAngle);
		AppUtils.logWithTag("e", "spinning from angle " + fromAngle + " to " + toAngle);
		// Same index as angles. Element 0 fills info and element 1 fills subinfo.
		info.setText(((String[])labels.get(((Integer)pieChartIdxShown.get(chart)).intValue()))[0]);
		subinfo.setText(((String[])labels.get(((Integer)pieChartIdxShown.get(chart)).intValue()))[1]);
	}
}
