/*
 * Feeds a grid with one thumbnail cell per login event, reusing recycled cells and loading each
 * picture in a BitmapLoaderTask. The running task of a cell is kept as its ImageView's tag, so
 * when a recycled cell is bound to a new position the earlier load is cancelled before a new one
 * starts.
 */
package com.eldanor.lockscreenobserver.gallery;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.eldanor.lockscreenobserver.R;
import com.eldanor.lockscreenobserver.loginevent.LoginEvent;
import com.eldanor.lockscreenobserver.utils.BitmapLoaderTask;

import java.util.List;

/**
 * One square thumbnail per event of the given list, which the adapter wraps as it is.
 */
public class ImageAdapter extends BaseAdapter {

    private final Context context;
    private final List<LoginEvent> items;

    public ImageAdapter(Context context, List<LoginEvent> items) {
        this.context = context;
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
        // Item ids are the event ids, not positions.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.template_pics, parent, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.template_pics_imageview);
        // the transition name GalleryFragment gives the shared element
        ViewCompat.setTransitionName(imageView, String.valueOf(items.get(position).getId()));

        // A recycled cell still carries the task of its former position; a cancelled AsyncTask
        // does not reach onPostExecute with that older result.
        BitmapLoaderTask previous = (BitmapLoaderTask) imageView.getTag();
        if (previous != null)
            previous.cancel(true);
        // Clears the former picture so it does not show while the new one loads.
        imageView.setImageBitmap(null);
        BitmapLoaderTask task = new BitmapLoaderTask(context, imageView, BitmapLoaderTask.ImageType.THUMBNAIL);
        imageView.setTag(task);
        task.execute(items.get(position).getPicPath());
        return view;
    }
}
