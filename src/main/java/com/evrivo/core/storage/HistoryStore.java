/*
 * History list kept in the "history" table, ordered by time with the newest first. It can filter
 * rows by language code. After each add or successful import it keeps only the 1000 most recent
 * rows.
 */
package com.evrivo.core.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.evrivo.core.DictionarySet;

import java.util.List;

public class HistoryStore extends WordListStore {

    public HistoryStore(Context ctx) {
        super(ctx, "history");
    }

    public static void syncHistory(Context ctx, DictionarySet dicts, boolean refresh) {
        syncDictionaryState(ctx, dicts, "history", refresh);
    }

    @Override
    public Cursor queryFolder(List<String> folder) {
        return queryFolderOrdered(folder, "time DESC");
    }

    /**
     * An empty code selects every row; any other code is SQL-escaped before it goes into the
     * filter. language must not be null.
     */
    public Cursor queryByLanguage(String language) {
        String selection = language.equals("")
                            ? null
                            : "language= " + DatabaseUtils.sqlEscapeString(language);
        return queryWithSelection(selection);        
    }

    protected Cursor queryWithSelection(String selection) {
        final Cursor result = database.query(
                tableName,
                null,
                selection,
                null,
                null,
                null,
                "time DESC"
        );
        result.setNotificationUri(context.getContentResolver(), contentUri);
        return result;
    }

    @Override
    protected void trimOverflow() {
        // Ranking covers every row in the table, so folder rows count toward the 1000 and can be
        // deleted too.
        database.execSQL(
                "DELETE FROM history WHERE _id NOT IN (SELECT _id FROM history ORDER BY time DESC LIMIT 1000);"
        );
    }
}
