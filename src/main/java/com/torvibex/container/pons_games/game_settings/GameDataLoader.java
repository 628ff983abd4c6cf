/*
 * Reads the per-product files of chosen words and topics and resolves them into dictionary entries
 * through an EngineLoader. loadKeys builds the file paths and loadArrays parses the files.
 * loadSelectedEntries walks each stored path: a word path points at one entry, and a topic path is
 * expanded depth-first into all the words below it. Duplicates are dropped by global index, and
 * the toKey methods flatten a path into its dotted form.
 */
package com.torvibex.container.pons_games.game_settings;

import android.util.Pair;

import com.torvibex.container.engine.EngineLoader;
import com.torvibex.container.engine.EntryRecord;
import com.torvibex.container.util.FileUtils;
import com.torvibex.dictionary.LaunchApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The words and topics chosen for the games, kept per product as two JSON arrays in the files
 * dir, and the game entries they stand for. A path ("ierarhy") is written as a key "2.0.5.".
 */
public class GameDataLoader {

    /**
     * The files of the chosen words and of the chosen topics of a product.
     */
    public static Pair<String, String> loadKeys(String productId) {
        File dir = new File(LaunchApplication.getInstance().getFilesDir(), "games");
        // loadKeys creates the games directory as a side effect, so callers can write to the
        // returned paths at once.
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        // For a product id p1 this gives games/p1_words.json and games/p1_topics.json under the
        // files dir.
        return new Pair<String, String>(new File(dir, productId + "_words.json").getAbsolutePath(),
                new File(dir, productId + "_topics.json").getAbsolutePath());
    }

    /**
     * The chosen words and topics of a product; a missing or broken file gives an empty array.
     */
    public static Pair<JSONArray, JSONArray> loadArrays(String productId, String fromLang, String toLang) {
        Pair<String, String> keys = loadKeys(productId);
        return new Pair<JSONArray, JSONArray>(readArray(keys.first), readArray(keys.second));
    }

    private static JSONArray readArray(String path) {
        File file = new File(path);
        if (file.isFile()) {
            try {
                // Unparseable content is logged and falls through to the empty array below.
                return new JSONArray(FileUtils.readFile(file));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONArray();
    }

    /**
     * The word entries of the chosen words and of every word below the chosen topics, each once.
     */
    public static List<EntryRecord> loadSelectedEntries(JSONArray words, JSONArray topics, String fromLang, String toLang) {
        List<EntryRecord> result = new ArrayList<EntryRecord>();
        EngineLoader loader = EngineLoader.open(fromLang, toLang);
        if (loader == null) {
            // With no engine for the language pair, the result is simply empty.
            return result;
        }
        try {
            for (int i = 0; i < words.length(); i++) {
                List<Integer> path = toList(words.getJSONObject(i).getJSONArray("ierarhy"));
                // The last step is the entry's index inside the level named by the rest of the
                // path: [2,0,5] looks up level [2,0] and takes its entry 5. Here remove(int)
                // removes by position.
                int index = path.remove(path.size() - 1);
                List<EntryRecord> level = loader.filterEntries(path);
                // An index past the end of the level, or one that points at a non-word, is
                // skipped.
                if (level != null && index < level.size() && level.get(index).isWord()) {
                    addEntry(result, level.get(index));
                }
            }
            for (int i = 0; i < topics.length(); i++) {
                collectWords(loader, toList(topics.getJSONObject(i).getJSONArray("ierarhy")), result);
            }
        } catch (JSONException e) {
            // A malformed item ends both loops; entries found before it are still returned.
            e.printStackTrace();
        } finally {
            loader.close();
        }
        return result;
    }

    private static void collectWords(EngineLoader loader, List<Integer> path, List<EntryRecord> result) {
        List<EntryRecord> level = loader.filterEntries(path);
        if (level == null) {
            return;
        }
        // Each non-word entry i is a sub-level, reached by the path extended with i.
        for (int i = 0; i < level.size(); i++) {
            if (level.get(i).isWord()) {
                addEntry(result, level.get(i));
            } else {
                List<Integer> child = new ArrayList<Integer>(path);
                child.add(i);
                collectWords(loader, child, result);
            }
        }
    }

    private static void addEntry(List<EntryRecord> result, EntryRecord entry) {
        // A linear scan by global index, so a word reached both directly and through a topic is
        // kept only once.
        for (EntryRecord record : result) {
            if (record.getGlobalIndex() == entry.getGlobalIndex()) {
                return;
            }
        }
        result.add(entry);
    }

    private static List<Integer> toList(JSONArray path) throws JSONException {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < path.length(); i++) {
            list.add(path.getInt(i));
        }
        return list;
    }

    public static String toKey(List<Integer> path) {
        StringBuilder key = new StringBuilder();
        for (int step : path) {
            // [2,0,5] becomes 2.0.5. with a trailing dot; an empty path gives an empty key.
            key.append(step).append('.');
        }
        return key.toString();
    }

    public static String toKey(JSONArray path) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < path.length(); i++) {
            // optInt yields 0 for an element that is not a number, so such a step reads as 0.
            key.append(path.optInt(i)).append('.');
        }
        return key.toString();
    }
}
