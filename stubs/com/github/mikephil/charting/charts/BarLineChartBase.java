// Stand-in for MPAndroidChart 1.7.x (com.github.PhilJay:MPAndroidChart, served by no registry here):
// written from the app's calls. Draws the frame of a chart with axes: y labels, x labels, border and
// limit lines; subclasses draw the data in it. This stand-in neither zooms nor pans by touch.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarLineScatterCandleRadarData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.LimitLine;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.XLabels;

import java.util.List;

public abstract class BarLineChartBase<T extends BarLineScatterCandleRadarData<? extends DataSet<? extends Entry>>>
        extends Chart<T> {

    public enum BorderPosition {
        LEFT, RIGHT, TOP, BOTTOM
    }

    private static final int Y_LABEL_COUNT = 5;

    protected boolean mStartAtZero = true;
    protected int mMaxVisibleCount = 100;
    protected boolean mDrawBorder = false;
    protected BorderPosition[] mBorderPositions = {BorderPosition.BOTTOM};
    protected boolean mDrawGridBackground = true;
    protected boolean mHighlightIndicatorEnabled = true;
    protected boolean mDoubleTapToZoomEnabled = true;
    protected boolean mDragEnabled = true;
    protected boolean mScaleEnabled = true;
    protected final XLabels mXLabels = new XLabels();
    protected final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mGridBackgroundPaint = new Paint();
    protected final Paint mLimitLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The area the data is drawn in, and the y range it spans. */
    protected final RectF mContent = new RectF();
    protected float mYMin;
    protected float mYMax;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderPaint.setColor(Color.GRAY);
        mBorderPaint.setStrokeWidth(dp(1f));
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
    }

    /** Whether the y range always reaches down (or up) to zero. */
    public void setStartAtZero(boolean enabled) {
        mStartAtZero = enabled;
    }

    /** Values are written beside the points only while there are at most this many. */
    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    public void setDrawBorder(boolean enabled) {
        mDrawBorder = enabled;
    }

    public void setBorderPositions(BorderPosition[] positions) {
        mBorderPositions = positions;
    }

    /**
     * Like the drag and scale flags below, this flag is only stored, and nothing in this class
     * reads it. In MPAndroidChart these flags switch double-tap zoom, dragging and pinch scaling
     * on or off.
     */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** Whether the selected entry gets a line through it. */
    public void setHighlightIndicatorEnabled(boolean enabled) {
        mHighlightIndicatorEnabled = enabled;
    }

    public XLabels getXLabels() {
        return mXLabels;
    }

    /** Number of x positions across the content area. */
    protected int getXCount() {
        int count = mData.getXVals().size();
        for (DataSet<? extends Entry> set : mData.getDataSets())
            for (Entry e : set.getYVals())
                count = Math.max(count, e.getXIndex() + 1);
        return Math.max(1, count);
    }

    protected float xPixel(int xIndex) {
        int count = getXCount();
        return count == 1 ? mContent.centerX() : mContent.left + xIndex * mContent.width() / (count - 1);
    }

    protected float yPixel(float value) {
        return mContent.bottom - (value - mYMin) / (mYMax - mYMin) * mContent.height();
    }

    @Override
    protected void drawChart(Canvas canvas) {
        computeYRange();
        float textHeight = mXLabelPaint.getFontSpacing();
        float pad = dp(6);
        boolean bottomLabels = mXLabels.getPosition() == XLabels.XLabelPosition.BOTTOM;
        float yLabelWidth = 0;
        for (int i = 0; i < Y_LABEL_COUNT; i++)
            yLabelWidth = Math.max(yLabelWidth, mYLabelPaint.measureText(yLabel(i)));
        mContent.set(pad + yLabelWidth + dp(4), pad + mValuePaint.getFontSpacing() + (bottomLabels ? 0 : textHeight),
                getWidth() - pad - dp(8), getHeight() - pad - (bottomLabels ? textHeight : 0)
                        - (mDescription.isEmpty() ? 0 : mDescPaint.getFontSpacing()));
        if (mContent.width() <= 0 || mContent.height() <= 0)
            return;

        if (mDrawGridBackground)
            canvas.drawRect(mContent, mGridBackgroundPaint);
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            float value = mYMin + i * (mYMax - mYMin) / (Y_LABEL_COUNT - 1);
            canvas.drawText(yLabel(i), mContent.left - dp(4), yPixel(value) + mYLabelPaint.getTextSize() / 3, mYLabelPaint);
        }
        drawXLabels(canvas, bottomLabels ? mContent.bottom + textHeight : mContent.top - mValuePaint.getFontSpacing());
        drawLimitLines(canvas);
        if (mDrawBorder) {
            for (BorderPosition position : mBorderPositions) {
                if (position == BorderPosition.LEFT)
                    canvas.drawLine(mContent.left, mContent.top, mContent.left, mContent.bottom, mBorderPaint);
                else if (position == BorderPosition.RIGHT)
                    canvas.drawLine(mContent.right, mContent.top, mContent.right, mContent.bottom, mBorderPaint);
                else if (position == BorderPosition.TOP)
                    canvas.drawLine(mContent.left, mContent.top, mContent.right, mContent.top, mBorderPaint);
                else
                    canvas.drawLine(mContent.left, mContent.bottom, mContent.right, mContent.bottom, mBorderPaint);
            }
        }
        drawData(canvas);
    }

    protected abstract void drawData(Canvas canvas);

    /** The y range of the entries and the limit lines, with a little room above and below. */
    private void computeYRange() {
        float min = mData.getYMin();
        float max = mData.getYMax();
        for (LimitLine line : mData.getLimitLines()) {
            min = Math.min(min, line.getLimit());
            max = Math.max(max, line.getLimit());
        }
        if (mStartAtZero) {
            min = Math.min(0f, min);
            max = Math.max(0f, max);
        }
        if (max - min < 1e-6f) {
            min -= 1f;
            max += 1f;
        }
        float room = (max - min) * 0.05f;
        mYMin = mStartAtZero && min == 0f ? 0f : min - room;
        mYMax = mStartAtZero && max == 0f ? 0f : max + room;
    }

    private String yLabel(int i) {
        float step = (mYMax - mYMin) / (Y_LABEL_COUNT - 1);
        int digits = step >= 1f ? 0 : step >= 0.1f ? 1 : 2;
        return Utils.formatNumber(mYMin + i * step, digits, true);
    }

    /** Writes the x labels at baseline y, leaving out labels that would overlap. */
    private void drawXLabels(Canvas canvas, float y) {
        List<String> xVals = mData.getXVals();
        float widest = 0;
        for (String label : xVals)
            widest = Math.max(widest, mXLabelPaint.measureText(label));
        int count = getXCount();
        float step = count == 1 ? mContent.width() : mContent.width() / (count - 1);
        int every = Math.max(1, (int) Math.ceil((widest + dp(6)) / step));
        float shift = mXLabels.isCenterXLabelTextEnabled() ? step / 2 : 0;
        for (int i = 0; i < xVals.size(); i += every)
            canvas.drawText(xVals.get(i), xPixel(i) + shift, y, mXLabelPaint);
    }

    private void drawLimitLines(Canvas canvas) {
        for (LimitLine line : mData.getLimitLines()) {
            float y = yPixel(line.getLimit());
            mLimitLinePaint.setColor(line.getLineColor());
            mLimitLinePaint.setStrokeWidth(dp(line.getLineWidth()));
            canvas.drawLine(mContent.left, y, mContent.right, y, mLimitLinePaint);
            if (line.isDrawValueEnabled()) {
                mLimitLinePaint.setTextSize(mValuePaint.getTextSize());
                mLimitLinePaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(formatValue(line.getLimit()), mContent.right, y - dp(3), mLimitLinePaint);
            }
        }
    }
}
