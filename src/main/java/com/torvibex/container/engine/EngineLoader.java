/*
 * Finds and opens a native engine whose first word list matches a requested language pair, by
 * scanning the asset files under "games" and opening each one in place inside the APK. Every
 * instance shares two static maps: one records which asset serves each language pair seen so far,
 * the other records where the last scan stopped so that the next uncached lookup resumes there.
 * open tries the pair in both directions, and tryOpen uses it only as a support check.
 */
package com.torvibex.container.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.torvibex.container.catalog.Product2;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.AssetUtils;
import com.torvibex.container.util.DictionaryUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Language;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.Map;
import java.util.TreeMap;

public class EngineLoader extends EngineSession {
	private static Map<CacheKey, String> gameByKey = new TreeMap<CacheKey, String>();
	private static Map<String, Integer> savedIndexes = new TreeMap<String, Integer>();
	private String currentGame;

	/**
	 * Returns a loader only if one of the two directions opens. A bad language code or any other
	 * exception is printed and counted as failure, and the half-built loader is closed before null
	 * is returned.
	 */
	public static EngineLoader open(final String langFrom, final String langTo) {
		EngineLoader engineLoader = new EngineLoader();
		boolean success = false;
		try {
			Language from = Language.fromCode(langFrom);
			Language to = Language.fromCode(langTo);
			if (engineLoader.open(from, to) || engineLoader.open(to, from)) {
				success = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (!success) {
			engineLoader.close();
			engineLoader = null;
		}

		return engineLoader;
	}

	/**
	 * Passes the APK path plus the asset's start offset, so the engine reads the asset straight
	 * from the package. Any failure, including an asset that openFd cannot map, yields null.
	 */
	private JNIEngine openEngine(Context context, String game) {
		JNIEngine engine = null;
		try {
			AssetFileDescriptor assetFileDescriptor = context.getAssets().openFd("games/" + game);
			engine = new JNIEngine();
			engine.openDictionary(AppUtils.getApkPath(context), assetFileDescriptor.getStartOffset(), 0L);
			assetFileDescriptor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			engine = null;
		}
		return engine;
	}

	/**
	 * Clamps to total, so for example 5 of 4 is stored as 4.
	 */
	private void saveIndex(int indexCurrent, int total) {
		// store games catalog index
		savedIndexes.put("games", indexCurrent >= total ? total : indexCurrent);
	}

	/**
	 * Check product, passed for game engine opening support
	 */
	public static boolean tryOpen(final Product2 product) {
		// A null product, or a pair that opens in neither direction, gives false; an engine opened
		// for the check is closed at once.
		boolean hasSupport = false;
		if (product != null) {
			EngineLoader engineLoader = EngineLoader.open(product.langFrom, product.langTo);
			hasSupport = (engineLoader != null);
			if (hasSupport) {
				engineLoader.close();
			}
		}
		return hasSupport;
	}

	/**
	 * Starts at 0 until a scan has saved a position.
	 */
	private int loadIndex() {
		// restore games catalog index
		return savedIndexes.containsKey("games") ? savedIndexes.get("games") : 0;
	}

	@Override
	protected JNIEngine createEngine(Language from, Language to) {
		Context context = LaunchApplication.getInstance();
		JNIEngine engine = null;

		// An uncached pair scans from the saved position. For example, with assets [a, b, c], a
		// saved position of 0 and b matching: a is opened, cached under its own languages and
		// closed, then b is returned and 2 is saved.
		CacheKey key = new CacheKey("games", from, to);
		if (!gameByKey.containsKey(key)) {
			String[] games = AssetUtils.listAssets(context, "games");
			int length = games.length;
			int iStart = loadIndex();
			for (int i = iStart; i < length; i++) {
				currentGame = games[i];
				JNIEngine tempEngine = null;
				tempEngine = openEngine(context, currentGame);
				if (tempEngine != null) {
					engine = tempEngine;
					int engineFrom = engine.getWordListHeader(0).getDefaultHeaderInt();
					int engineTo = engine.getWordListHeader(0).getSecondHeaderInt();
					if (engineFrom != from.getId() || engineTo != to.getId()) {
						engine.closeDictionary();
						engine = null;
					}
					// Every asset that opens is cached under the languages its header reports,
					// whether or not it matches, so a later request for that pair takes the else
					// branch.
					gameByKey.put(new CacheKey("games", engineFrom, engineTo), currentGame);
				}
				if (engine != null) {
					saveIndex(i + 1, length);
					return engine;
				}
			}
			saveIndex(length, length);
		} else {
			// A cached asset is reopened without its header being checked again.
			currentGame = gameByKey.get(key);
			engine = openEngine(context, currentGame);
		}
		return engine;
	}

	public String getCurrentGame() {
		return currentGame;
	}

	/**
	 * TreeMap finds keys by this ordering: by name, then source id, then target id.
	 */
	private static class CacheKey implements Comparable {
		String gameName;
		Language sourceLang;
		Language targetLang;

		public CacheKey(String gameName, int sourceLang, int targetLang) {
			this(gameName, Language.fromId(sourceLang), Language.fromId(targetLang));
		}

		public CacheKey(String gameName, Language sourceLang, Language targetLang) {
			this.gameName = gameName;
			this.sourceLang = sourceLang;
			this.targetLang = targetLang;
		}

		public int compareKeys(CacheKey other) {
			int comp = gameName.compareTo(other.gameName);
			if (comp == 0) {
				comp = sourceLang.getId() - other.sourceLang.getId();
				if (comp == 0) {
					comp = targetLang.getId() - other.targetLang.getId();
				}
			}
			return comp;
		}

		@Override
		public int compareTo(Object another) {
			return compareKeys((CacheKey) another);
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof CacheKey) {
				return compareKeys((CacheKey) o) == 0;
			} else {
				return false;
			}
		}
	}

}
