/*
 * Receives the chart data ChartLoader builds, and supplies the context it reads with.
 */
package com.eldanor.lockscreenobserver.overview.chart;

import android.content.Context;

import com.github.mikephil.charting.data.LineData;

public interface OverviewListener {
    Context getContext();

    void onChartLoaded(LineData data);
}
