/*
 * Loads each event's creation time in the background, turns it into a local day number and counts
 * events per day from the range's first day through today, with one entry for every day,
 * zero-count days included. The range's name labels the single data set.
 */
package com.eldanor.lockscreenobserver.overview.chart;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.eldanor.lockscreenobserver.loginevent.LoginEventDao;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Counts the events per day over a range, one entry a day up to today. An entry's x is the
 * local day as days since 1970-01-01, which ChartDateFormatter turns back into a date.
 */
public class ChartLoader extends AsyncTask<ChartRange, Void, LineData> {

    private final OverviewListener listener;
    private final Context context;

    public ChartLoader(OverviewListener listener) {
        this.listener = listener;
        this.context = listener.getContext().getApplicationContext();
    }

    private static long toDay(long millis) {
        // Adds the zone's offset at that instant before dividing; at UTC+2, 23:00 UTC falls on the
        // next local day.
        return TimeUnit.MILLISECONDS.toDays(millis + TimeZone.getDefault().getOffset(millis));
    }

    @Override
    protected LineData doInBackground(ChartRange... ranges) {
        ChartRange range = ranges[0];
        long today = toDay(System.currentTimeMillis());
        List<Long> days = new ArrayList<>();

        LoginEventDao dao = new LoginEventDao(context);
        Cursor cursor = null;
        try {
            dao.openReadable();
            cursor = dao.queryAll();
            int created = cursor.getColumnIndex(LoginEventDao.Columns.CREATED);
            while (cursor.moveToNext())
                days.add(toDay(cursor.getLong(created)));
        } catch (Exception e) {
            // On a read error the days collected so far are still charted.
            Log.w(getClass().getSimpleName(), e.getLocalizedMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
            dao.close();
        }

        // WEEK gives today - 6 through today, seven days.
        long first = today - range.getDays() + 1;
        // TOTAL starts at the earliest event day but never after today, so with no events it
        // yields a single 0 entry for today.
        if (range == ChartRange.TOTAL) {
            first = today;
            for (long day : days)
                first = Math.min(first, day);
        }

        int[] counts = new int[(int) (today - first + 1)];
        for (long day : days) {
            // Days outside the range, including any after today, are skipped.
            if (day >= first && day <= today)
                counts[(int) (day - first)]++;
        }

        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < counts.length; i++)
            entries.add(new Entry(first + i, counts[i]));
        return new LineData(new LineDataSet(entries, range.name()));
    }

    @Override
    protected void onPostExecute(LineData data) {
        listener.onChartLoaded(data);
    }
}
