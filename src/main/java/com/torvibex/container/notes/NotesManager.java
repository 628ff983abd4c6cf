/*
 * Lazily creates one NotesStore on the first request and hands the same one back after that.
 */
package com.torvibex.container.notes;

import android.content.Context;

/**
 * Holds the one notes store of the application.
 */
public class NotesManager {
    private static NotesManager instance;
    private final NotesStore store;

    private NotesManager(Context context) {
        // The application context keeps the store from holding on to the Activity that first asked
        // for it.
        store = new NotesStore(context.getApplicationContext());
    }

    public static synchronized NotesManager getInstance(Context context) {
        if (instance == null) {
            instance = new NotesManager(context);
        }
        return instance;
    }

    public NotesStore getStore() {
        return store;
    }
}
