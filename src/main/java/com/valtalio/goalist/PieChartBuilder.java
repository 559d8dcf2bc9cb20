package com.valtalio.goalist;

import android.content.Context;
import android.util.SparseArray;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import com.valtalio.goalist.auxiliary.StatsCollector;
import com.valtalio.goalist.graphs.ChartUtils;
import com.github.mikephil.charting.charts.PieChart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adds the pie chart and its slice navigation to the table, then trims rows left over from the
 * earlier content.
 */
class PieChartBuilder implements Runnable
{
	final StatsTableLoader loader;
	final StatsCollector stats;
	final ArrayList pieChartColors;
	final int[] pieChartColorRes;
	final ArrayList pieChartEntries;
	final ArrayList pieChartXVals;
	final int initialEntryAmount;
	final StatsCollector shownStats;
  
  PieChartBuilder(StatsTableLoader loader, StatsCollector stats, ArrayList pieChartColors, int[] pieChartColorRes, ArrayList pieChartEntries, ArrayList pieChartXVals, int initialEntryAmount, StatsCollector shownStats)
  {
    this.loader = loader;
    this.stats = stats;
    this.pieChartColors = pieChartColors;
    this.pieChartColorRes = pieChartColorRes;
    this.pieChartEntries = pieChartEntries;
    this.pieChartXVals = pieChartXVals;
    this.initialEntryAmount = initialEntryAmount;
    this.shownStats = shownStats;
  }
  
  @Override
  public void run()
  {
    // No chart is built when charts are disabled, or in mode 1 with unplanned time shown. The
    // notice is added only in the second case.
    if ((!loader.chartEnabled) || ((loader.mode == 1) && (loader.showUnplanned)))
    {
      if ((loader.chartEnabled) && (loader.mode == 1) && (loader.showUnplanned))
      {
        TextView messageView = (TextView)AppUtils.inflateLayout(loader.context, loader.tableLayout, R.layout.message_view_polite_info);
        if (messageView != null)
        {
          messageView.setText(R.string.no_chart_this_mode);
          loader.tableLayout.addView(messageView, 0);
        }

      }
    }
    else
    {
      LinearLayout layout = (LinearLayout)AppUtils.inflateLayout(loader.context, loader.tableLayout, R.layout.pie_chart);
      PieChart pieChart = layout == null ? null : (PieChart)layout.findViewById(R.id.pie_chart);
      ImageButton leftButton = layout == null ? null : (ImageButton)layout.findViewById(R.id.left);
      ImageButton rightButton = layout == null ? null : (ImageButton)layout.findViewById(R.id.right);
      LinearLayout infoContainer = layout == null ? null : (LinearLayout)layout.findViewById(R.id.info_container);
      TextView info = layout == null ? null : (TextView)layout.findViewById(R.id.info);
      TextView subinfo = layout == null ? null : (TextView)layout.findViewById(R.id.subinfo);
      SparseArray angles = new SparseArray();
      SparseArray labels = new SparseArray();
      // One index per chart, shared by all three listeners, so each click carries on from where
      // the last one left the chart.
      Map idxShown = new HashMap();
      if ((leftButton != null) && (rightButton != null))
      {
        PreviousSliceListener previousListener = new PreviousSliceListener(this, idxShown, pieChart, angles, info, labels, subinfo);
        leftButton.setOnClickListener(new NextSliceListener(this, idxShown, pieChart, angles, info, labels, subinfo));
        rightButton.setOnClickListener(previousListener);
      }
      ChartUtils.stylePieChart(loader.context, pieChart, true, true, null);
      // This must be set before any click, because the listeners unbox this value.
      idxShown.put(pieChart, Integer.valueOf(0));
      float totalFraction = 0.0F;
      // The loop ends through the break below, once every entry has an angle and a label.
      for (int i = 0; ; i++)
      {
        if (i >= stats.getSize())
        {
          // The remainder slice goes after the stat entries, so its index is stats.getSize().
          // Angles and labels grow together to keep their indices matched.
          if ((loader.showUnplanned) && (loader.mode != 1) && (stats.getRemainingDuration() > 0))
          {
            // After entries of 0.5 and 0.3, this passes 0.2 as the remaining share and 0.8 as the
            // total so far.
            float remainingAngle = ChartUtils.computeRotation(90.0F, 1.0F - totalFraction, totalFraction);
            AppUtils.logWithTag("e", "2 adding angle: " + angles.size() + " @ " + remainingAngle);
        	angles.append(angles.size(), Float.valueOf(remainingAngle));
            // Mode 0 : Totals
        	String str = (loader.mode != 0) && (loader.mode != 5) ? loader.context.getString(R.string.time_other) : loader.context.getString(R.string.time_without_plan);
            labels.append(labels.size(), ChartUtils.buildLabelPair(loader.context, str, 0, stats.getRemainingDuration(), stats.getRemainingFraction(stats.getTotal())));
          }
          // At least one slice is needed, because element 0 sets the starting rotation and text.
          if ((pieChart != null) && (loader.tableLayout != null) && (angles.size() > 0))
          {
            pieChart.setRotationAngle(((Float)angles.get(0)).floatValue());
            info.setText(((String[])labels.get(0))[0]);
            subinfo.setText(((String[])labels.get(0))[1]);
            infoContainer.setOnClickListener(new ResetSliceListener(this, pieChart, angles, info, labels, subinfo, idxShown));
            Context context = loader.context;
            int formatRes = R.string.x_total;
            Object[] formatArgs = new Object[1];
            // This counts stat entries only and leaves out the remainder slice.
            formatArgs[0] = Integer.valueOf(stats.getSize());
            pieChart.setCenterText(String.format(context.getString(formatRes), formatArgs));
            // The colour list is filled once and reused on later runs. Filling it on every run
            // would append duplicates.
            if (pieChartColors.size() == 0)
            {
              for (int color : pieChartColorRes)
                pieChartColors.add(Integer.valueOf(androidx.core.content.ContextCompat.getColor(loader.context, color)));
              for (int color : ColorTemplate.JOYFUL_COLORS)
                pieChartColors.add(Integer.valueOf(color));
              for (int color : ColorTemplate.LIBERTY_COLORS)
                pieChartColors.add(Integer.valueOf(color));
              for (int color : ColorTemplate.COLORFUL_COLORS)
                pieChartColors.add(Integer.valueOf(color));
              for (int color : ColorTemplate.PASTEL_COLORS)
                pieChartColors.add(Integer.valueOf(color));
            }
            PieDataSet dataSet = new PieDataSet(pieChartEntries, "");
            dataSet.setSliceSpace(ChartUtils.getSpacingWeight(pieChartEntries.size()));
            dataSet.setColors(pieChartColors);
            pieChart.setData(new PieData(pieChartXVals, dataSet));
            pieChart.highlightValues(null);
            pieChart.invalidate();
            TableLayout tableLayout = loader.tableLayout;
            if (tableLayout != null)
              tableLayout.addView(layout, 0);
          }
          break;
        }
        StatsCollector.StatEntry entry = stats.getEntry(i);
        labels.append(i, ChartUtils.buildLabelPair(loader.context, entry.getName(), entry.getOccurrences(), entry.getDuration(), entry.getFraction(stats.getTotal())));
        
        // Of the total of what's currently shown
        float fraction = stats.getEntry(i).getFraction(stats.getTotal());

        // Each rotation depends only on the fractions before it, so totalFraction is increased
        // after this call.
        float rotation = ChartUtils.computeRotation(90.0F, fraction, totalFraction);
        totalFraction += fraction;
        AppUtils.logWithTag("e", "1 adding angle: " + i + " @ " + rotation);
        angles.append(i, rotation);
      }
    }

    // This runs whether or not a chart was built.
    if (this.initialEntryAmount > 0)
    {
      int i = 4;
      // Any exception is only logged. If removeViews throws, onTableUpdated is skipped.
      try
      {
        if (this.loader.mode == 1)
          i = 3;
        int j = this.initialEntryAmount - this.shownStats.getEntryCount();
        // Example: 10 initial rows, 3 shown entries and i = 4 give j = 7 and k = 3, so 3 rows are
        // removed starting at index 7.
        int k = j - i;
        // Remove the rows left over from the previous content
        if (k > 0)
        {
          int m = this.shownStats.getEntryCount() + i;
          this.loader.tableLayout.removeViews(m, k);
        }
        if (this.loader.owner != null)
          this.loader.owner.onTableUpdated();
      }
      catch (Exception e)
      {
        AppUtils.logThrowable(e);
      }
    }
  }
}
