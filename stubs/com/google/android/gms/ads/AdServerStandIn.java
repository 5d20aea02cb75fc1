/* Stand-in for the Google Mobile Ads SDK: there is no ad server here. */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Not in the SDK. There is no ad server here: every load fails with no fill unless a test calls
 * serveBlankAds(true), after which loads succeed with a blank ad that is closed at once. shownOver
 * tells a test where full-screen ads were shown.
 */
public final class AdServerStandIn {
    private static boolean fill = false;
    private static List<Activity> shown = new ArrayList<>();

    private AdServerStandIn() {
    }

    public static void serveBlankAds(boolean serve) {
        fill = serve;
    }

    /**
     * The activities that full-screen ads were shown over, oldest first.
     */
    public static List<Activity> shownOver() {
        return shown;
    }

    static void onShown(Activity activity) {
        shown.add(activity);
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
