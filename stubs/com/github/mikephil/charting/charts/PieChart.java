// Stand-in for MPAndroidChart 1.7.x (com.github.PhilJay:MPAndroidChart, served by no registry here):
// written from the app's calls (the PieRadarChartBase members are folded in). Draws each entry as a
// slice in proportion to its value, in its colour, with an optional hole and centre text. Angles are
// in degrees, clockwise from 3 o'clock; this stand-in doesn't rotate by touch.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

public class PieChart extends Chart<PieData> {

    private float mRotationAngle = 270f;
    private boolean mRotationEnabled = true;
    private boolean mUsePercentValues = false;
    private float mHoleRadiusPercent = 50f;
    private boolean mDrawCenterText = true;
    private boolean mDrawXValues = true;
    private String mCenterText = null;
    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBox = new RectF();

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    /** The angle at which the first slice starts. */
    public void setRotationAngle(float angle) {
        mRotationAngle = (angle % 360f + 360f) % 360f;
        invalidate();
    }

    public float getRotationAngle() {
        return mRotationAngle;
    }

    /** Turns the pie from one angle to another over the given time. */
    public void spin(int durationMillis, float fromAngle, float toAngle) {
        setRotationAngle(fromAngle);
        ValueAnimator animator = ValueAnimator.ofFloat(fromAngle, toAngle).setDuration(durationMillis);
        animator.addUpdateListener(a -> setRotationAngle((Float) a.getAnimatedValue()));
        animator.start();
    }

    /** Whether values are written as their share of the total, in percent. */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    /** The hole's radius in percent of the pie's radius; 0 draws no hole. */
    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    /** Whether each slice carries its x label. */
    public void setDrawXValues(boolean enabled) {
        mDrawXValues = enabled;
    }

    /** Text size in dp. */
    public void setCenterTextSize(float size) {
        mCenterTextPaint.setTextSize(dp(size));
    }

    public void setCenterText(String text) {
        mCenterText = text;
        invalidate();
    }

    @Override
    protected void drawChart(Canvas canvas) {
        PieDataSet set = mData.getDataSet();
        List<Entry> entries = set.getYVals();
        float total = 0;
        for (Entry e : entries)
            total += Math.abs(e.getVal());
        if (total == 0)
            return;

        float radius = Math.min(getWidth(), getHeight()) / 2f - dp(4);
        if (radius <= 0)
            return;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mCircleBox.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float holeRadius = radius * mHoleRadiusPercent / 100f;

        float angle = mRotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            // While animating, every slice grows from nothing to its share.
            float sweep = Math.abs(entries.get(i).getVal()) / total * 360f * mPhase;
            float space = sweep > set.getSliceSpace() ? set.getSliceSpace() : 0f;
            mSlicePaint.setColor(set.getColor(i));
            canvas.drawArc(mCircleBox, angle + space / 2f, sweep - space, true, mSlicePaint);
            angle += sweep;
        }
        if (holeRadius > 0)
            canvas.drawCircle(cx, cy, holeRadius, mHolePaint);

        // Values and x labels sit midway between the hole's edge and the rim.
        List<String> xVals = mData.getXVals();
        float labelRadius = holeRadius > 0 ? (radius + holeRadius) / 2f : radius * 0.65f;
        float lineHeight = mValuePaint.getFontSpacing();
        angle = mRotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            float value = Math.abs(entries.get(i).getVal());
            float sweep = value / total * 360f * mPhase;
            double middle = Math.toRadians(angle + sweep / 2f);
            float x = cx + (float) (labelRadius * Math.cos(middle));
            float y = cy + (float) (labelRadius * Math.sin(middle));
            boolean xLabel = mDrawXValues && i < xVals.size();
            if (mDrawYValues) {
                String text = mUsePercentValues ? formatValue(value / total * 100f) + " %" : formatValue(entries.get(i).getVal());
                canvas.drawText(text, x, xLabel ? y : y + lineHeight / 3, mValuePaint);
            }
            if (xLabel)
                canvas.drawText(xVals.get(i), x, mDrawYValues ? y + lineHeight : y + lineHeight / 3, mValuePaint);
            angle += sweep;
        }

        if (mDrawCenterText && mCenterText != null) {
            String[] lines = mCenterText.split("\n");
            float spacing = mCenterTextPaint.getFontSpacing();
            float top = cy - spacing * (lines.length - 1) / 2f + mCenterTextPaint.getTextSize() / 3;
            for (int i = 0; i < lines.length; i++)
                canvas.drawText(lines[i], cx, top + i * spacing, mCenterTextPaint);
        }
    }
}
