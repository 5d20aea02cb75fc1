/*
 * Creating an instance builds a standard-size banner for the configured unit, puts it in the
 * container and starts a load.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Puts a banner into the given frame and loads it.
 */
public class BannerAdManager {
    public BannerAdManager(Activity activity, FrameLayout container) {
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AdsConstant.admobBannerId);
        // Clearing the frame first keeps a single banner in it when this runs again for the same
        // container.
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
