package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's full-screen ad: loadAd makes an ad ready at once, and show() uses
 * it up and tells the listener that it was closed.
 */
public class InterstitialAd {
    private boolean loaded;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Ready at once here; the ad service loads an ad over the network later.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
    }

    /** True when an ad is ready to show. */
    public boolean a() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            if (listener != null) {
                listener.c();
            }
        }
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }
}
