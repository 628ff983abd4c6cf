/*
 * Keeps one list of words and nested folders in a single SQLite table, where folder rows have
 * folder_flag 1 and every row points to its parent through parent_folder_id. A folder path is a
 * list of names that resolveFolderId walks from the root, one query per level, with an optional
 * cache. open must be called before any query, and release returns the database reference. Changes
 * are signalled on contentUri so that cursors from the query methods refresh. Subclasses change
 * row values, ordering and trimming. Static helpers encode paths and refresh list data when the
 * dictionary, unlock state or app version changes.
 */
package com.evrivo.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;

import com.torvibex.container.util.AppUtils;
import com.torvibex.container.PreferenceGroup;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionarySet;
import com.evrivo.core.Language;
import com.evrivo.core.WordItem;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WordListStore {

    private static final PreferenceGroup preferenceGroup = PreferenceGroup.HistoryFavorites;

    /**
     * An empty path stands for the root folder; resolveFolderId maps it to a null parent id.
     */
    private static final List<String> rootPath = new ArrayList<String>(0);
    /**
     * Internal field to enable and disable folder ID\path caching
     */
    private FolderCache folderCache = null;

    /**
     * Maps name paths to folder row ids, compared by list contents. Entries are not checked
     * against later deletions, which is why removeFolder clears the cache.
     */
    private static class FolderCache {
        private Map<List<String>, Integer> cache = new HashMap<List<String>, Integer>();
        
        public FolderCache() {    }
        public void store(List<String> path, Integer id ) {
            //the use of the copy ctor is crucial, otherwise the map may behave incorrectly
            cache.put(new ArrayList<String>(path), id);
        }
        
        /**
         * The cached id, which is null for the root, goes into id[0]. The boolean return tells a
         * hit apart from a cached null.
         */
        public boolean lookup(List<String> path, Integer[] id) {
            if (cache.containsKey(path)) {
                id[0] = cache.get(path);
                return true;
            }
            return false;
        }
    }
    
    private final DatabaseHandle storeProvider;
    SQLiteDatabase database;
    public final Uri contentUri;
    Context context;
    final String tableName;
    /**
     * Reference id from the last open, handed back to the handle on release.
     */
    private Integer dbRefId;

    public WordListStore(final Context contextWrapper, final String table) {
        this.context = contextWrapper;
        this.tableName = table;
        final Product2 configuration = BrandSpecs.getInstance().getCurrentProduct();
        contentUri = Uri.parse(
                "content://" + contextWrapper.getPackageName() + '/' + table + '/' + configuration.code
        );
        storeProvider = DatabaseHandle.acquire(contextWrapper, configuration);
    }

    /**
     * URLEncoder turns a space into '+' and a newline into %0A, so this delimiter cannot occur
     * inside an encoded part.
     */
    private static final String FOLDER_PATH_DELIMITER = " \n ";

    /** Fetches the part of the @param partialPath at location @param partIndex and decodes it.
     *  @return the decoded path part, or NULL if some error has occurred.
     * */
    public static String decodePart(String partialPath, int partIndex) {
        String result = null;
        String[] parts = partialPath.split(FOLDER_PATH_DELIMITER);

        // split drops trailing empty strings, so an index past the last part, or a negative one,
        // gives null.
        if (partIndex >= 0 && parts.length > partIndex) {
            try {
                result = URLDecoder.decode(parts[partIndex], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /** Builds where-clause to select folders */
    private String buildFolderWhere(String folderName, Integer parentId) {
        // For example, ("A", 5) gives WHERE word='A' AND folder_flag=1 AND parent_folder_id=5. A
        // null parent uses IS NULL because = NULL never matches in SQL.
        final StringBuilder result = new StringBuilder("WHERE ");
        String folderParentToken = "NULL";
        String folderParentSign = " IS ";
        if (parentId != null) {
            folderParentToken = parentId.toString();
            folderParentSign = "=";
        }
        result.append("word").append('=').append(DatabaseUtils.sqlEscapeString(folderName));
        result.append(" AND ");
        result.append("folder_flag").append('=').append('1');
        result.append(" AND ");
        result.append("parent_folder_id").append(folderParentSign).append(folderParentToken);
        return result.toString();
    }

    /**
     * Example: ("a b", null, "c") gives "a+b \n  \n c"; a null part is encoded as an empty part,
     * so the number of parts is kept.
     */
    public static String encodePath(String... folderPath) {
        String result;
        try {
            final StringBuilder pathBuilder = new StringBuilder();
            for (String part : folderPath) {
                if (pathBuilder.length() > 0) {
                    pathBuilder.append(FOLDER_PATH_DELIMITER);
                }
                if (part == null)
                    part = "";
                pathBuilder.append(URLEncoder.encode(part, "UTF-8"));
            }
            result = pathBuilder.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = folderPath[0];
        }
        return result;    
    }
    

    
    public static List<String> decodePath(String encodedPath) {
        String[] parts = encodedPath.split(FOLDER_PATH_DELIMITER);
        for (int i = 0; i < parts.length; i++) {
            try {
                parts[i] = URLDecoder.decode(parts[i], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Arrays.asList returns a fixed-size list backed by the array, so the result cannot have
        // elements added or removed.
        return Arrays.asList(parts);
    }
    
    /**
     * Reloads the list's dictionary data when the stored dictionary, mode or application version
     * differs from the current one, or when a reload is requested.
     *
     * @param ctx application context
     * @param dicts dictionary sets
     * @param _default list name, used in the preference keys
     * @param refresh if TRUE, the reload is forced
     */
    static void syncDictionaryState(
            final Context ctx,
            final DictionarySet dicts,
            final String _default,
            final boolean refresh
    ) {
        final Product2 configuration = BrandSpecs.getInstance().getCurrentProduct();
        final Dictionary primaryDictionary = dicts.getFirstDictionary();
        // These three preferences, one set per list name and product, remember the engine id, full
        // or demo state and app version from the last successful load.
        final String dictionaryPrefsKey = "ouf_" + _default + '_' + configuration.code;
        final String demoModePrefsKey = dictionaryPrefsKey + "_s";
        final String collectionVersionPrefsKey = dictionaryPrefsKey + "_a";

        final String key = primaryDictionary.buildEngineId();
        final boolean fullVersion = configuration.isUnlocked();
        final String _state = (fullVersion ? "full" : "demo");
        final String _version = LaunchApplication.getVersionName();

        final SharedPreferences preferences = preferenceGroup.getPreferences();

        // A preference that was never written reads as null and never equals the current value, so
        // the first run always loads.
        if (BrandSpecs.getInstance().shouldRefresh(preferences, configuration, _default)
                || refresh
                || ! key.equals(preferences.getString(dictionaryPrefsKey, null))
                || ! _state.equals(preferences.getString(demoModePrefsKey, null))
                || ! _version.equals(preferences.getString(collectionVersionPrefsKey, null))
        ) {
            boolean shouldRelease = false;
            try {
                shouldRelease = BrandSpecs.getInstance().loadDictionary(primaryDictionary, ctx, _default);
                // Preferences are written only when the load returns true, so a load that reports
                // false is tried again on the next call. The same flag decides whether the
                // dictionary is reset to its root in the finally block.
                if (shouldRelease) {
                    preferences.edit()
                            .putString(dictionaryPrefsKey, key)
                            .putString(demoModePrefsKey, _state)
                            .putString(collectionVersionPrefsKey, _version)
                            .apply();
                }
            } finally {
                if (shouldRelease) {
                    primaryDictionary.toRoot();
                }
            }
        }
    }

    public static String joinDecoded(String partString) {
        final String[] parts = partString.split(FOLDER_PATH_DELIMITER);
        StringBuilder joiner = new StringBuilder("");
        for (int i = 0; i < parts.length; i++) {
            try {
                // Every part, the first one included, gets a leading space, so "a+b \n c" becomes
                // " a b c".
                joiner.append(' ' + URLDecoder.decode(parts[i], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return joiner.toString();
    }

    /**
     * Walks the path from the root, looking up each name among the folders under the previous
     * level's id. For ["A","B"], A is looked up under a NULL parent and gives, say, 5; B is then
     * looked up under parent 5. An empty path returns null, the root. A missing level throws
     * IllegalStateException naming the whole path.
     */
    private Integer resolveFolderId(List<String> path) {
        if (path == null) {
            throw new NullPointerException();
        }
        if (isFolderCacheEnabled()) {
            Integer[] cache = new Integer[1];
            if (folderCache.lookup(path, cache)) {
                return cache[0];
            }
        }
        Integer id = null;
        for (String node: path) {
            boolean found = false;
            String folderSelection = "SELECT _id FROM " + tableName;
            String folderWhere = buildFolderWhere(node, id);
            Cursor cursor = database.rawQuery(folderSelection + ' ' + folderWhere + ';', null);
            if (cursor != null) {
                // When a parent holds several folders with the same name, the first row returned
                // is used.
                if (cursor.getColumnCount() > 0 && cursor.moveToFirst() && ! cursor.isNull(0)) {
                    id = cursor.getInt(0);
                    found = (id != null); 
                }
                AppUtils.closeCursor(cursor);
            }
            if (!found) {
                StringBuilder msg = new StringBuilder("Folder not known: ROOT > ");
                for (String p: path) {
                    msg.append(p).append(" > ");
                }
                // Removes the trailing separator; the path cannot be empty here, because an empty
                // path never enters the loop.
                msg.setLength(msg.length() - " > ".length());
                msg.append(" in table: ").append(tableName).append('.');
                throw new IllegalStateException(msg.toString());
            }
        }
        // Only fully resolved paths reach the cache, since a missing level throws before this
        // point.
        if (isFolderCacheEnabled()) {
            folderCache.store(path, id);
        }
        return id;
    }

    public static String decodeFirst(String partialPath) {
        final String first = decodePart(partialPath, 0);
        return (first != null) ? first : partialPath;
    }

    /**
     * Builds the same columns as toValues except sort_key and extras_key, and stamps the current
     * time.
     */
    public static ContentValues toHistoryValues(final WordItem word) {
        final ContentValues result = new ContentValues();
        result.put(
                "language",
                word.getGroup().getLanguage().getCode()
        );

        result.put(
                "word",
                BrandSpecs.getInstance().getWordText(word)
        );

        result.put(
                "path",
                EntryMapper.pathOf(word)
        );
        result.put(
                "time",
                System.currentTimeMillis()
        );
        result.put(
                "list",
                word.getRealListId()
        );
        result.put(
                "id",
                word.getGlobalId()
        );
        result.put(
                "engine",
                word.getEngineData()
        );
        return result;
    }

    /**
     * Builds a WHERE body without the keyword. For word "run" in list 3, language "en", no sort
     * name, empty path and the root folder it gives: word='run' AND (list=3 OR language='en') AND
     * folder_flag=0 AND sort_key IS NULL AND parent_folder_id IS NULL. With a null word only the
     * folder part is produced. Resolving the folder can throw IllegalStateException.
     */
    private String buildSelection(WordItem word, List<String> folder) {
        final StringBuilder result = new StringBuilder();
        if (word != null) {
            final String wordText = DatabaseUtils.sqlEscapeString(BrandSpecs.getInstance().getWordText(word));
            final String listValue = Integer.toString(word.getRealListId());
            final String language = DatabaseUtils.sqlEscapeString(word.getGroup().getLanguage().getCode());

            String sortKey = word.getSortName();
            if (sortKey != null) {
                sortKey = DatabaseUtils.sqlEscapeString(sortKey);
            }

            result.append("word").append('=').append(wordText);
            result.append(" AND ");
            result.append('(');
            result.append("list").append('=').append(listValue);
            result.append(" OR ");
            result.append("language").append('=').append(language);
            result.append(')');
            result.append(" AND ");
            result.append("folder_flag").append('=').append('0');
            result.append(" AND ");
            {
                // A word without a sort name matches only rows without one. A word with a sort
                // name matches rows that have none or have the same one.
                final String sortQuery = sortKey == null
                        ? "srt IS NULL"
                        : "((srt IS NULL) OR (srt IS NOT NULL AND srt=val))";
                result.append(sortQuery
                        .replace("srt", "sort_key")
                        .replace("val", sortKey == null ? "" : sortKey)
                );
            }

            // The path filter is added only when the word has a non-empty path, so pathless words
            // match rows whatever their path.
            String extrasSeq = word.getPaths();
            if (!TextUtils.isEmpty(extrasSeq)) {
                extrasSeq = DatabaseUtils.sqlEscapeString(extrasSeq);
                result.append(" AND ");
                result.append("path").append('=').append(extrasSeq);
            }
        }
        if (folder != null) {
            Integer parentFolderId = resolveFolderId(folder);
            String parentToken = "NULL";
            String parentSign = " IS ";
            if (parentFolderId != null) {
                parentToken = parentFolderId.toString();
                parentSign = "=";
            }
            if (word != null) {
                result.append(" AND ");
            }
            result.append("parent_folder_id").append(parentSign).append(parentToken);
        }
        return result.toString();
    }

    public int updateRows(ContentValues items, String where) {
        return database.update(tableName, items, where, null);        
    }

    /**
     * Hook for subclasses; this version ignores triedNative and writes every column, time
     * included.
     */
    protected ContentValues createValues(WordItem w, boolean triedNative, long time) {
        return toValues(w, time);
    }

    private ContentValues toValues(final WordItem word, long time) {
        final ContentValues result = new ContentValues();
        result.put(
                "language",
                word.getGroup().getLanguage().getCode()
        );

        result.put(
                "word",
                BrandSpecs.getInstance().getWordText(word)
        );
                
        result.put("path", EntryMapper.pathOf(word));
        result.put("time", time);
        result.put("list", word.getRealListId());
        result.put("id", word.getGlobalId());
        result.put("engine", word.getEngineData());
        result.put("sort_key", word.getSortName());
        result.put("extras_key", word.getExtras());
        return result;
    }

    public Cursor queryFolder(List<String> folder) {
        return queryFolderOrdered(folder, null);
    }

    /**
     * Filters only on the parent folder, so the result holds both words and subfolders directly
     * inside that folder. A null clause leaves the order to SQLite.
     */
    protected Cursor queryFolderOrdered(List<String> folder, String clause) {
        final String where = buildSelection(null, folder);
        final Cursor result = database.query(
                tableName,
                null,
                where,
                null,
                null,
                null,
                clause
        );
        result.setNotificationUri(context.getContentResolver(), contentUri);
        return result;
    }

    /**
     * Looks the term up in the dictionary's current list and returns null when findIndex is
     * negative. Otherwise it copies the record's fields into a new WordItem and sets its list, id
     * and entry.
     */
    public WordItem loadWordItem(Dictionary dictionary, byte[] term){
        final int indexNumber = dictionary.findIndex(term);
        WordItem result = null;
        if (indexNumber >= 0) {
            result = new WordItem();
            final int wordRecord = dictionary.getRecord(dictionary.getCurrentListId(), indexNumber, 0);
            result.setGlobalId(indexNumber);
            result.setDictionaryIndex(wordRecord);
            result.setHeadword(dictionary.getField(wordRecord, 0));
            result.setSecondary(dictionary.getField(wordRecord, 1));
            result.setPartOfSpeech(dictionary.getField(wordRecord, 3));
            result.setExample(dictionary.getField(wordRecord, 2));
            result.setStem(dictionary.getField(wordRecord, 11));
            result.withTranscription(dictionary.getField(wordRecord, 4));
            result.setSubtitle(dictionary.getField(wordRecord, 15));
            result.setSortName(dictionary.getField(wordRecord, 9));
            // Record fields 17 to 25 go into extra slots 0 to 8.
            for (int i = 17; i <= 25; i++) {
                result.setExtraField(i - 17,
                        dictionary.getField(wordRecord, i));
            }
            result.setRealListId(dictionary.getCurrentListId());
            result.setEntry(dictionary.entryAt(indexNumber));
            if (JNIEngine.languages.contains(dictionary.getLanguage(result.getRealListId()))) {
                result.setTranslated(true);
            }
        }
        return result;
    }   

    /**
     * Reads the Word, ListId and Time columns, plus language when present, from the cursor's
     * current position onward. Every insert runs in one transaction. The cursor is left open for
     * the caller.
     */
    public boolean importCursor(Cursor except) {
        boolean _error = false;
        final Cursor cursor = except;
        database.beginTransaction();
        try {
            while (cursor.moveToNext()) {
                final ContentValues values = new ContentValues();
                values.put("word", cursor.getString(cursor.getColumnIndex("Word")));
                values.put("list", cursor.getInt(cursor.getColumnIndex("ListId")));
                values.put("time", cursor.getLong(cursor.getColumnIndex("Time")));
                if (cursor.getColumnIndex("language") != -1){
                    values.put("language", cursor.getString(cursor.getColumnIndex("language")));
                }
                // The first failed insert stops the loop. The transaction is then never marked
                // successful, so endTransaction rolls back every row inserted so far.
                if ( -1 == database.insert(tableName, null, values)) {
                    _error = true;
                    break;
                }
            }
            if (!_error) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }
        if (! _error) {
            // Trimming runs only after a committed import.
            trimOverflow();
        }
        return !_error;
    }

    public boolean addWord(WordItem item) {
        return addWordAt(item, System.currentTimeMillis());
    }

    public boolean addWordAt(WordItem item, long timestampMs) {
        return addWordToFolderAt(item, rootPath, timestampMs);
    }


    public boolean addWordToFolder(WordItem item, List<String> folder) {
        return addWordToFolderAt(item, folder, System.currentTimeMillis());
    }

    /**
     * Resolves the folder first, so an unknown folder throws before anything is written. Returns
     * false without touching the table when item or folder is null.
     */
    public boolean addWordToFolderAt(WordItem item, List<String> folder, long time) {
        boolean result = false;
        if (folder != null && item != null) {
            Integer parentFolderId = resolveFolderId(folder);
            final ContentValues cv = createValues(item, false, time);
            cv.put("parent_folder_id", parentFolderId);
            if (database.insert(tableName, null, cv) != -1) {
                result = true;
            }
            // Trimming and change notification run even when the insert failed.
            trimOverflow();
            notifyChanged();
        }
        return result;
    }

    /**
     * Adds a folder row with an empty language under the given parent path. Names are not checked
     * for duplicates here.
     */
    public boolean addFolder(String aFolderName, List<String> folder) {
        boolean result = false;
        if (folder != null && !TextUtils.isEmpty(aFolderName)) {
            Integer parentFolderId = resolveFolderId(folder);
            final ContentValues folderItem = new ContentValues();
            folderItem.put("language", "");
            folderItem.put("word", aFolderName);
            folderItem.put("time", System.currentTimeMillis());
            folderItem.put("folder_flag", 1);
            folderItem.put("parent_folder_id", parentFolderId);
            result = (database.insert(tableName, null, folderItem) != -1);
            trimOverflow();
            notifyChanged();
            // The ON_FOLDER_CREATED broadcast, with the folder's name and parent path, is sent
            // only after a successful insert.
            if (result) {
                Intent event = new Intent("ON_FOLDER_CREATED");
                event.putExtra("FOLDER_NAME", aFolderName);
                event.putExtra("FOLDER_PATH", folder.toArray());
                LocalBroadcastManager.getInstance(context).sendBroadcast(event);
            }
        }
        return result;
    }

    /**
     * Deletes the item from the root folder.
     */
    public boolean removeWord(WordItem item) {
        return removeWordFromFolder(item, rootPath);
    }

    /**
     * Any exception, such as IllegalStateException for an unknown folder, is reported as false.
     */
    public boolean isWordInFolderSafe(WordItem item, List<String> folder) {
        boolean result = false;
        try {
            result = isWordInFolder(item, folder);
        } catch (Exception e) {            
        }        
        return result; 
    }

    public boolean removeFolder(String folderName, List<String> folder) {
        boolean result = false;
        if (!TextUtils.isEmpty(folderName) && folder != null) {
            // Disabling and re-enabling empties the cache, so the deleted folder's path cannot
            // resolve to its old id.
            if (isFolderCacheEnabled()) {
                disableFolderCache();
                enableFolderCache();
            }
            // Deletes only rows that are folders with this name under the given parent.
            StringBuilder condition = new StringBuilder(buildSelection(null, folder));
            condition.append(" AND ");
            condition.append("word").append('=').append(DatabaseUtils.sqlEscapeString(folderName));
            condition.append(" AND ");
            condition.append("folder_flag").append('=').append('1');
            int rows = database.delete(tableName, condition.toString(), null);
            if (rows > 0) {
                result = true;
            }
            notifyChanged();
        }
        return result;
    }

    /**
     * Resolves the path, and on failure drops its last name and tries again, so the caller's list
     * is cut down in place to its deepest existing prefix. An empty list resolves to the root, so
     * any non-null list ends with true; only null returns false. No rows are deleted.
     */
    public boolean removeFolderPath(List<String> pathList) {
        if (pathList != null) {
            try {
                resolveFolderId(pathList);
                return true;
            } catch (IllegalStateException e) {
                int length = pathList.size();
                if (length > 0) {
                    pathList.remove(length-1);
                    return removeFolderPath(pathList);
                }
            }
        }            
        return false;
    }


    /** Checks if word exists in table */
    public boolean containsWord(WordItem item) {
        boolean result = false;
        if (database.isOpen()) {
            // With a null folder the match spans every folder in the table.
            String selection = buildSelection(item, null);
            final Cursor cursor = database.query(tableName, null, selection, null, null, null, null);
            try {
                result = (cursor.getCount() > 0);
            } finally {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    
    public boolean isWordInFolder(WordItem item, List<String> folder) {
        boolean result = false;
        if (item != null && folder != null) {
            final String selection = buildSelection(item, folder);
            final Cursor cursor = database.query(tableName, null, selection, null, null, null, null);
            if (cursor != null) {
                result = (cursor.getCount() > 0);
            }
            AppUtils.closeCursor(cursor);
        }
        return result;
    }

    /**
     * Gives up any earlier reference before taking a new one, so calling open twice does not hold
     * two references. The return type is an unchecked cast to the caller's store type.
     */
    public <T extends WordListStore> T open() throws SQLiteException {
        if (database != null) {
            release();
        }
        final Pair<SQLiteDatabase, Integer> db = storeProvider.open();
        database = db.first;
        dbRefId = db.second;    //db ref
        return (T) this;
    }

    public boolean removeWordFromFolder(WordItem item, List<String> folder) {
        boolean result = false;
        if (item != null && folder != null) {
            final String where = buildSelection(item, folder);
            if (database.delete(tableName, where, null) > 0) {
                result = true;
            }
            notifyChanged();
        }
        return result;
    }

    /**
     * Failures are printed and swallowed. The database field keeps its value afterward, so isOpen
     * reports the handle's own state.
     */
    public void release() {
        try {
            storeProvider.release(dbRefId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite the name, this only updates rows that already match the item in any folder, using
     * the subclass's createValues with triedNative set. It returns true only when at least one row
     * changed, and never adds a row.
     */
    public boolean insertWord(WordItem item) {
        return item != null && 0 < updateRows(
                createValues(item, true, System.currentTimeMillis()),
                buildSelection(item, null)
        );
    }


    public void notifyChanged() {
        context.getContentResolver().notifyChange(contentUri, null);
    }

    public boolean removeFromRoot(WordItem word) {
        return removeWordFromFolder(word, WordListStore.rootPath);        
    }


    /**
     * Counts every row, folders included.
     */
    public boolean hasEntries() {
        final String query = "SELECT COUNT(*) FROM " + tableName;
        final Cursor cursor = database.rawQuery(query, null);

        boolean result = cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
        AppUtils.closeCursor(cursor);
        return result;
    }

    /**
     * Called after adds and after a successful import; the base list keeps every row.
     */
    protected void trimOverflow() {}
    
    /**
     * Deletes all entries from the db
     */
    public void clearAll() {
        // Removes folder rows as well as words.
        database.delete(tableName, null, null);
        notifyChanged();
    }
    
    /**
     * Provides direct access to the database
     * @return database
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }
    
    /**
     * Enables folder path caching
     */
    public void enableFolderCache() {
        // After disableFolderCache this starts again with an empty cache.
        if (folderCache == null) {
            folderCache = new FolderCache();
        }
    }

    /**
     * Disables folder path caching 
     */    
    public void disableFolderCache() {
        folderCache = null;
    }    
    
    protected boolean isFolderCacheEnabled() {
        return folderCache != null;
    }

    /**
     * Checks if the database is open
     * @return TRUE if database is open, FALSE otherwise
     */
    public boolean isOpen() {
        return database != null && database.isOpen();
    }
}
