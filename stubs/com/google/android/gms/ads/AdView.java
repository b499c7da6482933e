package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ads library's banner view, which no registry here serves. There is no ad
 * service here: nothing loads and nothing is shown.
 */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here; the library's loadAd fetches an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
