/*
 * Holds mutable ad settings in static fields, shared by the ad managers for the whole process.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.ads;

import com.rentezo.faresabbad.quranmp3offlinecomplete.Config;

/**
 * Ad settings. SplashActivity replaces them with Remote Config's values when its fetch succeeds.
 */
public class AdsConstant {
    /**
     * An interstitial is due on every displayCounter-th navigation.
     */
    public static int displayCounter = Config.CLICKS_SHOW_INTER;
    /**
     * The managers read these IDs when an ad is built or loaded. A value replaced before that
     * point is used for the next ad.
     */
    public static String admobAppOpenId = "ca-app-pub-3940256099942544/9257395921";
    public static String admobBannerId = "ca-app-pub-3940256099942544/6300978111";
    public static String admobNativeId = "ca-app-pub-3940256099942544/2247696110";
    public static String admobInterstitialId = "ca-app-pub-3940256099942544/1033173712";
}
