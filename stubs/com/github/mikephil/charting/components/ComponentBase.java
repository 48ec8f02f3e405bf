// Stand-in for MPAndroidChart (not served by the registries reached here): see README.
package com.github.mikephil.charting.components;

/** A part of the chart that can be switched off; the stand-in draws none of them. */
public abstract class ComponentBase {

    public void setEnabled(boolean enabled) {
    }
}
