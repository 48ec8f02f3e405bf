package com.eldanor.lockscreenobserver.listitems;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A row of the list tab.
 */
public interface ListItem {
    View getView(LayoutInflater inflater, ViewGroup parent);
}
