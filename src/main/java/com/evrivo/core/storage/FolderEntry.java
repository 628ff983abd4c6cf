/*
 * Folder row of a word list, built from key, name and time, that reports its type as Folder.
 */
package com.evrivo.core.storage;

public class FolderEntry extends ListEntry {
    public FolderEntry(String key, String word, long timestampSec) {
        super(key, word, timestampSec);
    }

    @Override
    public EntryType type() {
        return EntryType.Folder;
    }
}
