// Stand-in for MPAndroidChart 1.7.x (com.github.PhilJay:MPAndroidChart, served by no registry here):
// written from the app's calls, with only the members it uses. A View that draws the data it is given;
// no legend is drawn (the app turns it off).
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.OnChartGestureListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.MarkerView;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ValueFormatter;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    public static final int PAINT_YLABEL = 5;
    public static final int PAINT_XLABEL = 6;
    public static final int PAINT_HOLE = 13;
    public static final int PAINT_CENTER_TEXT = 14;

    protected T mData;
    protected String mDescription = "";
    protected boolean mDrawYValues = true;
    protected boolean mDrawLegend = true;
    protected boolean mTouchEnabled = true;
    protected ValueFormatter mValueFormatter;
    protected MarkerView mMarkerView;
    protected OnChartGestureListener mGestureListener;
    protected Highlight[] mIndicesToHighlight;
    /** How much of the data is drawn, 0 to 1, while an animation runs. */
    protected float mPhase = 1f;
    protected final float mDensity;
    protected final Paint mValuePaint;
    protected final Paint mXLabelPaint;
    protected final Paint mYLabelPaint;
    protected final Paint mHolePaint;
    protected final Paint mCenterTextPaint;
    protected final Paint mDescPaint;
    private GestureDetector mGestureDetector;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mValuePaint = textPaint(9f, Color.rgb(60, 60, 60), Paint.Align.CENTER);
        mXLabelPaint = textPaint(10f, Color.rgb(60, 60, 60), Paint.Align.CENTER);
        mYLabelPaint = textPaint(10f, Color.rgb(60, 60, 60), Paint.Align.RIGHT);
        mCenterTextPaint = textPaint(12f, Color.BLACK, Paint.Align.CENTER);
        mDescPaint = textPaint(9f, Color.GRAY, Paint.Align.RIGHT);
        mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHolePaint.setColor(Color.WHITE);
    }

    private Paint textPaint(float sizeDp, int color, Paint.Align align) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(dp(sizeDp));
        paint.setColor(color);
        paint.setTextAlign(align);
        return paint;
    }

    protected float dp(float value) {
        return value * mDensity;
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        invalidate();
    }

    public void setDescription(String desc) {
        mDescription = desc == null ? "" : desc;
        invalidate();
    }

    public void setDrawYValues(boolean enabled) {
        mDrawYValues = enabled;
    }

    /**
     * The flag is stored but never read, so no legend is ever drawn here, whereas MPAndroidChart
     * draws a legend under the chart while this is on.
     */
    public void setDrawLegend(boolean enabled) {
        mDrawLegend = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public void setValueTextColor(int color) {
        mValuePaint.setColor(color);
    }

    public void setMarkerView(MarkerView markerView) {
        mMarkerView = markerView;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    /** One of the PAINT_ constants' paints, or null for another number. */
    public Paint getPaint(int which) {
        switch (which) {
            case PAINT_YLABEL: return mYLabelPaint;
            case PAINT_XLABEL: return mXLabelPaint;
            case PAINT_HOLE: return mHolePaint;
            case PAINT_CENTER_TEXT: return mCenterTextPaint;
            default: return null;
        }
    }

    /** Marks these entries as selected; null clears the selection. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs;
        invalidate();
    }

    public void animateX(int durationMillis) {
        animatePhase(durationMillis);
    }

    /**
     * Both axes share one phase that runs for the longer of the two durations, whereas
     * MPAndroidChart animates the x and y directions separately, each over its own time.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        animatePhase(Math.max(durationMillisX, durationMillisY));
    }

    /** Draws the data growing from nothing; the animation starts once the view is attached. */
    private void animatePhase(int durationMillis) {
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            mPhase = (Float) a.getAnimatedValue();
            invalidate();
        });
        mPhase = 0f;
        post(animator::start);
    }

    protected String formatValue(float value) {
        if (mValueFormatter != null)
            return mValueFormatter.getFormattedValue(value);
        return Utils.formatNumber(value, value == Math.round(value) ? 0 : 1, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data this stub leaves the view blank, whereas MPAndroidChart writes a no-data
        // message in its place.
        if (mData == null || mData.getYValCount() == 0)
            return;
        drawChart(canvas);
        if (!mDescription.isEmpty())
            canvas.drawText(mDescription, getWidth() - dp(6), getHeight() - dp(6), mDescPaint);
    }

    protected abstract void drawChart(Canvas canvas);

    /** The entry under a touch point, or null; charts that select by touch override this. */
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        return null;
    }

    /** Draws the marker view centred above the point x, y. */
    protected void drawMarker(Canvas canvas, Entry e, int dataSetIndex, float x, float y) {
        mMarkerView.refreshContent(e, dataSetIndex);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mMarkerView.measure(unspecified, unspecified);
        int w = mMarkerView.getMeasuredWidth();
        int h = mMarkerView.getMeasuredHeight();
        mMarkerView.layout(0, 0, w, h);
        canvas.save();
        canvas.translate(Math.max(0, Math.min(getWidth() - w, x - w / 2f)), Math.max(0, y - h));
        mMarkerView.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null)
            return false;
        if (mGestureDetector == null)
            mGestureDetector = new GestureDetector(getContext(), new Gestures());
        return mGestureDetector.onTouchEvent(event);
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap selects the entry under it, or clears the selection when it is already selected.
            Highlight h = getHighlightByTouchPoint(e.getX(), e.getY());
            boolean same = h != null && mIndicesToHighlight != null && mIndicesToHighlight.length > 0
                    && mIndicesToHighlight[0].getXIndex() == h.getXIndex();
            highlightValues(h == null || same ? null : new Highlight[]{h});
            if (mGestureListener != null)
                mGestureListener.onChartSingleTapped(e);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mGestureListener != null)
                mGestureListener.onChartDoubleTapped(e);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mGestureListener != null)
                mGestureListener.onChartLongPressed(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mGestureListener != null)
                mGestureListener.onChartFling(e1, e2, velocityX, velocityY);
            return true;
        }
    }
}
