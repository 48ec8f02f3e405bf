package com.eldanor.lockscreenobserver.overview.chart;

/**
 * The chart's time ranges, in the order of the range spinner; TOTAL starts at the first event.
 */
public enum ChartRange {
    WEEK(7), MONTH(30), MONTH_3(90), TOTAL(0);

    private final int days;

    ChartRange(int days) {
        this.days = days;
    }

    public int getDays() {
        return days;
    }
}
