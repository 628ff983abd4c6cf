/*
 * Turns the current row of a word-list cursor into a ListEntry. Rows whose folder_flag is 0 become
 * WordItemRecord objects carrying language, path, list, id, engine blob, sort key and extras key.
 * Any other row becomes a FolderEntry holding only key, title and time. pathOf gives the path
 * string stored for a word, with an empty string in place of a missing path.
 */
package com.evrivo.core.storage;

import android.database.Cursor;
import android.text.TextUtils;

import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;

public final class EntryMapper {
    /**
     * The cursor must already be on a row, and every column is looked up by name. An SQL NULL in
     * the id column becomes a null Integer rather than 0, so a missing id can still be told apart
     * from id 0.
     */
    public static ListEntry fromCursor(Cursor cursor) {
        ListEntry entry;
        final String title = cursor.getString(
                cursor.getColumnIndex("word")
        );
        final String key = cursor.getString(
                cursor.getColumnIndex("_id")
        );
        final long timestamp = cursor.getLong(
                cursor.getColumnIndex("time")
        );

        if (cursor.getInt(
                cursor.getColumnIndex("folder_flag")
        ) == 0) {
            final WordItemRecord wordEntry = new WordItemRecord(
                    key,
                    cursor.getString(
                            cursor.getColumnIndex("language")
                    ),
                    BrandSpecs.getInstance().getBlockText(0, title),
                    cursor.getString(
                            cursor.getColumnIndex("path")
                    ),
                    timestamp,
                    cursor.getInt(
                            cursor.getColumnIndex("list")
                    ),
                    cursor.isNull(
                            cursor.getColumnIndex("id")
                    ) ? null : Integer.valueOf(cursor.getInt(
                            cursor.getColumnIndex("id")
                    )),
                    cursor.getBlob(
                            cursor.getColumnIndex("engine")
                    ),
                    cursor.getString(
                            cursor.getColumnIndex("sort_key")
                    ),
                    cursor.getString(
                            cursor.getColumnIndex("extras_key")
                    )
            );
            entry = wordEntry;

            // Each default block id gets its own text from the same title. That text is stored on
            // the record next to the block-0 text passed to the constructor.
            for (int id : BrandSpecs.getInstance().getDefaultBlockIds()) {
                wordEntry.putWord(id, BrandSpecs.getInstance().getBlockText(id, title));
            }

        } else {
            entry = new FolderEntry(key, title, timestamp);
        }

        return entry;
    }

    static String pathOf(WordItem wordItem) {
        String result;
        // TextUtils.isEmpty treats null and "" alike, so both are stored as "".
        if (TextUtils.isEmpty(wordItem.getPaths())) {
            result = "";
        } else {
            result = wordItem.getPaths();
        }
        return result;
    }
}
