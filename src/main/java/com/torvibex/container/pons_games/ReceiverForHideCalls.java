/*
 * Handles broadcasts that reset or fill two JSON files named by GameDataLoader.loadKeys. onReceive
 * acts only when the sendaction extra starts with the application's package name. It then sets
 * dbDir, langPair and productId from the current product and dispatches on the exact suffix
 * setseveralwords, setoneword or clearjsons. Each handler writes its word array to the first file
 * and an empty array to the second.
 */
package com.torvibex.container.pons_games;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.torvibex.container.engine.EngineLoader;
import com.torvibex.container.engine.EntryRecord;
import com.torvibex.container.pons_games.game_settings.GameDataLoader;
import com.torvibex.container.util.FileUtils;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ReceiverForHideCalls extends BroadcastReceiver {

	private String dbDir;
	private String langPair;
	private String productId;

    /**
     * Writes an empty JSON array, "[]", to both files.
     */
    private void clearJsons() {
        JSONArray arrayWords = new JSONArray();
        JSONArray arrayIndex = new JSONArray();
        Pair<String, String> baseNames = GameDataLoader.loadKeys(productId);
        FileUtils.writeTextFile(arrayWords.toString(), baseNames.first);
        FileUtils.writeTextFile(arrayIndex.toString(), baseNames.second);

    }

    private void sendOneWord(){

		EngineLoader loader = EngineLoader.open(dbDir, langPair);
		List<EntryRecord> entryRecords = new ArrayList<>();
		if (loader.filterEntries(new ArrayList<Integer>()) != null) {
			// Follows first children down the entry tree: each pass appends 0 until filterEntries
			// returns null, then the last 0 is removed to leave the deepest valid path. Example:
			// if [] and [0] are valid but [0,0] gives null, the loop stops at [0,0] and the path
			// becomes [0].
			ArrayList<Integer> paths = new ArrayList<Integer>();
			while (loader.filterEntries(paths) != null) {
				paths.add(0);
			}
			paths.remove(paths.size() - 1);
			entryRecords.addAll(loader.filterEntries(paths));
			loader.close();

			JSONArray arrayWords = new JSONArray();
			JSONArray arrayIndex = new JSONArray();
			Pair<String, String> baseNames = GameDataLoader.loadKeys(productId);

			// Only the first entry found at that path is written.
			arrayWords.put(entryRecords.get(0).toJson(dbDir, langPair));
			FileUtils.writeTextFile(arrayWords.toString(), baseNames.first);
			FileUtils.writeTextFile(arrayIndex.toString(), baseNames.second);

		}

	}
    
    private void sendSeveralWords() {
    	EngineLoader loader = EngineLoader.open(dbDir, langPair);
		List<EntryRecord> entryRecords = new ArrayList<EntryRecord>();
		if (loader.filterEntries(new ArrayList<Integer>()) != null) {
			ArrayList<Integer> paths = new ArrayList<Integer>();
			// Same descent as in sendOneWord, ending at the deepest path whose filterEntries
			// result is non-null.
			while (loader.filterEntries(paths) != null) {
				paths.add(0);
			}
			paths.remove(paths.size() - 1);
			entryRecords.addAll(loader.filterEntries(paths));
			loader.close();

			JSONArray arrayWords = new JSONArray();
			JSONArray arrayIndex = new JSONArray();
			Pair<String, String> baseNames = GameDataLoader.loadKeys(productId);

			// At most six entries are written.
			for (int i = 0; i < Math.min(6, entryRecords.size()); i++) {
				arrayWords.put(entryRecords.get(i).toJson(dbDir, langPair));
			}
			FileUtils.writeTextFile(arrayWords.toString(), baseNames.first);
			FileUtils.writeTextFile(arrayIndex.toString(), baseNames.second);

		}
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getExtras().getString("sendaction");

		String packg = LaunchApplication.getInstance().getPackageName();

        if (action == null) {
            return;
        }
		// Actions without the package prefix are ignored, and so are prefixed actions that match
		// none of the three suffixes.
		if (action.startsWith(packg)) {
			productId = LaunchApplication.getCurrentProduct().code;
			dbDir = LaunchApplication.getCurrentProduct().langFrom;
			langPair =  LaunchApplication.getCurrentProduct().langTo;

			// There is no separator: for package "p.q", the several-words action is
			// "p.qsetseveralwords".
			String setseveral = packg + "setseveralwords";
			String setoneword = packg + "setoneword";
            String clearjsons = packg + "clearjsons";

			if (action.equals(setseveral))
				sendSeveralWords();
			else if (action.equals(setoneword))
				sendOneWord();
            else if (action.equals(clearjsons))
                clearJsons();
		}
	}

}
