// Stand-in for MPAndroidChart (not served by the registries reached here): see README.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        Linear, EaseOutElastic
    }
}
