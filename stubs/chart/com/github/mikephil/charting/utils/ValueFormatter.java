// Stand-in for MPAndroidChart 2.x, which no registry serves: only the members this app calls.
package com.github.mikephil.charting.utils;

/**
 * Turns an axis value into its label text.
 */
public interface ValueFormatter {
    String getFormattedValue(float value);
}
