/*
 * Stores favorite surahs in one SQLite table whose primary key is the file. SurahAdapter checks
 * single files here while binding, and getFavoriteItems rebuilds SurahItem objects from the stored
 * title, description and type. Favorites are added and removed by file, and adding a file again
 * replaces its row.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rentezo.faresabbad.quranmp3offlinecomplete.models.SurahItem;

import java.util.ArrayList;

/**
 * Favorite surahs, keyed by their file.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "favorites.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_FAVORITES = "favorites";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key on file keeps at most one row per surah.
        db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " (file TEXT PRIMARY KEY, title TEXT, description TEXT, type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops all saved favorites and recreates the empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
        onCreate(db);
    }

    public void addFavorite(String file, String title, String description, String type) {
        ContentValues values = new ContentValues();
        values.put("file", file);
        values.put("title", title);
        values.put("description", description);
        values.put("type", type);
        // CONFLICT_REPLACE deletes the row that has the same file and inserts a new one. Re-adding
        // a surah therefore updates its fields and gives it a new rowid, which moves it to the end
        // of getFavoriteItems.
        getWritableDatabase().insertWithOnConflict(TABLE_FAVORITES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Deleting a file that is not stored changes nothing.
     */
    public void removeFavorite(String file) {
        getWritableDatabase().delete(TABLE_FAVORITES, "file = ?", new String[]{file});
    }

    public boolean isFavorite(String file) {
        try (Cursor cursor = getReadableDatabase().query(TABLE_FAVORITES, new String[]{"file"}, "file = ?", new String[]{file}, null, null, null)) {
            // The primary key allows at most one match, so finding any row means the file is a
            // favorite.
            return cursor.moveToFirst();
        }
    }

    /**
     * In the order they were added.
     */
    public ArrayList<SurahItem> getFavoriteItems() {
        ArrayList<SurahItem> items = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_FAVORITES, new String[]{"file", "description", "title", "type"}, null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                // Columns come back in the projection order file, description, title, type and are
                // passed to SurahItem in that order. Reordering the projection would mix up the
                // fields.
                items.add(new SurahItem(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            }
        }
        return items;
    }
}
