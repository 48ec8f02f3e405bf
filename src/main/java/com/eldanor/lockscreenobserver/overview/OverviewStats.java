package com.eldanor.lockscreenobserver.overview;

import com.eldanor.lockscreenobserver.loginevent.LoginEvent;

/**
 * The figures of the overview tab.
 */
public class OverviewStats {
    /** The newest event, or null when there is none. */
    public LoginEvent lastEvent;
    public int totalCount;
    /** Events since the last visit. */
    public int newCount;
    /** Time of the oldest event; 1 when there is none. */
    public long totalSince = 1;
}
