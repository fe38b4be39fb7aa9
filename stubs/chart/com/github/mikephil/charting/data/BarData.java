// Stand-in for MPAndroidChart 2.x, which no registry serves: only the members this app calls.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * The x labels of a bar chart and its data sets.
 */
public class BarData {
    private final List<String> mXVals;
    private final List<BarDataSet> mDataSets;
    private boolean mDrawValues = true;

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public List<BarDataSet> getDataSets() {
        return mDataSets;
    }

    /**
     * Whether each bar's value is written above it.
     */
    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }
}
