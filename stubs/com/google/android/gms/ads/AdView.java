// Stand-in for Google Mobile Ads' AdView (the ad service can't be had here): see README.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A banner that "loads" a blank ad: loadAd paints the background colour of the request's
 * "color_bg" extra and tells the listener onAdLoaded; a click on the loaded ad tells onAdOpened.
 * pause stops reacting to clicks until resume; destroy drops the listener and the ad for good.
 */
public class AdView extends FrameLayout {

    private AdListener adListener;
    private boolean loaded, paused, destroyed;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loaded && !paused && adListener != null)
                    adListener.onAdOpened();
            }
        });
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (destroyed)
            return;
        String background = request.getExtras().getString("color_bg");
        if (background != null)
            setBackgroundColor(Color.parseColor("#" + background));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;
                loaded = true;
                if (adListener != null)
                    adListener.onAdLoaded();
            }
        });
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        adListener = null;
        setBackground(null);
    }
}
