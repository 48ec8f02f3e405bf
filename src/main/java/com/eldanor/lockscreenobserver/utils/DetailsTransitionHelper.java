/*
 * Keeps the image grid and the detail pager in step, both for shared-element transitions and while
 * the user pages through images. On Lollipop and higher, setupActivityTransition postpones the
 * detail screen's enter transition and maps the shared element to the current page's detailImage.
 * setupFragmentTransition maps the exit element back to the grid cell at
 * DetailsActivity.selectedPosition, and both methods use that static position. A local broadcast
 * carries the newly shown position from the detail side to an ImagePositionReceiver registered on
 * the grid. That receiver scrolls the grid only when the item is not fully on screen.
 */
package com.eldanor.lockscreenobserver.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.eldanor.lockscreenobserver.DetailsActivity;
import com.eldanor.lockscreenobserver.R;

import java.util.List;
import java.util.Map;

/**
 * Methods for the transition between templates list and detail view. Has methods to implement shared
 * element transition on Lollipop and higher.
 */

public class DetailsTransitionHelper {

    /**
     * Set by registerPositionReceiver and set back to null by unregisterPositionReceiver, so a
     * second unregister call does nothing.
     */
    private BroadcastReceiver positionReceiver;

    public void setupActivityTransition(FragmentActivity activity, final DetailsActivity.DetailsPagerAdapter pagerAdapter) {

        if (isPreLollipop()) {
            return;
        }

        // This method never resumes the postponed transition, so startPostponedEnterTransition has
        // to be called elsewhere for the screen to animate in.
        activity.postponeEnterTransition();
        // Runs before the callback is installed, so the callback only sees a position stored after
        // this point.
        DetailsActivity.resetSelectedPosition();
        activity.setEnterSharedElementCallback(new SharedElementCallback() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {

                // While the position is -1, the map is left as the framework built it, so the
                // default matching by transition name applies.
                if (DetailsActivity.selectedPosition == -1){
                    return;
                }

                // Each null check below keeps the framework's map rather than failing, since the
                // page fragment or its view may not exist yet during the transition.
                Fragment currentFragment = pagerAdapter.getCurrentFragment();
                if(currentFragment == null) {
                    return;
                }

                View view = currentFragment.getView();
                if(view == null) {
                    return;
                }

                ImageView snapshotView = (ImageView) view.findViewById(R.id.detailImage);
                if (snapshotView == null){
                    return;
                }

                // Clearing first drops whatever the framework matched, so only the visible page's
                // image animates, keyed by its own transition name.
                sharedElements.clear();
                sharedElements.put(snapshotView.getTransitionName(), snapshotView);
            }
        });
    }

    public void setupFragmentTransition(final Fragment fragment, final GridView gridView) {

        if (isPreLollipop()) {
            return;
        }

        if (fragment.getActivity() == null){
            return;
        }

        // Installed on the grid's host activity, so the grid cell becomes the shared element when
        // that activity maps its exit or return elements.
        fragment.getActivity().setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                // The position is read and then reset right away, so each stored selection steers
                // one mapping. Example: selectedPosition 14 with first visible position 12 gives
                // child index 2.
                int startPos = DetailsActivity.selectedPosition;
                DetailsActivity.resetSelectedPosition();


                int visiblePosition = startPos - gridView.getFirstVisiblePosition();

                // A position scrolled out of the grid has no child view to animate, so the default
                // mapping is kept.
                if (visiblePosition < 0 || visiblePosition > gridView.getChildCount()){
                    return;
                }

                View rowGv = gridView.getChildAt(visiblePosition);
                if (rowGv == null){
                    return;
                }

                ImageView snapshotView = (ImageView) rowGv.findViewById(R.id.template_pics_imageview);
                if (snapshotView == null){
                    return;
                }

                sharedElements.clear();
                //Override the previous shared element name.
                sharedElements.put(snapshotView.getTransitionName(), snapshotView);
            }
        });
    }

    private boolean isPreLollipop(){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }


    // --------------------------------------------------------------------------------------------
    // Image Navigated Broadcast Sender/Receiver
    // --------------------------------------------------------------------------------------------

    public void sendPositionBroadcast(Context context, int position){
        // firing broadcast to let the list scroll to the new position
        Intent intent = new Intent("IMAGE_NAVIGATED");
        intent.putExtra("POSITION", position);
        // LocalBroadcastManager delivers only within this app's process, and the receiver matches
        // on the IMAGE_NAVIGATED action, which must equal the filter in registerPositionReceiver.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void registerPositionReceiver(Activity context, GridView gridView){
        // Binds the new receiver to this grid and replaces the field, which
        // unregisterPositionReceiver later uses.
        positionReceiver = new ImagePositionReceiver(gridView);
        LocalBroadcastManager.getInstance(context).registerReceiver(positionReceiver, new IntentFilter("IMAGE_NAVIGATED"));
    }

    public void unregisterPositionReceiver(Context context){
        if (positionReceiver != null)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(positionReceiver);
        positionReceiver = null;
    }

    private class ImagePositionReceiver extends BroadcastReceiver {

        GridView gridView;

        public ImagePositionReceiver(GridView gridView){
            this.gridView = gridView;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                int position = intent.getIntExtra("POSITION", -1);

                // getIntExtra yields -1 when the extra is missing, so such intents are dropped by
                // this range check.
                if (position < 0 || position > gridView.getCount()) {
                    return;
                }

                // An item above the screen is scrolled so that its top lines up with the grid's
                // top, at offset 0.
                if (isPositionAboveScreen(position)) {
                    // Position is before our current view
                    this.gridView.smoothScrollToPositionFromTop(position, 0, 0);
                }

                if (isPositionBelowScreen(position)) {
                    // Position is after our current view
                    int offset = this.gridView.getHeight() - getFirstItemHeight() - this.gridView.getPaddingTop();
                    this.gridView.smoothScrollToPositionFromTop(position, offset, 0);
                }

            } catch (Exception ex){
                // Any exception is logged at warning level rather than passed to the broadcast
                // dispatcher.
                Log.w(BroadcastReceiver.class.getSimpleName(), ex.getLocalizedMessage());
            }
        }

        /**
         * Uses the first laid-out child as the row height. With no children it returns the whole
         * grid height, which makes the below-screen offset equal to minus the top padding.
         */
        private int getFirstItemHeight(){
            View child = this.gridView.getChildAt(0);
            if (child != null){
                return child.getHeight();
            }
            return this.gridView.getHeight();
        }

        /**
         * Also true when the item is on a visible row but cut off at the top (negative top), or
         * when its child view is missing.
         */
        private boolean isPositionAboveScreen(int position){
            if (position < this.gridView.getFirstVisiblePosition()){
                return true;
            }

            int diff = position - this.gridView.getFirstVisiblePosition();
            if (diff < 0)
                return true;

            View child = this.gridView.getChildAt(diff);
            if (child == null)
                return true;

            return child.getTop() < 0;

        }
        /**
         * Mirrors the above check: true for items past the last visible position, for missing
         * children, or when a child's bottom reaches past the grid height.
         */
        private boolean isPositionBelowScreen(int position){
            if (position > this.gridView.getLastVisiblePosition()){
                return true;
            }

            int diff = position - this.gridView.getFirstVisiblePosition();
            if (diff > this.gridView.getChildCount())
                return true;

            View child = this.gridView.getChildAt(diff);
            if (child == null)
                return true;

            return child.getBottom() > this.gridView.getHeight();
        }
    }
}
