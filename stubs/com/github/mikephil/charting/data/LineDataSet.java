// Stand-in for MPAndroidChart (not served by the registries reached here): see README.
package com.github.mikephil.charting.data;

import java.util.List;

/** The points of one line, in the order given. */
public class LineDataSet {

    private final List<Entry> entries;
    private final String label;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

}
