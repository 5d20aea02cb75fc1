/*
 * Persists a single SurahItem as JSON under one key in "my_prefs", the same file StorageUtils
 * uses; each save overwrites the previous one. getModel returns null when nothing has been saved,
 * because Gson returns null for null input.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.rentezo.faresabbad.quranmp3offlinecomplete.models.SurahItem;

public class SharedPreferencesHelper {

    private static final String PREFS_NAME = "my_prefs";
    private static final String KEY_MODEL = "model";

    private SharedPreferences sharedPreferences;
    private Gson gson;

    public SharedPreferencesHelper(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        gson = new Gson();
    }

    public void saveModel(SurahItem surahItem) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String modelJson = gson.toJson(surahItem);
        editor.putString(KEY_MODEL, modelJson);
        // apply writes to disk in the background, but the in-memory preferences are updated at
        // once, so getModel sees the new value immediately.
        editor.apply();
    }

    public SurahItem getModel() {
        String modelJson = sharedPreferences.getString(KEY_MODEL, null);
        return gson.fromJson(modelJson, SurahItem.class);
    }
}
