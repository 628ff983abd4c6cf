/*
 * Wraps the native morphology engine. open() creates the engine on first use and loads data from a
 * range of a file; the lookup methods pass words to it and reshape its answers. getMorphoForms
 * returns the engine's list cast to MorphoForm. lookupBaseForms groups a flat array of pairs into
 * BaseForm objects. getHeaderAccess exposes header values and words as a WordSource. The lookups
 * need open() first, since engine stays null until then.
 */
package com.evrivo.wrappers.morpho;

import com.torvibex.container.util.TextFormatter;
import com.evrivo.core.Language;
import com.evrivo.morphology.BaseForm;
import com.evrivo.morphology.MorphoForm;
import com.evrivo.morphology.jni.Native;
import com.evrivo.wordlist.IndexedWordItem;
import com.evrivo.wordlist.WordSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class MorphoWrapper {

    /**
     * Created by the first open() and reused by later ones; close() does not clear it.
     */
    private Native engine;
    private Language source;

    public Language getSource() {
        return source;
    }

    public void setSource(Language source) {
        this.source = source;
    }

    public ArrayList<MorphoForm> getMorphoForms(String text, String wordToDisplay) {
        // The cast below is unchecked, so an element of another type would only fail when read as
        // a MorphoForm.
        ArrayList<?> mapResult = engine.morphoformsGetInfo(text, wordToDisplay, MorphoForm.class,
                MorphoForm.MorphoFormItem.class);

        @SuppressWarnings("unchecked")
        ArrayList<MorphoForm> result = (ArrayList<MorphoForm>) mapResult;

        return result;
    }

    public void close() {
        if (engine != null) {
            engine.close();
        }
    }

    public void open(String path, long startOffset, long length) throws IndexedWordItem {
        if (engine == null) {
            engine = new Native();
        }
        // Any nonzero result from the native open becomes an IndexedWordItem exception with code
        // 516.
        if (engine.open(path, startOffset, length) != 0) {
            throw new IndexedWordItem(516);
        }
    }

    // The engine returns a flat list of pairs; the second items are grouped
    // by the first one, keeping their order and dropping duplicates
    public BaseForm[] lookupBaseForms(String word) {
        final String wordWith = TextFormatter.wrapStressMarks(word, false);
        final String[] baseForms = engine.getBaseForms(wordWith);
        // A null answer from the engine is passed on as null, not as an empty array.
        if (baseForms == null) {
            return null;
        }

        @SuppressWarnings("unchecked")
        final LinkedHashMap<String, ArrayList<String>> map = new LinkedHashMap();

        // Only whole pairs are read, so with an odd length the last item is ignored. Example: [a,
        // x, a, x, a, y, b, z] gives a with details [x, y] and b with [z].
        for (int i = 0; i < baseForms.length / 2; ++i) {
            ArrayList<String> l = map.get(baseForms[2 * i]);
            if (l == null) {
                l = new ArrayList<String>();
            }
            if (!l.contains(baseForms[2 * i + 1])) {
                l.add(baseForms[2 * i + 1]);
            }
            // Putting to an existing key keeps its place in the LinkedHashMap, so forms stay in
            // order of first appearance.
            map.put(baseForms[2 * i], l);
        }

        final BaseForm[] result = new BaseForm[map.size()];

        final Iterator<String> i = map.keySet().iterator();
        int resIndex = 0;
        // Fills one BaseForm per distinct first item, with its second items as details.
        while (i.hasNext()) {
            result[resIndex] = new BaseForm();
            result[resIndex].form = i.next();
            ArrayList<String> l = map.get(result[resIndex].form);
            result[resIndex].details = l.toArray(new String[l.size()]);
            resIndex++;
        }

        return result;
    }

    public Native getEngine() {
        return engine;
    }

    /**
     * Each call returns a new view that reads the engine field when its methods run, so it sees
     * whatever data is open then.
     */
    public WordSource getHeaderAccess() {
        return new WordSource() {
            @Override
            public int getCount() {
                return engine.getHeaderInt(4);
            }

            @Override
            public int getOffset() {
                return engine.getHeaderInt(5);
            }

            @Override
            public String getEntryText(int entryIndex, int entryVariant) {
                // entryIndex is not used; the word comes from entryVariant alone.
                return engine.getWord(entryVariant);
            }
        };
    }
}
