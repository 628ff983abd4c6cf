/*
 * Carries a pair of word items and an optional list of alternate strings, which is null when the
 * one-argument constructor is used.
 */
package com.evrivo.translation;

import android.util.Pair;

import com.evrivo.core.WordItem;

import java.util.List;

public class WordPairQuery {

    /**
     * Immutable pair of strings, independent of the outer query's fields.
     */
    public static class TextPair {
        public final String first;
        public final String second;

        public TextPair(String str, String str2) {
            this.first = str;
            this.second = str2;
        }
    }

    private Pair<WordItem, WordItem> wordPair;
    private List<String> alternates;

    public WordPairQuery(Pair<WordItem, WordItem> wordPair) {
        this.wordPair = wordPair;
        this.alternates = null;
    }

    public WordPairQuery(Pair<WordItem, WordItem> wordPair, List<String> alternates) {
        this.wordPair = wordPair;
        this.alternates = alternates;
    }

    public Pair<WordItem, WordItem> getWordPair() {
        return wordPair;
    }

    public List<String> getAlternates() {
        return alternates;
    }
}
