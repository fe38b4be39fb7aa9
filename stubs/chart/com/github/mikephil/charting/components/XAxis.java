// Stand-in for MPAndroidChart 2.x, which no registry serves: only the members this app calls.
package com.github.mikephil.charting.components;

/**
 * The x axis: one label under each bar slot.
 */
public class XAxis extends ComponentBase {
    public enum XAxisPosition {
        BOTTOM
    }

    private boolean mDrawGridLines = true;
    private boolean mDrawLabels = true;
    private int mSpaceBetweenLabels = 4;

    /**
     * This stand-in always draws the labels below the bars.
     */
    public void setPosition(XAxisPosition position) {
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    /**
     * The least room between two labels, in characters; a label that would come closer is
     * skipped.
     */
    public void setSpaceBetweenLabels(int characters) {
        mSpaceBetweenLabels = characters;
    }

    public int getSpaceBetweenLabels() {
        return mSpaceBetweenLabels;
    }
}
