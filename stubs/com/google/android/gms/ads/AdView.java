/* Stand-in for the Google Mobile Ads SDK: there is no ad server here. */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A plain view: loadAd does nothing more.
 */
public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    /**
     * Size and unit id are ignored here, unlike the SDK, which uses them.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }
}
