// Stand-in for Google Analytics' GoogleAnalytics (the analytics service can't be had here): see README.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Keeps the app-wide opt-out flag; trackers drop their hits while it is set.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private boolean appOptOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }
}
