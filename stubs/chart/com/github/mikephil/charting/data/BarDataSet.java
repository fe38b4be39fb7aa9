// Stand-in for MPAndroidChart 2.x, which no registry serves: only the members this app calls.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * A series of bars in one colour. The label would name the series in a legend, which this
 * stand-in does not draw.
 */
public class BarDataSet {
    private final List<BarEntry> mEntries;
    private int mColor = 0xff8cebff;
    private float mBarSpacePercent = 15f;

    public BarDataSet(List<BarEntry> yVals, String label) {
        mEntries = yVals;
    }

    public List<BarEntry> getEntries() {
        return mEntries;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    /**
     * The share of each x slot left empty beside its bar, 0 to 100.
     */
    public void setBarSpacePercent(float percent) {
        mBarSpacePercent = percent;
    }

    public float getBarSpacePercent() {
        return mBarSpacePercent;
    }
}
