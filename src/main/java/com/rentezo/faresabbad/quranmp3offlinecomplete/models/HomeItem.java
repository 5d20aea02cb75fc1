/*
 * Plain holder for one home row: two texts and an icon resource that HomeAdapter binds.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.models;

/**
 * One row of the home list.
 */
public class HomeItem {
    public String title;
    public String subtitle;
    /**
     * A drawable resource ID, set directly as the row icon.
     */
    public int drawableRes;

    public HomeItem(String title, String subtitle, int drawableRes) {
        this.title = title;
        this.subtitle = subtitle;
        this.drawableRes = drawableRes;
    }
}
