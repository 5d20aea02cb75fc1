/*
 * Mutable static tuning values for ad frequency, plus a shared log tag and a store link.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

public class Config {

    public static int SURAH_LIST_AD_INTERVAL = 10;
    public static int CLICKS_SHOW_INTER = 3;

    public final static String MORE_APPS_LINK = "https://play.google.com/store/apps/dev?id=0000000000000000000";

    public static final String AD_TAG = "AdsTag";

}
