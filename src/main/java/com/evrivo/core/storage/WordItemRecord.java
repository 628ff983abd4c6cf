/*
 * Holds one word-list entry: the key, word and numeric timestamp go to ListEntry, while language,
 * path, list number, id, engine bytes and a second timestamp string are kept here. Extra word
 * strings are kept in a SparseArray keyed by integer id. word2 is stored under id 2, so getWord2,
 * findWord(2) and putWord(2, …) all reach the same slot.
 */
package com.evrivo.core.storage;

import android.util.SparseArray;

import com.evrivo.core.Language;
import com.evrivo.wrappers.engine.JNIEngine;

public class WordItemRecord extends ListEntry {

    private String lang, path, timestamp;
    private int list;
    private Integer id;
    private byte[] engine;
    /**
     * Maps a word id to its string; ids that were never put read back as null.
     */
    private SparseArray<String> words = new SparseArray<>();

    public WordItemRecord(String key,
                          String lang,
                          String word,
                          String path,
                          long timestamp,
                          int list,
                          Integer id,
                          byte[] engine,
                          String word2,
                          String timestamp2
                          ) {
        super(key, word, timestamp);
        this.lang = lang;
        this.path = path;
        this.list = list;
        this.id = id;
        this.engine = engine;
        putWord(2, word2);
        // Stored in this class's own timestamp field and returned by getTimestamp2, apart from the
        // long passed to the superclass.
        this.timestamp = timestamp2;
    }

    @Override
    public EntryType type() {
        return EntryType.Word;
    }
    
    public void setList(int list) {
        this.list = list;
    }
    
    public void putWord(int id, String word) {
        words.put(id, word);
    }
    
    /**
     * Returns one string per requested id, in the same order, with null for ids not in the map;
     * for example, ids {2, 5} with only 2 set give {word2, null}.
     */
    public String[] lookupWords(final int[] wordIDs) {
        final String[] strings = new String[wordIDs.length];
        for(int i = 0; i < strings.length; i++) {
            final int wordID = wordIDs[i];
            strings[i] = words.get(wordID);
        }
        return strings;
    }
    
    public String findWord(final int wordID) {
        return words.get(wordID);
    }

    public String getLang() {
        return lang;
    }

    public String getPath() {
        return path;
    }

    public int getList() {
        return list;
    }

    public Integer getId() {
        return id;
    }

    public byte[] getEngine() {
        return engine;
    }

    public String getTimestamp2() {
        return timestamp;
    }
    
    public String getWord2() {
        return findWord(2);
    }
    
    public SparseArray<String> getWordMap() {
        // Returns a copy, so puts on the result do not change this record's map.
        return words.clone();
    }
    
    /**
     * SparseArray keeps its keys in ascending order, so the array is sorted.
     */
    public int[] getKeys() {
        final int[] keys = new int[words.size()];
        for(int i = 0; i < keys.length; i++)
            keys[i] = words.keyAt(i);
        return keys;
    }

    public String getDisplayWord() {
        // For languages in JNIEngine.languages, the word under id 0 is shown, which is null if
        // none was put; all others show the base word.
        return JNIEngine.languages.contains(Language.fromCode(lang)) ? findWord(0) : word;
    }
    
    @Override
    public String toString() {
        final StringBuilder strbld = new StringBuilder(getClass().getSimpleName());
        strbld.append("{");
        strbld.append(" _id:").append(key);
        strbld.append(" id:").append(getId());
        strbld.append(" list:").append(getList());
        strbld.append(" word:").append(getWord());
        strbld.append(" lang:").append(getLang());
        strbld.append(" path:").append(getPath());
        strbld.append(" engine:[");
        // Each engine byte is printed as two uppercase hex digits.
        for(int i = 0; i < engine.length; i++) {
            strbld.append(" ").append(String.format("%02X", engine[i]));
        }
        strbld.append("...]");
        strbld.append(" time:").append(getTimestamp());
        return strbld.toString();
    }

}
