/*
 * Lets the screen that owns a SurahAdapter react to a row tap with the item, and to a long press
 * with both the row view and the item.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.callbacks;

import android.view.View;

import com.rentezo.faresabbad.quranmp3offlinecomplete.models.SurahItem;

/**
 * Receives taps and long presses on a surah row.
 */
public interface CallbackSurah {
    void onSurahSelected(SurahItem item);

    void onSurahLongClicked(View v, SurahItem item);
}
