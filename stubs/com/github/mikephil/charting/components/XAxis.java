// Stand-in for MPAndroidChart (not served by the registries reached here): see README.
package com.github.mikephil.charting.components;

/** The x axis: the stand-in chart draws its labels at the bottom. */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    public void setPosition(XAxisPosition position) {
    }
}
