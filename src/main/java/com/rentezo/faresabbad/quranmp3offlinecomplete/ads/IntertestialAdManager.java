/*
 * Counts show requests and shows a full-screen ad on each due request, if one is loaded. All state
 * is static and shared. The constructor starts the first load, every show request bumps the shared
 * counter, and dismissal or a failure to show starts the next load. The caller's onrun is told
 * when the ad is about to show (make) and when to go on (end).
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.rentezo.faresabbad.quranmp3offlinecomplete.ApplovinUtils;

/**
 * Holds at most one loaded interstitial and shows it on every AdsConstant.displayCounter-th call.
 * Every show request ends in run.end(), where the caller navigates.
 */
public class IntertestialAdManager {
    /**
     * True while an interstitial is on screen; the players start no playback then.
     */
    public static boolean adShown = false;
    /**
     * Null until a load succeeds, and set back to null as soon as an ad is taken for showing. Each
     * ad is therefore shown at most once.
     */
    private static InterstitialAd interstitialAd;

    public IntertestialAdManager(Activity activity) {
        loadAd(activity);
    }

    /**
     * Only success is handled. A failed load leaves the field as it was, and nothing retries until
     * the next dismissal or failed show.
     */
    private static void loadAd(Context context) {
        InterstitialAd.load(context, AdsConstant.admobInterstitialId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }

        });
    }

    /**
     * Runs the same counting and showing with callbacks that do nothing, for callers that have
     * nothing to do afterwards.
     */
    public static void ShowIntertestialAd(Activity activity) {
        ShowIntertestialAd(activity, new ApplovinUtils.onrun() {
            @Override
            public void make() {
            }

            @Override
            public void end() {
            }
        });
    }

    public static void ShowIntertestialAd(Activity activity, ApplovinUtils.onrun run) {
        ApplovinUtils.AdCounter++;
        // With displayCounter 3, calls 1 and 2 are not due and call 3 is. A zero or negative
        // counter never makes a call due.
        boolean due = AdsConstant.displayCounter > 0 && ApplovinUtils.AdCounter % AdsConstant.displayCounter == 0;
        // If no ad is loaded at a due call, that turn is lost and the next chance is the next
        // multiple of the counter.
        if (!due || interstitialAd == null) {
            run.end();
            return;
        }
        InterstitialAd ad = interstitialAd;
        // Taken before showing, so a second call cannot show the same ad.
        interstitialAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                adShown = false;
                run.end();
                // The next ad loads only after this one is closed.
                loadAd(activity);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                adShown = false;
                run.end();
                loadAd(activity);
            }
        });
        run.make();
        // Set just before show, so the players already see the ad as on screen while it opens.
        adShown = true;
        ad.show(activity);
    }
}
