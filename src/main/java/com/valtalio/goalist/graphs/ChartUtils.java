/*
 * Turns per-day series into MPAndroidChart line and pie charts. buildDataPoints pads a dated
 * series to one point per day and collects the days that had no value. buildChartLayout themes a
 * layout, then passes the series to styleLineChart and fillLineChartData. formatEntryValue packs a
 * scaled value and a padded index into one float, and PercentValueFormatter splits numbers in that
 * layout back into a count and a percent when the pie chart draws values. Several colour lookups
 * treat a zero IconSet entry as unset.
 */
package com.valtalio.goalist.graphs;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.OnChartGestureListener;
import com.github.mikephil.charting.utils.LimitLine;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.github.mikephil.charting.utils.XLabels;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;

import java.util.ArrayList;
import java.util.Map;

public abstract class ChartUtils {


	/**
	 * Returns chartLayout unchanged when it or dataSerie is null; otherwise themes its background
	 * and fills the LineChart inside it with dataSerie, using redLimit for reference lines.
	 */
	public static LinearLayout buildChartLayout(Context ctx, Map<String, Integer> redLimit, LinearLayout chartLayout,
												GraphData dataSerie, GraphData dataSerie2) {

		if (dataSerie != null && chartLayout != null) {

			IconSet iconSet = IconSet.forTheme(ctx, AppUtils.getThemeId(ctx));
			// The IconSet dialog background wins when non-zero; a zero id falls back to the
			// theme's dialog_bg attribute.
			chartLayout.setBackgroundResource(iconSet.getIcon(IconSet.DIALOG_BG) != 0 ? iconSet.getIcon(IconSet.DIALOG_BG) : AppUtils.getThemeResourceId(ctx, R.attr.dialog_bg));

			LineChart chart = styleLineChart(ctx, chartLayout);
			fillLineChartData(ctx, chart, redLimit, dataSerie);
		}

		return chartLayout;

	}

	/**
	 * Produces one point per day for daysBefore days offset from tillDate, under the keys
	 * dataPoints and missingDataPoints; a null input returns the map without either key, and a
	 * non-positive daysBefore gives two empty series.
	 */
	public static Map<String, GraphData> buildDataPoints(GraphData tmpGraphData, String tillDate, int daysBefore, int defaultVal) {

		Map<String, GraphData> dataSeries = AppUtils.createDataSeriesMap();

		if (tmpGraphData == null)
			return dataSeries;

		int dataLen = tmpGraphData.count();
		// j is a cursor into tmpGraphData, whose dates must come in the same order as the
		// generated days; it only advances on an exact match, so an entry whose date never comes
		// up holds back every later entry.
		int j = 0;
		GraphData dataPoints = new GraphData();
		GraphData missingDataPoints = new GraphData();

		for (int i = 0; i < daysBefore; i++) {

			String dateStr = DateTimeUtils.formatDateOffset(null, tillDate, i);

			// Input exhausted: each remaining day takes defaultVal in both series.
			if (j >= dataLen) {
				missingDataPoints.addPoint(dateStr, defaultVal);
				// Traced with daysBefore=3: days 0 and 1 match, day 2 finds the input exhausted
				// while the label still reads notSet, so it becomes missingLast; an earlier
				// mismatched day would already have set missing. Exhausted days before the last
				// leave the label alone.
				if (i == daysBefore - 1 && missingDataPoints.getLabel().equals("notSet"))
					missingDataPoints.setLabel("missingLast");
				dataPoints.addPoint(dateStr, defaultVal);
				continue;
			}

			String testDateStr = tmpGraphData.getX(j);
			int val = tmpGraphData.getY(j);

			if (testDateStr != null && testDateStr.equals(dateStr)) {
				dataPoints.addPoint(dateStr, val);
				j++;
			} else {
				missingDataPoints.addPoint(dateStr, defaultVal);
				// A mismatch sets missing, except on the last day while the label still reads
				// notSet, which gives missingLast.
				if (i == daysBefore - 1 && missingDataPoints.getLabel().equals("notSet"))
					missingDataPoints.setLabel("missingLast");
				else
					missingDataPoints.setLabel("missing");
				dataPoints.addPoint(dateStr, defaultVal);
			}

		}

		if (missingDataPoints.count() > 0 && missingDataPoints.getLabel().equals("notSet"))
			missingDataPoints.setLabel("missing");

		dataSeries.put("missingDataPoints", missingDataPoints);
		dataSeries.put("dataPoints", dataPoints);

		return dataSeries;
	}

	/**
	 * Packs val and idx into one float: the integer part of val*1000 followed by idx zero-padded
	 * to four digits, with idx of 1000 or more appended unpadded. Example: idx=7, val=0.5 gives
	 * 500 and 0007, so 5000007.
	 */
	public static float formatEntryValue(int idx, float val, int divisor) {

		float scaled = val;
		String idxStr = "" + idx;
		if (idx < 10)
			idxStr = "000" + idx;
		else if (idx < 100)
			idxStr = "00" + idx;
		else if (idx < 1000)
			idxStr = "0" + idx;

		// Value scaled by 1000 followed by the zero-padded index
		String mergedVal = (int) (1000f * scaled) + idxStr;
		AppUtils.logWithTag("e", "preparing: " + mergedVal);
		// idx must be non-negative, or the padded text holds a minus sign and Float.valueOf throws
		// NumberFormatException.
		Float ret = Float.valueOf(mergedVal);
		AppUtils.logError("formatEntryVal returning " + AppUtils.formatTwoDecimals(ret) + " for [" + idx + ", " + val + "]");
		return ret;

	}

	/*
	Build pie labels out of provided data
	 */
	public static String[] buildLabelPair(final Context ctx, final String labelParam, final int countParam,
										  final int durationParamTotal,
										  final float ratioParam) {

		// Joins the positive parts count, duration and ratio with slashes, skipping any part that
		// is zero or negative along with its separator. Example: count=3, duration=0, ratio=0.25
		// gives 3x / 25.0%.
		StringBuilder label_2 = new StringBuilder();
		if (countParam > 0)
			label_2.append(countParam + "x");
		if (countParam > 0 && (durationParamTotal > 0 || ratioParam > 0))
			label_2.append(" / ");
		if (durationParamTotal > 0)
			label_2.append(DateTimeUtils.formatMinutes(ctx, durationParamTotal));
		if (durationParamTotal > 0 && ratioParam > 0)
			label_2.append(" / ");
		if (ratioParam > 0) {
			// The percent text is cut, not rounded, to two decimals: 0.123456 becomes 12.3456 and
			// then 12.34.
			String ratioStr = ratioParam * 100 + "";
			int dot = ratioStr.indexOf(".");
			if (dot > 0 && dot < ratioStr.length() - 3) {
				ratioStr = ratioStr.substring(0, dot + 3);
			}
			label_2.append(ratioStr + "%");
		}

		String label = labelParam;
		// Element 0 is the label as given, element 1 the detail text, empty when all three numbers
		// are zero or negative.
		return new String[]{label, label_2.toString()};
	}

	public static float computeRotation(float preSpinRotation, float availableRatio, float sliceRatio) {
		// Subtracts the slice's share of a turn and half of availableRatio's share from
		// preSpinRotation. Example: 90, 0.2, 0.25 gives 90 - 90 - 36 + 360 = 324. The +360 covers
		// one turn only, and Java's % keeps the sign, so a sum below zero returns a negative
		// angle.
		return (preSpinRotation + sliceRatio * -360 - availableRatio * 360 / 2 + 360) % 360;
	}

	/*
		Return custom spacing coefficient based on parameter
	 */
	public static float getSpacingWeight(int entryCount) {
		// Counts of 1 or less give 0, 2 gives 4, 3 to 5 give 3, 6 to 8 give 2, larger counts give
		// 1.
		return entryCount <= 1 ? 0f : entryCount == 2 ? 4f : entryCount <= 5 ? 3f : entryCount <= 8 ? 2f : 1f;
	}

	/**
	 * Style a line chart based on typical parameters (and optionally apply theme)
	 */
	public static LineChart styleLineChart(final Context ctx, final LinearLayout chartLayout) {

		// chartLayout must hold a LineChart with id chart; the cast fails on any other view type.
		LineChart chart = (LineChart) chartLayout.findViewById(R.id.chart);
		chart.setStartAtZero(false);
		chart.setOnLongClickListener(null);
		chart.setDrawYValues(true);
		chart.setMaxVisibleValueCount(6);
		chart.setDrawBorder(true);
		chart.setBorderPositions(new BarLineChartBase.BorderPosition[]{BarLineChartBase.BorderPosition.LEFT});
		chart.setLongClickable(false);
		chart.setDrawLegend(false);
		chart.setDoubleTapToZoomEnabled(false);
		chart.setDescription("");
		chart.setDragEnabled(true);
		chart.setScaleEnabled(true);
		chart.setDrawGridBackground(false);
		chart.animateX(500);
		chart.setHighlightIndicatorEnabled(true);
		chart.setHighlightLineWidth(5f);
		// Touching a point shows a ValueMarker inflated from graph_marker.
		chart.setMarkerView(new ValueMarker(ctx, R.layout.graph_marker));

		XLabels xl = chart.getXLabels();
		xl.setPosition(XLabels.XLabelPosition.BOTTOM);
		xl.setCenterXLabelText(false);
		// Every callback is empty, so these gestures run no app code.
		chart.setOnChartGestureListener(new OnChartGestureListener() {
			@Override
			public void onChartDoubleTapped(MotionEvent me) {
			}

			@Override
			public void onChartSingleTapped(MotionEvent me) {
			}

			@Override
			public void onChartFling(MotionEvent me, MotionEvent me_2, float velocityX, float velocityY) {
			}

			@Override
			public void onChartLongPressed(MotionEvent me) {
			}
		});


		IconSet iconSet = IconSet.forTheme(ctx, AppUtils.getThemeId(ctx));
		// CHART_COLOR holds a colour resource id; zero leaves the library's default label and
		// value colours.
		if (iconSet.getColor(IconSet.CHART_COLOR) != 0) {
			// Grid
			int gridCol = ctx.getResources().getColor(iconSet.getColor(IconSet.CHART_COLOR));
			chart.getPaint(LineChart.PAINT_YLABEL).setColor(gridCol);
			chart.getPaint(LineChart.PAINT_XLABEL).setColor(gridCol);
			// Values
			chart.setValueTextColor(gridCol);
		}
		return chart;
	}

	/*
		Build pie label string based on provided params
	 */
	public static String buildPieLabel(Context ctx, String label, String label_2, int labelCount, int total) {

		// The initial 15 is always overwritten below. Example: labelCount=12, total=3 and no
		// label_2 give 12+3+2=17, so a 20-character label becomes its first 15 characters plus two
		// dots.
		int maxlen = 15;
		if (labelCount < 10)
			maxlen = 9;
		else if (labelCount < 15)
			maxlen = 12;
		else if (labelCount < 20)
			maxlen = 15;
		else
			maxlen = 18;

		if (total < 5)
			maxlen = maxlen + 3;
		if (label_2 == null)
			maxlen = maxlen + 2;

		// label must be non-null; truncated text totals maxlen characters including the two dots.
		if (label.length() > maxlen)
			label = label.substring(0, maxlen - 2) + "..";
		String rez = label;

		if (label_2 != null) {
			// pie_chart_label_with_value receives the truncated label and label_2 as its two
			// format arguments.
			rez = String.format(ctx.getString(R.string.pie_chart_label_with_value), label, label_2);
		}

		return rez;
	}


	/**
	 * Fill chart with data considering a reference value
	 */
	private static void fillLineChartData(Context ctx, LineChart chart, Map<String, Integer> redLimit, GraphData dataSerie) {

		// Retrieve data
		ArrayList<String> xVals = new ArrayList<>();
		ArrayList<Entry> yVals = new ArrayList<Entry>();

		// Every x key must be non-null; entry i takes x index i, so axis labels and points line up
		// by position.
		for (int i = 0; i < dataSerie.count(); i++) {
			String xVal = dataSerie.getX(i);
			// Today's point gets an empty axis label; other keys are rendered as dates.
			if (xVal.equals(Ops.getTodayKey(ctx)))
				xVal = "";
			else
				xVal = DateTimeUtils.formatDateStringWithFlags(ctx, xVal, false, false, false);
			xVals.add(xVal);
			yVals.add(new Entry(dataSerie.getY(i), i));
		}
		LineDataSet set1 = new LineDataSet(yVals, null);
		set1.setDrawCircles(false);
		set1.disableDashedLine();
		set1.setDrawCubic(false);
		set1.setCubicIntensity(0.05f);

		// Style
		IconSet iconSet = IconSet.forTheme(ctx, AppUtils.getThemeId(ctx));
		if (iconSet.getColor(IconSet.CHART_COLOR) != 0)
			set1.setColor(ctx.getResources().getColor(iconSet.getColor(IconSet.CHART_COLOR)));
		set1.setLineWidth(2f);


		ArrayList<LineDataSet> dataSets = new ArrayList<>();
		dataSets.add(set1);

		LineData data = new LineData(xVals, dataSets);

		// Add a reference line
		boolean alreadyHasZeroLine = false;
		// Each of from and to that is present adds a 1-width limit line without a value label.
		if (redLimit != null) {
			Integer lowLine = redLimit.get("from");
			if (lowLine != null) {
				float fLowLine = redLimit.get("from");
				// A limit within 0.5 of zero counts as the zero line. Example: from=0, to=10 adds
				// no separate zero line; from=2, to=10 does.
				alreadyHasZeroLine = fLowLine >= -0.5f && fLowLine <= 0.5f;
				LimitLine ref = new LimitLine(fLowLine);
				ref.setLineWidth(1f);
				ref.setDrawValue(false);
				data.addLimitLine(ref);
			}
			if (redLimit.get("to") != null) {
				float uppLine = redLimit.get("to");
				alreadyHasZeroLine = alreadyHasZeroLine || (uppLine >= -0.5f && uppLine <= 0.5f);
				LimitLine ref = new LimitLine(uppLine);
				ref.setLineWidth(1f);
				ref.setDrawValue(false);
				data.addLimitLine(ref);
			}
		}

		// Without a limit near zero, a grey_darker line at 0 is added as the baseline.
		if (!alreadyHasZeroLine) {
			LimitLine ref = new LimitLine(0);
			ref.setLineWidth(1f);
			ref.setLineColor(ctx.getResources().getColor(R.color.grey_darker));
			ref.setDrawValue(false);
			data.addLimitLine(ref);
		}

		chart.setData(data);

	}

	/**
	 * Style a pie chart based on typical parameters (and optionally apply theme)
	 */
	public static void stylePieChart(Context ctx, PieChart pChart, boolean drawEntryLabels, boolean drawYVals, String valueSep) {

		// A null context or chart is logged and left unstyled.
		if (ctx == null || pChart == null) {
			AppUtils.logWithTag("e", "ctx=" + ctx + ", chart=" + pChart);
			return;
		}

		IconSet iconSet = IconSet.forTheme(ctx, AppUtils.getThemeId(ctx));

		// Basic styling
		pChart.setTouchEnabled(false);
		pChart.setRotationEnabled(false);
		pChart.setDescription("");
		pChart.setDrawYValues(drawYVals);
		// A null valueSep keeps the formatter's default separator.
		pChart.setValueFormatter(new PercentValueFormatter(valueSep));
		pChart.setUsePercentValues(false);
		pChart.setHoleRadius(45f);
		pChart.setDrawCenterText(true);
		pChart.setDrawXValues(drawEntryLabels);
		pChart.setCenterTextSize(14f);

		// One random duration drives both axes, so the X and Y animations finish together.
		int base = AppUtils.randomInRange(700, 1100);
		pChart.animateXY(base, base);

		// Styling
		pChart.setDrawLegend(false);

		// A zero PIE_CENTER_TEXT_COLOR falls back to the theme's colorPrimaryBackground for the
		// hole.
		pChart.getPaint(PieChart.PAINT_HOLE).setColor(iconSet.getColor(IconSet.PIE_CENTER_TEXT_COLOR) != 0 ? ctx.getResources().getColor(iconSet.getColor(IconSet.PIE_CENTER_TEXT_COLOR)) : ctx.getResources().getColor(AppUtils.getThemeResourceId(ctx, R.attr.colorPrimaryBackground)));
		pChart.getPaint(PieChart.PAINT_CENTER_TEXT).setColor(ctx.getResources().getColor(iconSet.getColor(IconSet.PIE_CENTER_VALUES_COLOR)));
		pChart.getPaint(PieChart.PAINT_YLABEL).setColor(ctx.getResources().getColor(iconSet.getColor(IconSet.CHART_COLOR)));
		pChart.getPaint(PieChart.PAINT_XLABEL).setColor(ctx.getResources().getColor(iconSet.getColor(IconSet.CHART_COLOR)));

	}

	/**
	 * Custom formatter for percent-friendly labels
	 */
	public static class PercentValueFormatter implements ValueFormatter {

		/**
		 * Placed between the count and the percent; replaced only by a non-null constructor
		 * argument.
		 */
		public String separator = " : ";

		public PercentValueFormatter(String separator) {
			if (separator != null)
				this.separator = separator;
		}

		@Override
		public String getFormattedValue(float value) {
			String ret = "";
			try {
				String str = AppUtils.formatTwoDecimals(value);
				int dec = str.indexOf(".");
				// A dot or a comma is accepted as the decimal mark; text with neither is returned
				// unchanged.
				if (dec == -1) {
					dec = str.indexOf(",");
					if (dec == -1) {
						AppUtils.logWithTag("e", "getFormattedValue: neither dot nor comma not found, returning " + str);
						return str;
					}
				}

				int intPart = 0;
				// With dec 4 there are no leading digits and intPart stays 0; dec 1 is skipped
				// since dec-4 would be negative.
				if (dec != 1 && dec != 4)
					intPart = Integer.valueOf(str.substring(0, dec - 4)) / 10;

				int centuparts = 0;
				String remainder = str.substring(Math.max(0, dec - 4 + 1), dec);
				if (remainder != null && !remainder.equals(""))
					centuparts = Integer.valueOf(remainder);

				// The count appears only when positive, the separator only when both parts are
				// positive, and the percent only above 5.
				if (centuparts > 0)
					ret = "" + centuparts;
				if (intPart > 0 && centuparts > 0)
					ret = ret + separator;
				if (intPart > 0 && intPart > 5)
					ret = ret + intPart + "%";

			} catch (Exception e) {
				// Any parse failure, such as a two- or three-digit integer part making the
				// substring end negative, is logged; nothing has been appended yet, so an empty
				// string is returned.
				AppUtils.logException("e", "getFormattedValue:", e);
			}
			return ret;
		}
	}
}
