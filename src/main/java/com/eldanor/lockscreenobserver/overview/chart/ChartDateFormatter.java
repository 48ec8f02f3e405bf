package com.eldanor.lockscreenobserver.overview.chart;

import android.content.Context;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Turns a chart x value (a day, see ChartLoader) into the day's short date.
 */
public class ChartDateFormatter implements IAxisValueFormatter {

    private final DateFormat format;

    public ChartDateFormatter(Context context) {
        format = android.text.format.DateFormat.getDateFormat(context);
        // the day already is the local one
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return format.format(new Date(TimeUnit.DAYS.toMillis((long) value)));
    }
}
