/*
 * Names the user actions that can be reported, each with the text label passed along for it.
 */
package com.eldanor.lockscreenobserver.utils;

/**
 * The user actions sent to analytics, with their labels.
 */
public enum AnalyticsEvent {
    CHANGED_HISTORY_CHART_TIME_RANGE("changed history chart time range"),
    CLICKED_CARD_TOTAL_EVENTS("clicked card total events"),
    CLICKED_CARD_LASTPIC("clicked card last picture"),
    CLICKED_CARD_NEW_EVENTS("clicked card new events"),
    SHARED_IMAGE("shared image"),
    DELETE_IMAGE("deleted image");

    /**
     * Fixed per constant; getLabel returns it unchanged.
     */
    private final String label;

    AnalyticsEvent(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
