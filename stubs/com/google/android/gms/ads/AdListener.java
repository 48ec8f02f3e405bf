// Stand-in for Google Mobile Ads' AdListener (the ad service can't be had here): see README.
package com.google.android.gms.ads;

/**
 * Callbacks of an {@link AdView}. Every method does nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
