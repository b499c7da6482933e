/*
 * Every body here is empty; the library's loads and shows ads.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ads library's full-screen ad, which no registry here serves. There is no ad
 * service here: nothing loads and nothing is shown.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public void show() {
    }
}
