/*
 * Keeps shuffle, repeat mode, a first-launch flag and an increasing counter in "my_prefs", the
 * file SharedPreferencesHelper also writes, and builds random letter strings.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete;

import android.content.Context;
import android.content.SharedPreferences;

public class StorageUtils {
    public static String KEY_REPEAT = "repeat";//which one should be played, this or nexts?
    public static String KEY_SHUFFLE = "shuffle";
    private static final String FIRST_LAUNCH = "first_launch";
    Context context;
    SharedPreferences preferences;
    private static final String _ID = "_id";
    public static String PREFS = "my_prefs";

    public StorageUtils(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setShuffle(boolean isShuffle) {
        preferences.edit().putBoolean(KEY_SHUFFLE, isShuffle).apply();
    }

    public boolean getShuffle() {
        return preferences.getBoolean(KEY_SHUFFLE, false);
    }

    public void setRepeat(int repeat) {
        // Uses commit, so this write is synchronous, unlike the apply calls elsewhere here.
        preferences.edit().putInt(KEY_REPEAT, repeat).commit();
    }

    public int getRepeat() {
        return preferences.getInt(KEY_REPEAT, Consts.REPEAT_ALL);
    }

    /**
     * Reads, adds one and stores the result: the first call returns 585856 (default 585855 + 1),
     * the next 585857, and so on.
     */
    public static long getId(Context context) {
        // increment the value.
        long id = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(_ID, 585855) + 1;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(_ID, id).apply();
        return id;
    }

    /**
     * Each character is drawn at random from the 51-letter pool (index 0 to 50); no digits appear.
     * n = 0 gives an empty string, and a negative n throws in the StringBuilder constructor.
     */
    public static String getAlphaNumericString(int n) {
        String AlphaNumericString = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "abcdefghijklmnopqrstuvxyz";

        StringBuilder sb = new StringBuilder(n);

        for (int i = 0; i < n; i++) {

            int index = (int) (AlphaNumericString.length() * Math.random());
            sb.append(AlphaNumericString.charAt(index));
        }
        return sb.toString();
    }

    public boolean isFirstLaunch() {
        // Returns true until setFirstLaunch(false) has been stored.
        return preferences.getBoolean(FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean value) {
        preferences.edit().putBoolean(FIRST_LAUNCH, value).apply();
    }
}
