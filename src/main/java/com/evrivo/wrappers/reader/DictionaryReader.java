/*
 * Reads words and finds sound indexes through a JNIEngine that open() creates on first use, sets
 * to word list 0 and connects to the host controller. Lookups go through findMatch(). A
 * MatchFilter from the brand configuration takes over whenever present. Otherwise a plain word
 * goes to getSoundIndexByText, while a word with a variant or part of speech is located by
 * similarity and matched against the following equal entries. Methods that reach the engine need
 * open() first, as it is null until then.
 */
package com.evrivo.wrappers.reader;

import android.content.Context;
import android.text.TextUtils;

import com.torvibex.container.util.DictionaryUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.wordlist.IndexedWordItem;
import com.evrivo.wordlist.WordSource;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.IOException;

/**
 * Reads words and sound indexes from a dictionary
 */
public class DictionaryReader {

    /**
     * Custom lookup used instead of the built-in matching when provided
     */
    public static interface MatchFilter {
        public int accept(DictionaryReader reader, String word, String wordVariant, String partOfSpeach);
    }

    /**
     * Read once in the constructor; when not null, it answers every findMatch call and the engine
     * matching below is skipped.
     */
    private final MatchFilter matcher;
    private JNIEngine engine;
    protected Context context;
    protected CoreController host;

    public DictionaryReader(CoreController host, Context context) {
        this.matcher = BrandSpecs.getInstance().getServiceConfig();
        this.host = host;
        this.context = context;
    }

    private String readWord(int index, int wordVariantType) {
        // wordVariantType is a type number that the engine first maps to its real variant index;
        // getWord uses type 0.
        return this.engine.getWordByIndex(index, this.engine.getRealVariantIndexByTypeVariant(wordVariantType));
    }

    public int translateIndex(int index, int entryIndex) {
        return this.engine.playSoundByIndex(index, entryIndex);
    }

    public int find(String word) throws IOException {
        return findMatch(word, null, null);
    }

    public int findWithMode(String word, int mode) {
        try {
            final int index = find(word);
            // Only a non-negative index from find() reaches playSoundByIndex, with mode as its
            // second argument; an IOException is printed and gives -1.
            return (index > -1) ? this.engine.playSoundByIndex(index, mode) : -1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int findMatch(String word, String wordVariant, String partOfSpeach) throws IOException {
        if (matcher != null) {
            return matcher.accept(this, word, wordVariant, partOfSpeach);
        }
        if (wordVariant != null || partOfSpeach != null) {
            // The nearest entry must equal the word ignoring case, otherwise there is no match.
            int pos = this.engine.getMostSimilarWordByText(word);
            String w = getWord(pos);
            if (w == null || this.engine.compareStringsIgnoreCase(word, w) != 0) {
                return -1;
            }
            // Walks forward over consecutive entries equal to word, comparing their type 3 and
            // type 11 variants with wordVariant and partOfSpeach; it also stops after the last
            // word of the list.
            do {
                String wv = readWord(pos, 3);
                String pp = readWord(pos, 11);

                // Variants, partOfSpeach should be equal to engine result
                final boolean isEmptyPartOfSpeachAndWorldVar = TextUtils.isEmpty(pp) && TextUtils.isEmpty(wv);
                // Rules: both values empty matches anything; both equal (variant ignoring case,
                // part of speech exactly) matches; one empty and the other equal also matches.
                // Example: a request for variant "A" and part "n" matches an entry with variant
                // "a" and no part.
                if (isEmptyPartOfSpeachAndWorldVar) {
                    return this.engine.getCurrentWordSoundIndex();
                } else if (pp.equals(partOfSpeach) && wv.equalsIgnoreCase(wordVariant)) {
                    return this.engine.getCurrentWordSoundIndex();
                } else if ((TextUtils.isEmpty(pp) && wv.equalsIgnoreCase(wordVariant))
                        || (TextUtils.isEmpty(wv) && pp.equals(partOfSpeach))) {
                    return this.engine.getCurrentWordSoundIndex();
                }
                pos++;
                if (pos >= this.engine.getNumberOfWords()) {
                    break;
                }
                w = getWord(pos);
            } while (this.engine.compareStringsIgnoreCase(word, w) == 0);

            // Fall back to the last matching word
            getWord(--pos);
            // getWord's result is unused here; stepping pos back reads the last equal entry, and
            // the engine's current sound index is then returned.
            return this.engine.getCurrentWordSoundIndex();
        }

        // Without a variant or part of speech, the engine finds the sound index from the text
        // directly.
        return this.engine.getSoundIndexByText(word);
    }

    public String getWord(int index) {
        return readWord(index, 0);
    }

    public void close() throws IndexedWordItem {
        if (this.engine != null) {
            this.engine.closeDictionary();
        }
    }

    public void open(String path, long startOffset, long length) throws Exception {
        if (this.engine == null) {
            // The engine object is reused across opens; close() only closes the dictionary, so the
            // same reader can be opened again.
            this.engine = new JNIEngine();
        }
        this.engine.openDictionary(path, startOffset, length);
        // List 0 is selected on every open, so a subclass that reads the current list right after
        // open() sees list 0.
        this.engine.setCurrentWordlist(0);
        this.engine.setCoreListener(this.host);
    }

    public WordSource getHeaderAccess() {
        return new WordSource() {

            @Override
            public int getCount() {
                return engine.getNumberOfWords();
            }

            @Override
            public String getEntryText(int entryIndex, int entryVariant) {
                // Only entry variants 0 and 9 map to header blocks 2 and 12; any other variant
                // gives null. entryIndex passes through DictionaryUtils.swapBytes before reaching
                // the engine.
                int v = -1;

                // Map the entry variant to a header block index
                switch (entryVariant) {
                case 0:
                    v = 2;
                    break;
                case 9:
                    v = 12;
                    break;
                }

                return (v != -1) ? engine.getHeaderString(DictionaryUtils.swapBytes(entryIndex), v) : null;
            }

            @Override
            public int getOffset() {
                // The source language value also passes through swapBytes.
                return DictionaryUtils.swapBytes(engine.getLanguageFrom());
            }
        };
    }

    public boolean hasWord(int index) {
        // The argument is used as a variant type, not a word index; the result is true when the
        // open list has that variant.
        return this.engine.getRealVariantIndexByTypeVariant(index) >= 0;
    }

    public JNIEngine getEngine() {
        return this.engine;
    }
}
