/*
 * Orders SurahItem objects by their file field's own compareTo, so sorting follows that field's
 * natural order.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

import com.rentezo.faresabbad.quranmp3offlinecomplete.models.SurahItem;

import java.util.Comparator;

public class MyModelComparator implements Comparator<SurahItem> {
    @Override
    public int compare(SurahItem o1, SurahItem o2) {
        // A null file in o1 throws NullPointerException.
        return o1.file.compareTo(o2.file);
    }
}
