package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener. c() is told that the shown ad was closed.
 */
public abstract class AdListener {
    public void c() {
    }
}
