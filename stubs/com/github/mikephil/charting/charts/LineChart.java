// Stand-in for MPAndroidChart (not served by the registries reached here): see README.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * A plain view that holds its LineData and draws each data set as a simple line, with the x
 * labels of the x axis' value formatter below it.
 */
public class LineChart extends View {

    /**
     * MPAndroidChart draws the description, the legend and both y axes. This stub only holds these
     * objects, and onDraw reads just the x axis' value formatter.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.rgb(0x00, 0x89, 0x7B));
        linePaint.setStrokeWidth(4f);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(24f);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawBorders(boolean enabled) {
        // this stand-in draws no border
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** Draws the data at once: this stand-in does not animate. */
    public void animateY(int durationMillis, Easing.EasingOption option) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null)
            return;
        float labelHeight = textPaint.getTextSize() * 1.5f;
        float height = getHeight() - labelHeight;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            LineDataSet set = data.getDataSetByIndex(s);
            int count = set.getEntryCount();
            // The y scale runs from 0 to the largest value, at least 1. MPAndroidChart instead
            // scales the y axis from the data's minimum and maximum.
            float maxY = 1;
            for (int i = 0; i < count; i++)
                maxY = Math.max(maxY, set.getEntryForIndex(i).getY());
            float step = getWidth() / (float) Math.max(1, count);
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = step * (i + 0.5f);
                float y = height - height * e.getY() / maxY;
                if (i > 0) {
                    Entry p = set.getEntryForIndex(i - 1);
                    canvas.drawLine(x - step, height - height * p.getY() / maxY, x, y, linePaint);
                }
                if (xAxis.getValueFormatter() != null)
                    canvas.drawText(xAxis.getValueFormatter().getFormattedValue(e.getX(), xAxis),
                            x - step / 2, getHeight() - 4, textPaint);
            }
        }
    }
}
