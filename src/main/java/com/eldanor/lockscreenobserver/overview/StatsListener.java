/*
 * Receives the overview figures StatsLoader reads, and supplies its context.
 */
package com.eldanor.lockscreenobserver.overview;

import android.content.Context;

public interface StatsListener {
    Context getContext();

    void onStatsLoaded(OverviewStats stats);
}
