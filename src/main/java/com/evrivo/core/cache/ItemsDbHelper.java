/*
 * Defines the version-1 items database with a history table and a favorites table, and counts the
 * rows of either table when given its list name.
 */
package com.evrivo.core.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class ItemsDbHelper extends SQLiteOpenHelper {

    public ItemsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static final String DATABASE_NAME = "items";
    public static final int DATABASE_VERSION = 1;


    @Override
    public void onCreate(SQLiteDatabase db) {
        // ON CONFLICT REPLACE on (Word, ListId) means inserting a word already stored for that
        // list replaces the older row instead of failing.
        db.execSQL("CREATE TABLE history_items (_id INTEGER PRIMARY KEY, Word TEXT, ListId INTEGER, Time INTEGER,  UNIQUE (Word, ListId) ON CONFLICT REPLACE );");
        db.execSQL("CREATE TABLE favorites_items (_id INTEGER PRIMARY KEY, Word TEXT, ListId INTEGER, Time INTEGER, Action INTEGER,  UNIQUE (Word, ListId) ON CONFLICT REPLACE );");
    }
    
    /**
     * Runs COUNT(*) through the helper's own writable connection, not through a database passed
     * in.
     */
    private int countRows(String name) {
        String countQuery = "SELECT COUNT(*) FROM " + name;
        SQLiteStatement statement = getWritableDatabase().compileStatement(countQuery);
        return (int) statement.simpleQueryForLong();
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
        // An upgrade discards all stored rows: both tables are dropped and then recreated empty.
        db.execSQL("DROP TABLE IF EXISTS favorites_items;");
        db.execSQL("DROP TABLE IF EXISTS history_items;");
        onCreate(db);
    }

    public int getHistoryCount() {
        return countRows("history_items");
    }

    public int getCount(String list) {
        // Any name other than "history" or "favorites" yields -1. For example, getCount("recent")
        // returns -1, so a caller that tests for > 0 skips it.
        int count = -1;
        switch (list) {
            case "history":
                count = getHistoryCount();
                break;
            case "favorites":
                count = getFavoritesCount();
                break;
        }
        return count;
    }

    public int getFavoritesCount() {
        return countRows("favorites_items");
    }
}
