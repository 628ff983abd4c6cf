/*
 * Keeps one LookupEngine per key, each built on a DictionaryReader opened over a byte range of a
 * file, with the Chinese reader variant used for Chinese. Keys come from BrandSpecs.getEngineKey,
 * but getEngine looks up by the language code of a direction id, so it finds an engine only when
 * those two strings are equal. findById scans for the packed id instead, and closeAll closes every
 * reader and empties the map.
 */
package com.evrivo.search;

import android.content.Context;

import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.Language;
import com.evrivo.wrappers.reader.ChineseDictionaryReader;
import com.evrivo.wrappers.reader.DictionaryReader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SearchManager {
    private Context context;
    private CoreController host;
    private Map<String, LookupEngine> engines;
    
    public SearchManager(Context context, CoreController host) {
        this.context = context;
        this.host = host;
        // Starts with a small capacity; the map still grows if more keys are loaded.
        engines = new HashMap<String, LookupEngine>(2);
    }
    
    public LookupEngine getEngine(int direction) {
        String key = Language.fromId(direction).getCode();
        return engines.get(key);
    }
    
    public void closeAll() {
        for (LookupEngine engine : engines.values()) {
            engine.close();
        }
        engines.clear();
    }
    
    public void load(String languageCode, String dictionaryId, File file, long offset, long size) {
        Language language = Language.fromCode(languageCode);
        DictionaryReader reader;
        if (Language.Chinese == language) {
            reader = new ChineseDictionaryReader(host, context);
        } else {
            reader = new DictionaryReader(host, context);
        }
        try {
            reader.open(file.getAbsolutePath(), offset, size);
        } catch (Exception e) {
            e.printStackTrace();
            // If opening fails, nothing is stored and any engine already under the same key stays
            // in place.
            return;
        }
        String key = BrandSpecs.getInstance().getEngineKey(language, dictionaryId);
        // Loading the same key again replaces the stored engine.
        engines.put(key, new LookupEngine(language, dictionaryId, reader));
    }
    
    public LookupEngine findById(final int findDictId) {
        LookupEngine result = null;
        // Returns the first engine whose id matches, or null when none does.
        for (LookupEngine engine : engines.values()) {
            if (findDictId == engine.getDictionaryId()) {
                result = engine;
                break;
            } 
        }
        return result;
    }
}
