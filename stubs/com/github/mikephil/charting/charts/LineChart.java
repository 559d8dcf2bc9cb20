// Stand-in for MPAndroidChart 1.7.x (com.github.PhilJay:MPAndroidChart, served by no registry here):
// written from the app's calls. Draws each series as a line through its entries, optionally with
// circles and values at the points; a tap selects the nearest entry and shows the marker view there.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Highlight;

import java.util.List;

public class LineChart extends BarLineChartBase<LineData> {

    private float mHighlightLineWidth = 1f;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mHighlightPaint.setColor(Color.argb(160, 255, 140, 0));
    }

    /** Width in dp of the line through the selected entry. */
    public void setHighlightLineWidth(float width) {
        mHighlightLineWidth = width;
    }

    @Override
    protected void drawData(Canvas canvas) {
        List<LineDataSet> sets = mData.getDataSets();
        boolean drawValues = mDrawYValues && mData.getYValCount() <= mMaxVisibleCount;
        for (LineDataSet set : sets) {
            List<Entry> entries = set.getYVals();
            // While animating, only the first part of the series is drawn.
            int count = (int) Math.ceil(entries.size() * mPhase);
            if (count == 0)
                continue;
            Path path = new Path();
            path.moveTo(x(entries, 0), y(entries, 0));
            for (int i = 1; i < count; i++) {
                if (set.isDrawCubicEnabled()) {
                    // Control points follow the slope through each point's neighbours.
                    float k = set.getCubicIntensity();
                    int before = Math.max(0, i - 2);
                    int after = Math.min(count - 1, i + 1);
                    path.cubicTo(x(entries, i - 1) + k * (x(entries, i) - x(entries, before)),
                            y(entries, i - 1) + k * (y(entries, i) - y(entries, before)),
                            x(entries, i) - k * (x(entries, after) - x(entries, i - 1)),
                            y(entries, i) - k * (y(entries, after) - y(entries, i - 1)),
                            x(entries, i), y(entries, i));
                } else {
                    path.lineTo(x(entries, i), y(entries, i));
                }
            }
            mLinePaint.setColor(set.getColor(0));
            mLinePaint.setStrokeWidth(dp(set.getLineWidth()));
            float[] dashes = set.getDashIntervals();
            mLinePaint.setPathEffect(dashes == null ? null : new DashPathEffect(dashes, 0));
            canvas.drawPath(path, mLinePaint);
            for (int i = 0; i < count; i++) {
                if (set.isDrawCirclesEnabled()) {
                    mCirclePaint.setColor(set.getColor(i));
                    canvas.drawCircle(x(entries, i), y(entries, i), dp(3f), mCirclePaint);
                }
                if (drawValues)
                    canvas.drawText(formatValue(entries.get(i).getVal()), x(entries, i), y(entries, i) - dp(5), mValuePaint);
            }
        }
        if (mIndicesToHighlight != null)
            drawHighlights(canvas, sets);
    }

    private void drawHighlights(Canvas canvas, List<LineDataSet> sets) {
        for (Highlight h : mIndicesToHighlight) {
            if (h.getDataSetIndex() < 0 || h.getDataSetIndex() >= sets.size())
                continue;
            for (Entry e : sets.get(h.getDataSetIndex()).getYVals()) {
                if (e.getXIndex() != h.getXIndex())
                    continue;
                float x = xPixel(e.getXIndex());
                if (mHighlightIndicatorEnabled) {
                    mHighlightPaint.setStrokeWidth(dp(mHighlightLineWidth));
                    canvas.drawLine(x, mContent.top, x, mContent.bottom, mHighlightPaint);
                }
                if (mMarkerView != null)
                    drawMarker(canvas, e, h.getDataSetIndex(), x, yPixel(e.getVal()));
                break;
            }
        }
    }

    private float x(List<Entry> entries, int i) {
        return xPixel(entries.get(i).getXIndex());
    }

    private float y(List<Entry> entries, int i) {
        return yPixel(entries.get(i).getVal());
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        if (mContent.isEmpty() || x < mContent.left - dp(12) || x > mContent.right + dp(12))
            return null;
        int count = getXCount();
        int xIndex = count == 1 ? 0 : Math.round((x - mContent.left) / (mContent.width() / (count - 1)));
        List<LineDataSet> sets = mData.getDataSets();
        // The touch's y is ignored, so the first series with an entry at that x index wins,
        // whereas MPAndroidChart picks the series whose value lies nearest the touch.
        for (int i = 0; i < sets.size(); i++)
            for (Entry e : sets.get(i).getYVals())
                if (e.getXIndex() == xIndex)
                    return new Highlight(xIndex, i);
        return null;
    }
}
