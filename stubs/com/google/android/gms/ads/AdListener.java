package com.google.android.gms.ads;

/**
 * Stand-in for the ads library's listener, which no registry here serves. There is no ad service
 * here, so nothing calls it.
 */
public class AdListener {

    public void onAdLoaded() {
    }
}
