/*
 * A list row for several login events: it joins one "time: attempts" line per event into a single
 * text and adds one square, center-cropped thumbnail per event, each loaded by its own
 * BitmapLoaderTask. The whole row is rebuilt from the events on every getView call.
 */
package com.eldanor.lockscreenobserver.listitems;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldanor.lockscreenobserver.R;
import com.eldanor.lockscreenobserver.loginevent.LoginEvent;
import com.eldanor.lockscreenobserver.utils.BitmapLoaderTask;

import java.util.ArrayList;
import java.util.List;

/**
 * A run of login events: their attempts and times, and their thumbnails.
 */
public class ImageGroupItem implements ListItem {

    private final Context context;
    private final List<LoginEvent> events = new ArrayList<>();

    public ImageGroupItem(Context context) {
        this.context = context;
    }

    public void addEvent(LoginEvent event) {
        events.add(event);
    }

    /**
     * Returns the stored list itself, so a caller's changes to it change this group.
     */
    public List<LoginEvent> getEvents() {
        return events;
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.list_item_group, parent, false);
        LinearLayout thumbContainer = (LinearLayout) view.findViewById(R.id.thumbContainer);
        // getDimension gives pixels as a float; the cast drops the fraction.
        int size = (int) context.getResources().getDimension(R.dimen.list_thumb_size);
        StringBuilder text = new StringBuilder();

        for (LoginEvent event : events) {
            // A newline goes before every line but the first, so the text has no trailing break.
            if (text.length() > 0)
                text.append('\n');
            // Same rule as the details page: "0" shows the right-PIN text, any other count follows
            // the wrong-PIN text, and null adds nothing.
            text.append(event.getTime()).append(": ").append("0".equals(event.getFailed())
                    ? context.getString(R.string.wrong_pin_0)
                    : context.getString(R.string.wrong_pin_x) + (event.getFailed() != null ? event.getFailed() : ""));

            ImageView thumb = new ImageView(context);
            thumb.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // the first thumbnail is the shared element of the details screen
            if (thumbContainer.getChildCount() == 0)
                ViewCompat.setTransitionName(thumb, String.valueOf(event.getId()));
            // The child count is read before this add, so it is 0 only for the first event's
            // thumbnail.
            thumbContainer.addView(thumb);
            new BitmapLoaderTask(context, thumb, BitmapLoaderTask.ImageType.THUMBNAIL).execute(event.getPicPath());
        }
        ((TextView) view.findViewById(R.id.groupText)).setText(text);
        return view;
    }
}
