// Stand-in for MPAndroidChart (not served by the registries reached here): see README.
package com.github.mikephil.charting.components;

/** The chart's legend. */
public class Legend extends ComponentBase {
}
