/*
 * Adapts a list of mixed ListItem rows, letting each row build its own view.
 */
package com.eldanor.lockscreenobserver.listitems;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * The rows of the list tab, over the given list as it is.
 */
public class ListItemAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<ListItem> items;

    public ListItemAdapter(Context context, List<ListItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no ids of their own, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call has the item inflate a new row.
        return items.get(position).getView(inflater, parent);
    }
}
