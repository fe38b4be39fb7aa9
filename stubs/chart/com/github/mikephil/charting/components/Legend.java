// Stand-in for MPAndroidChart 2.x, which no registry serves: only the members this app calls.
package com.github.mikephil.charting.components;

/**
 * The chart's legend. This stand-in never draws one, enabled or not.
 */
public class Legend extends ComponentBase {
}
