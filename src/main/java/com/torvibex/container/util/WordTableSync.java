/*
 * Reconciles one word-list table with the current dictionary in two passes over the store's
 * database. The first pass reloads each row that has id and engine data, deletes rows whose word
 * no longer loads, and rewrites the rest with fresh id, list, engine and word values. The second
 * pass takes rows lacking both columns, deletes each one, and re-adds it only if its word text is
 * found again in one of the dictionary's lists. The search selects lists on the dictionary, and
 * the last list selected is left as its current list.
 */
package com.torvibex.container.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.Language;
import com.evrivo.core.WordItem;
import com.evrivo.core.storage.EntryMapper;
import com.evrivo.core.storage.ListEntry;
import com.evrivo.core.storage.WordItemRecord;
import com.evrivo.core.storage.WordListStore;

import java.util.LinkedList;
import java.util.List;

/**
 * Class to sync wordlist table. Removes orphan entries and adds deleted ones if exists in dictionary base.
 */
public class WordTableSync {

    /**
     * @param dictionary to be synced.
     * @param wordListsStore storage.
     * @param tableName - table to be synced.
     */
    public static void syncWordTable(Dictionary dictionary, WordListStore wordListsStore, String tableName) {
        // Rows to delete. Changes are collected first and applied only after the cursor has been
        // read to the end, so the table is not changed while the first query is iterated.
        LinkedList<WordItemRecord> wordBundles = new LinkedList<>();
        LinkedList<Pair<WordItemRecord, WordItem>> rebuildBundles = new LinkedList<>();

        SQLiteDatabase database = wordListsStore.getDatabase();
        // Only rows with both id and engine set are read here. Rows with both missing go to the
        // second query, and rows with just one of the two are touched by neither pass.
        Cursor cursor = database.query(tableName, null, "id NOT NULL AND engine NOT NULL", null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ListEntry entry = EntryMapper.fromCursor(cursor);
                // Entries that are not words are skipped in both passes.
                if (entry.type() == ListEntry.EntryType.Word) {
                    WordItemRecord record = (WordItemRecord)entry;
                    WordItem wordItem = wordListsStore.loadWordItem(dictionary, record.getEngine());
                    if (wordItem == null) {
                        wordBundles.add(record);
                    } else {
                        // The record's getTimestamp2 value is set as the item's title before the
                        // row is rewritten.
                        wordItem.setTitle(record.getTimestamp2());
                        rebuildBundles.add(new Pair<>(record, wordItem));
                    }
                }
            }

            // remove entries no longer found in the dictionary
            for (WordItemRecord bundle : wordBundles) {
                // The row is keyed by _id (getKey), not by the dictionary id column.
                database.delete(tableName, "_id=" + bundle.getKey(), null);
            }

            // rewrite found entries with their current data
            for (Pair<WordItemRecord, WordItem> pair : rebuildBundles) {
                // Only these four columns are put into the values handed to updateRows for the
                // row's _id.
                ContentValues values = new ContentValues();
                values.put("id", pair.second.getGlobalId());
                values.put("list", pair.second.getRealListId());
                values.put("engine", pair.second.getEngineData());
                values.put("word", BrandSpecs.getInstance().getWordText(pair.second));

                wordListsStore.updateRows(values, "_id=" + pair.first.getKey());
            }
        } finally {
            AppUtils.closeCursor(cursor);
        }

        // These rows have only a word text to go on. Each row is deleted first and re-created
        // through addWordAt when its word is found, so a word that is not found is dropped.
        cursor = database.query(tableName, null, "id IS NULL AND engine IS NULL", null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ListEntry entry = EntryMapper.fromCursor(cursor);
                if (entry.type() == ListEntry.EntryType.Word) {
                    WordItemRecord record = (WordItemRecord)entry;

                    database.delete(tableName, "_id=" + record.getKey(), null);

                    // With a language name, the candidates are all lists for that language;
                    // without one, the row's own list id is the only candidate. A null result from
                    // getListIdsByLanguage means no search is made.
                    List<Integer> candidates = new LinkedList<>();
                    if (record.getLang() != null) {
                        candidates = dictionary.getListIdsByLanguage(Language.fromName(record.getLang()));
                    } else {
                        candidates.add(record.getList());
                    }

                    List<Integer> realLists = dictionary.getDictionarySet().getDictionaryLists();

                    if (candidates != null) {
                        for (Integer candidate : candidates) {
                            // Candidates missing from the dictionary set's lists are ignored. Each
                            // remaining candidate runs its own search, trying that list first and
                            // then every other list, and each success adds the word with the row's
                            // original timestamp.
                            if (realLists.contains(candidate)) {
                                dictionary.selectList(candidate);
                                WordItem wi = dictionary.getWordItem(record.getWord(), -1, false, false);
                                boolean bSuccessfullFound = false;
                                // A hit needs a valid item whose headword equals the stored word
                                // exactly, including case.
                                if (WordItem.isValid(wi) && record.getWord().equals(wi.getHeadword())) {
                                    bSuccessfullFound = true;
                                } else {
                                    for (Integer other : realLists) {
                                        if (other.equals(candidate)) {
                                            continue;
                                        }
                                        dictionary.selectList(other);
                                        wi = dictionary.getWordItem(record.getWord(), -1, false, false);
                                        if (WordItem.isValid(wi) && record.getWord().equals(wi.getHeadword())) {
                                            bSuccessfullFound = true;
                                            break;
                                        }
                                    }
                                }
                                if (bSuccessfullFound) {
                                    wordListsStore.addWordAt(wi, record.getTimestamp());
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            AppUtils.closeCursor(cursor);
        }

    }
}
