// Stand-in for MPAndroidChart 2.x, which no registry serves: only the members this app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;

/**
 * A value axis: labelCount labels evenly from 0 to the largest bar, each with a grid line.
 */
public class YAxis extends ComponentBase {
    private int mGridColor = 0xffc0c0c0;
    private boolean mDrawAxisLine = true;
    private int mLabelCount = 6;
    private ValueFormatter mFormatter = null;
    private final DecimalFormat mDefaultFormat = new DecimalFormat("0.##");

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    /**
     * At least 2: the bottom and top labels.
     */
    public void setLabelCount(int count) {
        mLabelCount = Math.max(2, count);
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mFormatter = formatter;
    }

    public String getFormattedLabel(float value) {
        return (mFormatter != null) ? mFormatter.getFormattedValue(value) : mDefaultFormat.format(value);
    }
}
