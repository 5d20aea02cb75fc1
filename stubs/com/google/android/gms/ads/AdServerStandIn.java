/* Stand-in for the Google Mobile Ads SDK: there is no ad server here. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Not in the SDK. There is no ad server here: every load fails with no fill unless a test calls
 * serveBlankAds(true), after which loads succeed with a blank ad that is closed at once. shownAds
 * tells a test how many full-screen ads were shown.
 */
public final class AdServerStandIn {
    private static boolean fill = false;
    private static int shown = 0;

    private AdServerStandIn() {
    }

    public static void serveBlankAds(boolean serve) {
        fill = serve;
    }

    /**
     * How many full-screen ads have been shown.
     */
    public static int shownAds() {
        return shown;
    }

    static void onShown() {
        shown++;
    }

    static boolean hasFill() {
        return fill;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static LoadAdError noFill() {
        return new LoadAdError(3, "No fill.", "com.google.android.gms.ads");
    }
}
