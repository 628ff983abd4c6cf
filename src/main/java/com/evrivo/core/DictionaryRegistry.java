/*
 * Builds one word-form Dictionary per language from the current product's WORDFORM components and
 * hands them out by language. The constructor asks the download manager for each component's state
 * and loads only those that are DOWNLOADED or bundled as ASSETS. createEngine picks the file path
 * from that state and opens the word base into a fresh JNIEngine. loadDictionary then wraps each
 * successfully opened engine in a Dictionary keyed by the component's language. closeAll closes
 * every registered dictionary.
 */
package com.evrivo.core;

import android.content.Context;

import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.HashMap;
import java.util.Map;

public class DictionaryRegistry {
    private final Map<String, Dictionary> dictionaries = new HashMap<String, Dictionary>();

    public DictionaryRegistry(Context context, DictionarySet dictionarySet) {
        Product2 product = LaunchApplication.getCurrentProduct();
        for (Component component : product.getItemsOfType(Component.ComponentType.WORDFORM)) {
            BaseDownloadManager.DownloadState state = BaseDownloadManager.getInstance()
                    .getStatus(product, component);
            // Any other state is skipped without notice, so that language gets no entry and
            // getDictionary returns null for it.
            switch (state) {
                case DOWNLOADED:
                case ASSETS:
                    loadDictionary(context, dictionarySet, component);
                    break;
            }
        }
    }

    private JNIEngine createEngine(Context context, Component comp) throws Exception {
        Product2 currentProduct = LaunchApplication.getCurrentProduct();
        BaseDownloadManager dm = BaseDownloadManager.getInstance();
        BaseDownloadManager.DownloadState status = dm.getStatus(currentProduct, comp);

        String wordBasePath;
        // Bundled components are opened by their sdc file name, downloaded ones by the path of
        // their download location.
        if (status == BaseDownloadManager.DownloadState.ASSETS) {
            wordBasePath = comp.getSdcFileName();
        } else {
            wordBasePath = dm.getLocation(comp).path;
        }

        JNIEngine engine = new JNIEngine();
        // Null means openWordBase did not accept the file; loadDictionary treats it like a thrown
        // exception and registers nothing.
        if (DictionaryLoader.openWordBase(context, wordBasePath, engine, comp)) {
            return engine;
        } else {
            return null;
        }
    }

    private void loadDictionary(Context context, DictionarySet dictionarySet, Component component) {
        JNIEngine engine = null;
        try {
            engine = createEngine(context, component);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (engine != null) {
            // Selects word list 0 before the engine is wrapped in a Dictionary.
            engine.setCurrentWordlist(0);
            Dictionary dictionary = new Dictionary(context, engine, null, dictionarySet, "wordform");
            // Keyed by language, so a later component with the same language replaces the earlier
            // entry in the map.
            dictionaries.put(component.getLanguage(), dictionary);
        }
    }

    public Dictionary getDictionary(String language) {
        // Null for any language with no loaded dictionary.
        return dictionaries.get(language);
    }

    public void closeAll() {
        for (Dictionary dictionary : dictionaries.values()) {
            dictionary.close();
        }
    }
}
