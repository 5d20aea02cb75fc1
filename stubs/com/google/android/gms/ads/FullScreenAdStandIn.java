/* Stand-in for the Google Mobile Ads SDK: there is no ad server here. */
package com.google.android.gms.ads;

import android.app.Activity;

/**
 * Not in the SDK: a blank full-screen ad that reports itself shown, then dismissed at once.
 */
public abstract class FullScreenAdStandIn {
    private FullScreenContentCallback callback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        // With no callback, nothing is shown or recorded in shownOver, unlike the SDK, which still
        // shows the ad.
        if (callback == null) {
            return;
        }
        FullScreenContentCallback shown = callback;
        AdServerStandIn.onShown(activity);
        shown.onAdShowedFullScreenContent();
        AdServerStandIn.post(shown::onAdDismissedFullScreenContent);
    }

    protected static <T> void load(T ad, AdLoadCallback<T> callback) {
        AdServerStandIn.post(() -> {
            if (AdServerStandIn.hasFill()) {
                callback.onAdLoaded(ad);
            } else {
                callback.onAdFailedToLoad(AdServerStandIn.noFill());
            }
        });
    }
}
