/*
 * A list row that shows one day's date text, inflated anew on each getView call.
 */
package com.eldanor.lockscreenobserver.listitems;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldanor.lockscreenobserver.R;

/**
 * The header above a day's groups.
 */
public class DateHeaderItem implements ListItem {

    private final String dateText;

    public DateHeaderItem(String dateText) {
        this.dateText = dateText;
    }

    public String getDateText() {
        return dateText;
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup parent) {
        // Cast to TextView, so the root of list_item_header must be a TextView.
        TextView view = (TextView) inflater.inflate(R.layout.list_item_header, parent, false);
        view.setText(dateText);
        return view;
    }
}
