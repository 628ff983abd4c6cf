/*
 * Keeps word notes in SQLite and turns Android's unchecked database errors into the checked
 * java.sql.SQLException for every read and write. saveNotes writes a batch in one transaction,
 * delete removes one word's row and clear removes them all.
 */
package com.torvibex.container.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The notes table: one note per word, keyed by global id and dictionary id. Database errors are
 * reported as SQLException.
 */
public class NotesStore extends SQLiteOpenHelper {

    NotesStore(Context context) {
        super(context, "notes.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key allows one row per pair of global id and dictionary id, which
        // the CONFLICT_REPLACE insert in saveNotes relies on to overwrite an existing note.
        db.execSQL("CREATE TABLE notes (global_id INTEGER NOT NULL, dictionary_id INTEGER NOT NULL, text BLOB, PRIMARY KEY (global_id, dictionary_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Note> getNotes() throws SQLException {
        List<Note> notes = new ArrayList<Note>();
        try {
            // With no selection and no order, every row comes back in whatever order SQLite
            // yields.
            Cursor cursor = getReadableDatabase().query("notes", new String[]{"global_id", "dictionary_id", "text"}, null, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    notes.add(new Note(cursor.getInt(0), cursor.getInt(1), cursor.getBlob(2)));
                }
            } finally {
                // Closed in finally so that a failure while reading rows does not leave the cursor
                // open.
                cursor.close();
            }
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
        return notes;
    }

    /**
     * A note for a word that already has one replaces it.
     */
    public void saveNotes(List<Note> notes) throws SQLException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Note note : notes) {
                ContentValues values = new ContentValues();
                values.put("global_id", note.getGlobalId());
                values.put("dictionary_id", note.getDictionaryId());
                // The raw bytes go straight into the BLOB column.
                values.put("text", note.text);
                db.insertWithOnConflict("notes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Reached only when every insert ran. An exception skips it, so endTransaction in
            // finally rolls back the whole batch and no note of it is kept.
            db.setTransactionSuccessful();
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A null note deletes nothing.
     */
    public void delete(Note note) throws SQLException {
        if (note == null) {
            return;
        }
        try {
            // Both key parts must match; a note with no stored row deletes nothing.
            getWritableDatabase().delete("notes", "global_id = ? AND dictionary_id = ?",
                    new String[]{String.valueOf(note.getGlobalId()), String.valueOf(note.getDictionaryId())});
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    public void clear() throws SQLException {
        try {
            // A null where clause deletes every row.
            getWritableDatabase().delete("notes", null, null);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }
}
