/*
 * Lets the home screen learn which home row was tapped.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.callbacks;

/**
 * Receives taps on the home list; pos is the row index.
 */
public interface CallbackHome {
    void onClick(int pos);
}
