/*
 * Wraps an ItemsDbHelper and holds one writable connection to its database; getDatabase returns
 * null until reopen has been called once.
 */
package com.evrivo.core.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseHolder {
    
    private final ItemsDbHelper helper;
    protected final Context context;
    private SQLiteDatabase database;
    
    public DatabaseHolder(Context context) { 
        this.context = context;
        helper = new ItemsDbHelper(context);
    }
    
    public SQLiteDatabase getDatabase() {
        return database;
    }
    
    /**
     * Closes any current connection while holding its lock, then asks the helper for a fresh
     * writable one.
     */
    public void reopen() {
        if (database != null) {
            synchronized (database) {
                database.close();
            }
        }
        database = helper.getWritableDatabase();
    }
}
