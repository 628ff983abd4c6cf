/*
 * Wraps one opened DictionaryReader for a single language and turns query strings into word ids,
 * with -1 meaning not found. find uses a context-aware match when the reader supports it and a
 * plain lookup otherwise. Both paths retry once with accents folded by AccentNormalizer; Chinese
 * queries are instead split on tabs and tried in order. find, findByIndex and getWordSource are
 * synchronized on the engine, while close locks the reader itself.
 */
package com.evrivo.search;

import com.torvibex.container.util.DictionaryUtils;
import com.torvibex.container.util.TextFormatter;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Language;
import com.evrivo.core.WordItem;
import com.evrivo.wordlist.IndexedWordItem;
import com.evrivo.wordlist.WordSource;
import com.evrivo.wrappers.reader.DictionaryReader;

import java.io.IOException;
import java.util.regex.Pattern;

public class LookupEngine {
    
    private final Pattern tabPattern = Pattern.compile("\t");
    /**
     * Holds the packed four-character code of the dictionary id string, byte-swapped;
     * SearchManager.findById compares against this value.
     */
    private final int dictionaryId;
    private final DictionaryReader reader;
    private final AccentNormalizer accentFolder;
    private final Language language;
    
    public LookupEngine(Language language, String dictionaryId, DictionaryReader reader) {
        this.language = language;
        this.dictionaryId = DictionaryUtils.swapBytes(
                DictionaryUtils.packFourCc(dictionaryId));
        this.reader = reader;
        accentFolder = new AccentNormalizer();
    }
    
    public int getDictionaryId() {
        return dictionaryId;
    }

    public synchronized int findByIndex(int wordListIndex) {
    	return reader.translateIndex(wordListIndex,0);
	}
    public synchronized int find(WordItem indexWordItem, String query) {
        int wordId = -1;
        if (indexWordItem != null) {
            // Context matching is used only when the reader answers true for both checks;
            // otherwise the query is looked up alone and the contexts are ignored.
            if (reader.hasWord(11) && reader.hasWord(3)) {
                wordId = findWithContext(
                        query,
                        BrandSpecs.getInstance().formatContext(indexWordItem.getLeftContext()),
                        indexWordItem.getRightContext());
            } else {
                wordId = findWord(query);
            }            
            if (wordId != -1) {
                // Any hit marks the item as a full match; a miss leaves its flag untouched.
                indexWordItem.setFullMatch(true);
            }
        } else {
            wordId = findWord(query);
        }
        return wordId;
    }
    
    protected int findWithContext(String s, String leftContext, String rightContext) {
        if ((reader == null) || (s == null)) {
            return -1;
        }
        // Stress marks are rewritten the same way in every lookup path before the reader sees the
        // text.
        String word = TextFormatter.wrapStressMarks(s, false);
        int wordId = -1;
        try {
            wordId = reader.findMatch(word, leftContext, rightContext);
            // if the word was not found and it contains accents, retry with the unaccented form
            if ((wordId == -1) && (accentFolder.indexOfAccent(word) != -1)) {
                String folded = accentFolder.normalize(word);
                wordId = reader.findMatch(folded, leftContext, rightContext);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return wordId;
    }
    
    protected String[] splitWords(String words) {
        return tabPattern.split(words);
    }
    protected int findWord(String word) {
        if ((reader == null) || (word == null)) {
            return -1;
        }
        String s = TextFormatter.wrapStressMarks(word, false);
        int wordId = -1;
        try {
            // Chinese input may hold several tab-separated forms: "A\tB" tries A, then B, stops at
            // the first hit, and gets no accent retry.
            if (language == Language.Chinese) {
                String[] words = splitWords(s);
                for (String w : words) {
                    wordId = reader.find(w);
                    if (wordId != -1) {
                        break;
                    }
                }
            } else {
                wordId = reader.find(s);
                // if the word was not found and it contains accents, retry with the unaccented form
                if ((wordId == -1) && (accentFolder.indexOfAccent(s) != -1)) {
                    String folded = accentFolder.normalize(s);
                    wordId = reader.find(folded);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return wordId;        
    }
    
    public synchronized WordSource getWordSource() {
        return reader.getHeaderAccess();
    }
    
    public int findFirst(String query) {//binary search
    	// Unlike find, this is not synchronized and passes the query as given, without stress-mark
    	// handling or accent folding.
    	return reader.findWithMode(query, 0);
    }
   
    
    public void close() {
        if (reader != null) {
            // Locks the reader object itself rather than the engine; a failure while closing is
            // printed and otherwise ignored.
            synchronized (reader) {
                try {
                    reader.close();
                } catch (IndexedWordItem e) {
                    e.printStackTrace();
                }            
            }
        }
    }
    
    public DictionaryReader getReader() {
        return reader;
    }
}
