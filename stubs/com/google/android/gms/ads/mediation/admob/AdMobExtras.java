// Stand-in for Google Mobile Ads' AdMobExtras (the ad service can't be had here): see README.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

/**
 * Extras for an ad request, such as the colours "color_bg" given as hex digits.
 */
public final class AdMobExtras {

    private final Bundle extras;

    public AdMobExtras(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }
}
