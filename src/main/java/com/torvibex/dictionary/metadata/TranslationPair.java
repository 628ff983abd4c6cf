/*
 * Holds a fixed source and target language whose string key, built once in the constructor, drives
 * equality, hashing and printing.
 */
package com.torvibex.dictionary.metadata;

import com.evrivo.core.Language;

/**
 * Represents the translation direction of a dictionary, from one language to another.
 * 
 */
public final class TranslationPair {
    public final Language from;

    public final Language to;

    private final String key;

    public TranslationPair(Language from, Language to) {
        // Rejecting nulls here means the key below never reads a code from a null language.
        if (from == null) {
            throw new IllegalArgumentException("\"from\" param must not be null");
        }
        if (to == null) {
            throw new IllegalArgumentException("\"to\" param must not be null");
        }
        this.from = from;
        this.to = to;
        // The order of the codes matters: en to de gives "en -> de", so the reverse direction is a
        // different, unequal pair.
        this.key = from.code + " -> " + to.code;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslationPair && (this == o || this.key.equals(((TranslationPair) o).key));
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public String toString() {
        return this.key;
    }
}
