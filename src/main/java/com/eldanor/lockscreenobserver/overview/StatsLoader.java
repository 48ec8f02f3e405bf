/*
 * Reads every row once in the background, counting all events and those created after the stored
 * last visit, and keeping the earliest creation time and the final row read; onPostExecute hands
 * the result to the listener on the UI thread.
 */
package com.eldanor.lockscreenobserver.overview;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.eldanor.lockscreenobserver.loginevent.LoginEvent;
import com.eldanor.lockscreenobserver.loginevent.LoginEventDao;
import com.eldanor.lockscreenobserver.utils.AppPreferences;

/**
 * Reads the overview's figures from the table off the UI thread.
 */
public class StatsLoader extends AsyncTask<Void, Void, OverviewStats> {

    private final StatsListener listener;
    private final Context context;

    public StatsLoader(StatsListener listener) {
        this.listener = listener;
        // Only the application context is kept, for the database and the preferences.
        this.context = listener.getContext().getApplicationContext();
    }

    @Override
    protected OverviewStats doInBackground(Void... params) {
        OverviewStats stats = new OverviewStats();
        long lastVisit = AppPreferences.getInstance().getLastVisit(context);
        LoginEventDao dao = new LoginEventDao(context);
        Cursor cursor = null;
        try {
            dao.openReadable();
            cursor = dao.queryAll();
            while (cursor.moveToNext()) {
                LoginEvent event = new LoginEvent(cursor);
                stats.totalCount++;
                if (event.getCreated() > lastVisit)
                    stats.newCount++;
                // 1 marks "nothing yet", so the first row always sets totalSince; rows created at
                // 500 and then 300 leave 300.
                if (stats.totalSince == 1 || event.getCreated() < stats.totalSince)
                    stats.totalSince = event.getCreated();
                // Overwritten for every row, so it ends as the cursor's final row.
                stats.lastEvent = event;
            }
        } catch (Exception e) {
            // On any failure the figures counted so far are still delivered.
            Log.w(getClass().getSimpleName(), e.getLocalizedMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
            dao.close();
        }
        return stats;
    }

    @Override
    protected void onPostExecute(OverviewStats stats) {
        listener.onStatsLoaded(stats);
    }
}
