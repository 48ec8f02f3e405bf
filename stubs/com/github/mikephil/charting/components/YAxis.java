// Stand-in for MPAndroidChart (not served by the registries reached here): see README.
package com.github.mikephil.charting.components;

/** A y axis: the stand-in chart draws no labels for it. */
public class YAxis extends AxisBase {

    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    public void setPosition(YAxisLabelPosition position) {
    }
}
