/*
 * Static helper that, after a delay, shows a view with a fade-in or fades it out and then applies
 * the given visibility; the work is posted on the view, so it runs on the UI thread.
 */
package com.eldanor.lockscreenobserver.utils;

import android.support.v4.view.ViewCompat;
import android.view.View;

public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * After delayMs, fades the view in to VISIBLE, or out to the given visibility.
     */
    public static void setVisibilityDelayed(final int visibility, long delayMs, final View view) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (visibility == View.VISIBLE) {
                    // Alpha is set to zero before the view becomes visible, so it doesn't appear
                    // at full opacity before fading in.
                    view.setAlpha(0f);
                    view.setVisibility(View.VISIBLE);
                    ViewCompat.animate(view).alpha(1f);
                } else {
                    // The visibility changes only when the fade ends, so GONE or INVISIBLE takes
                    // effect once alpha reaches 0.
                    ViewCompat.animate(view).alpha(0f).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(visibility);
                        }
                    });
                }
            }
        }, delayMs);
    }
}
