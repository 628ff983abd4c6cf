/*
 * Adds a second engine, engine2, to the dictionary reader. engine2 is opened on the product's
 * default component or on the current base file, and a hieroglyph word list whose header value
 * matches the primary list is selected in it. find() resolves a word through engine2 and accepts
 * it only if the primary engine has sound for the text of its secondary variant. translateIndex()
 * hands that text to the primary engine. Lookups return -1 when engine2 or the primary engine is
 * missing, and close() shuts both engines.
 */
package com.evrivo.wrappers.reader;

import android.content.Context;

import com.torvibex.container.catalog.Component;
import com.torvibex.container.util.AppUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.CoreController;
import com.evrivo.wordlist.IndexedWordItem;
import com.evrivo.wrappers.engine.JNIEngine;
import com.evrivo.wrappers.engine.WordListHeader;

import java.io.File;
import java.io.IOException;

public class ChineseDictionaryReader extends DictionaryReader {

    /**
     * Stays null unless open() found a fitting list; each method checks it before use.
     */
    private JNIEngine engine2 = null;

    /**
     * Real variant indexes in engine2 for type variants 0 and 1, set by open() on the list it
     * selects.
     */
    private int dictionaryIndex;
    private int secondaryIndex;

    public ChineseDictionaryReader(CoreController host, Context context) {
        super(host, context);
    }

    @Override
    public int translateIndex(int index, int entryIndex) {
        // Only entry 0 is handled: engine2's secondary-variant text at index goes to
        // playSoundByText, and index is returned on success, -1 otherwise.
        if (entryIndex == 0 && engine2 != null) {
            final JNIEngine engine = getEngine();
            if (engine != null) {
                return engine.playSoundByText(engine2.getWordByIndex(index, this.secondaryIndex)) ? index : -1;
            }
        }

        return -1;
    }

    @Override
    public int find(String word) throws IOException {
        if (engine2 != null) {
            final JNIEngine engine = getEngine();
            if (engine != null) {
                // The nearest word must equal the query under compareStringsCase, so a merely
                // similar word gives -1.
                int similarIndex = engine2.getMostSimilarWordByText(word);
                if (similarIndex >= 0) {
                    String baseWord = engine2.getWordByIndex(similarIndex, dictionaryIndex);
                    if (engine2.compareStringsCase(baseWord, word) == 0) {
                        // The result is an index in engine2, returned only when the primary engine
                        // reports sound for the secondary-variant text.
                        return engine.isWordHasSound(engine2.getWordByIndex(similarIndex, this.secondaryIndex)) ? similarIndex
                                : -1;
                    }
                }
            }
        }

        return -1;
    }

    @Override
    public int findWithMode(String w, int mode) {
        // Only mode 0 is handled, and success returns 1 rather than an index.
        if (mode == 0) {
            final JNIEngine ee = getEngine();
            if (ee != null) {
                if (ee.playSoundByText(w)) {
                    return 1;
                }
            }
        }
        return -1;
    }

    @Override
    public void close() throws IndexedWordItem {
        super.close();
        if (this.engine2 != null) {
            engine2.closeDictionary();
            // Clearing the field makes later lookups return -1 instead of reaching a closed
            // engine.
            engine2 = null;
        }
    }

    @Override
    public void open(String path, long startOffset, long length) throws Exception {
        super.open(path, startOffset, length);
        final JNIEngine jni = getEngine();
        if (jni != null) {
            // The current primary list's default header value is the key that a list in engine2
            // must match.
            final int curCtype = jni.getWordListHeader(jni.getCurrentWordListIndex()).getDefaultHeaderInt();
            final JNIEngine.AlphabetType curAtype = JNIEngine.AlphabetType.EAlphabet_Chin_Hierogliph;

            // An engine2 from an earlier open() is closed before it is replaced.
            if (this.engine2 != null) {
                this.engine2.closeDictionary();
                this.engine2 = null;
            }

            try {
                final Component base = LaunchApplication.getCurrentProduct().getDefaultItem();
                // When the component is available, it is read from the application package path at
                // its offset and length; otherwise the current base file is opened whole, with
                // offset and length 0.
                if (Component.isAvailable(this.context, base)) {
                    this.engine2 = new JNIEngine().openDictionary(AppUtils.getApkPath(this.context),
                            Component.getStartOffset(this.context, base), Component.getLength(this.context, base));
                } else {
                    final File dic = new File(LaunchApplication.getCurrentBase());
                    this.engine2 = new JNIEngine().openDictionary(dic.getAbsolutePath(), 0, 0);
                }

                int n = engine2.getNumberOfLists();
                int i = 0;

                // Look for a hieroglyph dictionary list matching the current one
                for (i = 0; i < n; ++i) {
                    WordListHeader w = engine2.getWordListHeader(i);
                    if (w.getListType() == JNIEngine.eWordListType.DICTIONARY
                            && (engine2.getAlphabetType(i) == curAtype)
                            && w.getDefaultHeaderInt() == curCtype) {
                        engine2.setCurrentWordlist(i);
                        this.dictionaryIndex = engine2.getRealVariantIndexByTypeVariant(0);
                        this.secondaryIndex = engine2.getRealVariantIndexByTypeVariant(1);
                        // A list is taken only when both variants exist; otherwise the scan goes
                        // on to the next list.
                        if (this.dictionaryIndex >= 0 && this.secondaryIndex >= 0) {
                            break;
                        }
                    }
                }

                // Reaching the end means no list passed, so engine2 is dropped.
                if (i >= n) {
                    this.engine2.closeDictionary();
                    this.engine2 = null;
                }
            } catch (Exception e) {
                // Any failure while opening or scanning leaves engine2 null, and the reader then
                // works through the primary engine alone.
                this.engine2 = null;
            }
            if (this.engine2 != null) {
                // The host listener is attached only when engine2 is kept.
                this.engine2.setCoreListener(this.host);
            }
        }
    }
}
