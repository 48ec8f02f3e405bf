// Stand-in for Google Mobile Ads' AdRequest (the ad service can't be had here): see README.
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

/**
 * An ad request: holds the extras the caller added.
 */
public class AdRequest {

    private final Bundle extras = new Bundle();

    private AdRequest() {
    }

    Bundle getExtras() {
        return extras;
    }

    public static class Builder {
        private final AdRequest request = new AdRequest();

        public Builder addNetworkExtras(AdMobExtras networkExtras) {
            request.extras.putAll(networkExtras.getExtras());
            return this;
        }

        public AdRequest build() {
            return request;
        }
    }
}
