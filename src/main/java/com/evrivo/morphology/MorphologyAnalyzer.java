package com.evrivo.morphology;

import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import java.util.LinkedList;

/**
 * Splits a text that is no headword as a whole into words and finds the dictionary entries of
 * each word, directly or through its base forms.
 */
public class MorphologyAnalyzer {
    private final CoreController controller;

    public MorphologyAnalyzer(CoreController controller) {
        this.controller = controller;
    }

    /**
     * One result per word, in text order; a word with no entry still gets a result, with an empty
     * list.
     */
    public LinkedList<MorphologyResult> analyze(String text) {
        LinkedList<MorphologyResult> results = new LinkedList<MorphologyResult>();
        Dictionary dictionary = controller.getDefaultDictionary();
        // A phrasebook's headwords are phrases: a text that is one as a whole is not split.
        String[] words = dictionary.findIndex(text.trim()) != -1 ? new String[] {text.trim()} : text.split("[^\\p{L}\\p{N}'-]+");
        // The split keeps letters, digits, apostrophes and hyphens together, so "don't" and
        // "well-known" stay whole words.
        for (String word : words) {
            // A text that starts with a separator gives an empty first element, which is skipped.
            if (word.length() == 0) {
                continue;
            }
            MorphologyResult result = new MorphologyResult(word);
            int index = dictionary.findIndex(word);
            // A direct headword match skips the base-form lookup.
            if (index != -1) {
                result.wordItems.add(dictionary.getWordItem(null, index, false));
            } else {
                int[] indexes = dictionary.getWordIndexes(word);
                if (indexes != null) {
                    for (int formIndex : indexes) {
                        // Base forms that are no headword come back as -1 and are dropped.
                        if (formIndex != -1) {
                            result.wordItems.add(dictionary.getWordItem(null, formIndex, false));
                        }
                    }
                }
            }
            results.add(result);
        }
        return results;
    }

    public static class MorphologyResult {
        public final String word;
        public final LinkedList<WordItem> wordItems = new LinkedList<WordItem>();

        public MorphologyResult(String word) {
            this.word = word;
        }
    }
}
