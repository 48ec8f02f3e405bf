// Stand-in for Google Analytics' Tracker (the analytics service can't be had here): see README.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Sends hits: with no analytics server here, a hit is written to the log under the tag
 * "GoogleAnalytics", unless the app opted out.
 */
public class Tracker {

    private final GoogleAnalytics analytics;
    private final String trackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        if (analytics.getAppOptOut())
            return;
        Log.i("GoogleAnalytics", trackingId + " " + params);
    }
}
