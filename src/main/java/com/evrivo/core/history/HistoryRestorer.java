/*
 * Moves history and favorites that older versions kept as serialized lists in the "Settings"
 * preferences into the session's stats store and word store. For each list it reads the entry
 * named by the list name plus the product code. It decodes and deserializes that entry through
 * LegacyObjectInputStream. Each saved entry is matched to a word in the session's second
 * dictionary, and the words found are added with spaced timestamps. The preference entry is
 * removed once its list has been fully read.
 */
package com.evrivo.core.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torvibex.container.util.AppUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionarySet;
import com.evrivo.core.BinaryEncoder;
import com.evrivo.core.WordItem;
import com.evrivo.core.storage.WordListStore;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoryRestorer {

    @SuppressWarnings("unchecked")
    private static void restoreList(DictionarySet dictionaries, WordListStore db, SharedPreferences settings, String listName) {
        String productCode = LaunchApplication.getCurrentProduct().code;
        String name = listName + productCode;
        String optEncoded = settings.getString(name, null);
        
        if (optEncoded != null) {

            ObjectInputStream ois = null;
            try {
                byte[] buffer = BinaryEncoder.decode(optEncoded);

                ByteArrayInputStream bis = new ByteArrayInputStream(buffer);

                ois = new LegacyObjectInputStream(bis);

                List<?> historyList = (List<?>) ois.readObject();
                // Reversed, so entries are processed in the reverse of their stored order.
                Collections.reverse(historyList);
                for (SerializedWordItem serializedWordItem : (List<SerializedWordItem>) historyList) {
                    try {
                    if (serializedWordItem.hasHierarchy()) {
                        continue;
                    }

                    Dictionary list = null;
                    List<Integer> resultPosition = new ArrayList<Integer>();
                    if (serializedWordItem.getPath().size() > 1) {
                        if (dictionaries.getCatalogLists().isEmpty()) {
                            continue;
                        }

                        int indexList = dictionaries.getCatalogLists().get(0);

                        list = dictionaries.getSecondDictionary().selectList(indexList);
                    } else {
                        if (dictionaries.getDictionaryLists().isEmpty()) {
                            continue;
                        }

                        list = dictionaries.getSecondDictionary();

                        for (int i : dictionaries.getDictionaryLists()) {
                            list.selectList(i);
                            if (serializedWordItem.getDirection().equals(list.getName())) {
                                resultPosition.add(i);
                            }
                        }
                        if (resultPosition.size() == 0) {
                            continue;
                        }
                    }

                    // First tries the stored global index. If the word at that index compares
                    // equal to the saved word, the item at the current position is used. Otherwise
                    // the word is searched by text in each matching list, and the first hit wins.
                    // A catalog entry has no matching lists, so a failed index check skips it.
                    String curWord = list.getWordById(serializedWordItem.getGlobalIndex());

                    WordItem item = null;
                    if (!TextUtils.isEmpty(curWord) && list.compare(curWord, serializedWordItem.getWord()) == 0) {
                        item = list.getWordItem(null, list.getCurrentPosition(), false);
                    } else {
                        int index = -1;
                        for (int i = 0; i < resultPosition.size(); i++) {
                            list.selectList(resultPosition.get(i));
                            index = list.getEngine().getWordByVariants(new int[] {0}, new String[] {serializedWordItem.getWord()}, true);
                            if (index != -1) {
                                break;
                            }
                        }
                        if (index == -1) {
                            continue;
                        }
                        item = list.getWordItem(null, index, false);
                    }
                    // Only items that are not yet loaded are resolved and stored.
                    if (item != null && !item.isLoaded()) {
                        item = LaunchApplication.getInstance().getOrCreateSession().resolveTranslation(LaunchApplication.getInstance().getOrCreateSession().fetchWordItem(item));
                        // Timestamps are one second apart and end one second before now. With 3
                        // entries, index 0 gets now minus 3000 ms and index 2 gets now minus 1000
                        // ms, so list order becomes time order.
                        db.addWordAt(item, System.currentTimeMillis() - (historyList.size() - historyList.indexOf(serializedWordItem)) * 1000);
                    }
                    } catch (Exception entryEx) {
                        entryEx.printStackTrace();
                    }
                }
                // Runs only after the whole list was read; if decoding throws, the preference
                // stays in place.
                settings.edit().remove(name).commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                AppUtils.closeInput(ois);
            }
        }
    }

    /**
     * Restores history into the stats store and favorites into the word store.
     */
    public static void restoreAll(CoreController session) {
        DictionarySet dictionaries = session.getDictionaries();

        SharedPreferences settings = LaunchApplication.getInstance().getSharedPreferences("Settings", Context.MODE_PRIVATE);

        if (settings != null) {
            restoreList(dictionaries, session.getStatsDb(), settings, "History");
            restoreList(dictionaries, session.getWordDb(), settings, "Favorites");
        }
    }
}
