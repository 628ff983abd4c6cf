/*
 * Records a dictionary's current list id and word path so the dictionary can later be put back
 * there. capture reads both values at once. restore selects the stored list, returns to its root
 * and reapplies the path, in that order.
 */
package com.evrivo.core;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Stores current position in Dictionary.
 * Stored position can be applied by "restore" method.
 */
public class DictionarySnapshot {
    private final int listId;
    private final LinkedList<Integer> path;
    private final Dictionary dictionary;

    private DictionarySnapshot(Dictionary dictionary) {
        this.dictionary = dictionary;
        this.listId = this.dictionary.getCurrentListId();
        // The path object is kept as getWordPath returns it, and both restore and toString use it.
        this.path = this.dictionary.getWordPath();
    }

    public static DictionarySnapshot capture(Dictionary dictionary) {
        return new DictionarySnapshot(dictionary);
    }

    public void restore() {
        // Selecting the list and going to the root before setPath makes the path apply from the
        // root of the stored list, wherever the dictionary has moved since.
        dictionary.selectList(listId);
        dictionary.toRoot();
        dictionary.setPath(path);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(DictionarySnapshot.class.getSimpleName())
                .append(" listId:").append(listId)
                .append(" path:").append(Arrays.toString(path.toArray()));

        return sb.toString();
    }
}
