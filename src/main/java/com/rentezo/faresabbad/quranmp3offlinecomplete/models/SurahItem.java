/*
 * Holds one entry's four string fields, file, description, title and type. An entry is built
 * directly or from a JSON object, and equality compares all four fields.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.models;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SurahItem {
    public String file ;
    public String description ;
    public String title ;
    public String type ;

    /**
     * getString throws JSONException if any of the four keys is missing, so a partial object
     * produces no item.
     */
    public static SurahItem fromJson(JSONObject obj) throws JSONException {
        SurahItem surahItem = new SurahItem() ;
        surahItem.file = obj.getString("file") ;
        surahItem.description = obj.getString("description") ;
        surahItem.title = obj.getString("title") ;
        surahItem.type = obj.getString("type") ;
        return surahItem ;
    }

    /**
     * Leaves every field null; equals and hashCode tolerate nulls through Objects.equals and
     * Objects.hash.
     */
    public SurahItem() {
    }

    public SurahItem(String file, String description, String title, String type) {
        this.file = file;
        this.description = description;
        this.title = title;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a SurahItem, even when all
        // four fields match.
        if (o == null || getClass() != o.getClass()) return false;
        SurahItem that = (SurahItem) o;
        return Objects.equals(file, that.file) && Objects.equals(description, that.description) && Objects.equals(title, that.title) && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(file, description, title, type);
    }



}
