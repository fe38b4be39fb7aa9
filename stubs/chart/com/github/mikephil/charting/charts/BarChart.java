// Stand-in for MPAndroidChart 2.x, which no registry serves: only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * A bar chart view. It keeps the data it is given and draws one bar per entry, scaled so the
 * largest value fills the height, with the left axis labels and grid lines beside and the x labels
 * below. It has no touch handling, animation, legend or right axis drawing.
 */
public class BarChart extends View {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData mData = null;
    private String mNoDataText = "No chart data available.";

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    /**
     * Drops the data; the no-data text shows until new data is set.
     */
    public void clear() {
        mData = null;
        invalidate();
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
        invalidate();
    }

    /**
     * No description is drawn.
     */
    public void setDescription(String desc) {
    }

    /**
     * No grid background is drawn.
     */
    public void setDrawGridBackground(boolean enabled) {
    }

    /**
     * No bar shadows are drawn.
     */
    public void setDrawBarShadow(boolean enabled) {
    }

    /**
     * The chart cannot be zoomed.
     */
    public void setPinchZoom(boolean enabled) {
    }

    /**
     * The chart cannot be zoomed.
     */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    /**
     * The bars are drawn at full height at once.
     */
    public void animateY(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        mPaint.setTextSize(10 * density);
        mPaint.setTextAlign(Paint.Align.LEFT);

        int slots = (mData == null) ? 0 : mData.getXVals().size();
        if (slots == 0) {
            mPaint.setColor(Color.GRAY);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }

        float max = 0;
        for (BarDataSet set : mData.getDataSets())
            for (BarEntry e : set.getEntries())
                max = Math.max(max, e.getVal());
        if (max <= 0) max = 1;

        // Plot area: left axis labels on the left, x labels below, half a line of room on top.
        float textHeight = mPaint.getTextSize();
        float left = getPaddingLeft() + 4 * density;
        if (mAxisLeft.isEnabled())
            left += mPaint.measureText(mAxisLeft.getFormattedLabel(max)) + 4 * density;
        float right = getWidth() - getPaddingRight() - 4 * density;
        float top = getPaddingTop() + textHeight;
        float bottom = getHeight() - getPaddingBottom() - (mXAxis.isDrawLabelsEnabled() ? textHeight * 1.5f : 0);
        float slot = (right - left) / slots;

        if (mAxisLeft.isEnabled()) {
            int count = mAxisLeft.getLabelCount();
            for (int i = 0; i < count; i++) {
                float value = max * i / (count - 1);
                float y = bottom - (bottom - top) * i / (count - 1);
                mPaint.setColor(mAxisLeft.getGridColor());
                canvas.drawLine(left, y, right, y, mPaint);
                mPaint.setColor(mAxisLeft.getTextColor());
                canvas.drawText(mAxisLeft.getFormattedLabel(value), getPaddingLeft() + 2 * density, y + textHeight / 3, mPaint);
            }
            if (mAxisLeft.isDrawAxisLineEnabled()) {
                mPaint.setColor(mAxisLeft.getGridColor());
                canvas.drawLine(left, top, left, bottom, mPaint);
            }
        }

        mPaint.setTextAlign(Paint.Align.CENTER);
        for (BarDataSet set : mData.getDataSets()) {
            float barWidth = slot * (1 - set.getBarSpacePercent() / 100f);
            for (BarEntry e : set.getEntries()) {
                float x = left + slot * e.getXIndex() + (slot - barWidth) / 2;
                float y = bottom - (bottom - top) * Math.max(0, e.getVal()) / max;
                mPaint.setColor(set.getColor());
                canvas.drawRect(x, y, x + barWidth, bottom, mPaint);
                if (mData.isDrawValuesEnabled())
                    canvas.drawText(String.valueOf(e.getVal()), x + barWidth / 2, y - 2 * density, mPaint);
            }
        }

        if (mXAxis.isDrawGridLinesEnabled()) {
            mPaint.setColor(Color.LTGRAY);
            for (int i = 0; i <= slots; i++)
                canvas.drawLine(left + slot * i, top, left + slot * i, bottom, mPaint);
        }

        if (mXAxis.isDrawLabelsEnabled()) {
            // A label that would come within spaceBetweenLabels characters of the last one drawn
            // is skipped.
            float minGap = mXAxis.getSpaceBetweenLabels() * mPaint.measureText("0");
            float lastEnd = -Float.MAX_VALUE;
            mPaint.setColor(mXAxis.getTextColor());
            for (int i = 0; i < slots; i++) {
                String label = mData.getXVals().get(i);
                float width = mPaint.measureText(label);
                float x = left + slot * i + slot / 2;
                if (x - width / 2 >= lastEnd + minGap) {
                    canvas.drawText(label, x, bottom + textHeight * 1.2f, mPaint);
                    lastEnd = x + width / 2;
                }
            }
        }
    }
}
