/*
 * Favorites list kept in the "favorites" table, using WordListStore for all storage. It orders
 * folder contents by word, ignoring case. When an existing row is rewritten, it keeps that row's
 * stored time and extras.
 */
package com.evrivo.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.torvibex.dictionary.FavoritesActivity;
import com.evrivo.core.DictionarySet;
import com.evrivo.core.WordItem;

import java.util.List;

public class FavoritesStore extends WordListStore {

    public FavoritesStore(Context ctx) {
        super(ctx, "favorites");
    }

    public static void syncFavorites(Context context, DictionarySet dicts, boolean rebuilt) {
        syncDictionaryState(context, dicts, "favorites", rebuilt);
    }

    @Override
    protected ContentValues createValues(WordItem w, boolean triedNative, long timestampMs) {
        final ContentValues result = super.createValues(w, triedNative, timestampMs);
        // triedNative is true on the update path used by insertWord; dropping these columns leaves
        // their stored values unchanged in that update.
        if (triedNative) {
            result.remove("time");            
            result.remove("extras_key");
        }
        return result;
    }

    @Override
    public Cursor queryFolder(List<String> folder) {
        return queryFolderOrdered(folder, "word COLLATE NOCASE ASC");
    }

    /**
     * Both alphabet orders use case-insensitive word order and both date orders use newest first.
     * Any other value, null included, returns a null cursor.
     */
    public Cursor queryFavorites(List<String> folder, FavoritesActivity.SortOrder order) {
        Cursor result = null;
        if (order == FavoritesActivity.SortOrder.ALPHABET_SORT_ASC || order == FavoritesActivity.SortOrder.ALPHABET_SORT_DESC) {
            result = queryFolderOrdered(folder, "word COLLATE NOCASE ASC");
        } else if (order == FavoritesActivity.SortOrder.DATE_SORT_ASC || order == FavoritesActivity.SortOrder.DATE_SORT_DESC) {
            result = queryFolderOrdered(folder, "time DESC");
        }
        return result;
    }
}
