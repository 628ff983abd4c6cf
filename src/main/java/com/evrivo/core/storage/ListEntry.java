/*
 * Shared data of a list row: key, word text and a timestamp stored in milliseconds, with each
 * subclass giving the entry type.
 */
package com.evrivo.core.storage;

public abstract class ListEntry {
    String word;
    final String key;
    private long timestamp;

    public enum EntryType {
        Word,
        Folder
    }

    public ListEntry(String key, String word, long timestampSec) {
        this.key = key;
        this.word = word;
        this.timestamp = toMillis(timestampSec);
    }

    private long toMillis(long seconds) {
        // Values under 9,000,000,000 are read as seconds, so 1,700,000,000 becomes
        // 1,700,000,000,000, while a value already in milliseconds passes through unchanged.
        return (seconds < 9000000000L) ? seconds * 1000 : seconds;
    }

    public abstract EntryType type();

    public String getWord() {
        return word;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getKey() {
        return key;
    }
}
