/*
 * Picks quiz words from a language's engine. The engine is opened through DictionaryLoader and
 * owned here, or, for the spell game, borrowed from the GameValidator dictionary and never closed
 * by close. In the spell game path, generateWords draws random statistics rows and looks up each
 * word's sound index. Otherwise, for each catalog it samples words at random, weighted by answer
 * statistics, favorites and history, until that catalog's quota of distinct words is met.
 */
package com.torvibex.container.engine;

import android.content.Context;
import android.util.Pair;

import com.torvibex.container.evrivo_games.GameValidator;
import com.torvibex.container.spell_game.WordStat;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryLoader;
import com.evrivo.core.Language;
import com.evrivo.core.WordItem;
import com.evrivo.core.storage.FavoritesStore;
import com.evrivo.core.storage.HistoryStore;
import com.evrivo.core.storage.SpellStatistics;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.ArrayList;
import java.util.Collections;

public class WordQuiz {
	private JNIEngine engine;
	private String language;
	private boolean fromSpellGame;

	public WordQuiz(String language, Context context, boolean fromSpellGame) {
		this.language = language;
		engine = openEngine(context, language, fromSpellGame);
		this.fromSpellGame = fromSpellGame;
	}

	/**
	 * Maps a random position to a word id: each word without a row spans 1 unit, and a listed word
	 * spans its weight. The row used is the first in list order whose id is at least startIndex.
	 * Example: with rows [(2, 3.0)], 1.5 gives 1, 2.5 gives 2, and 6 recurses with start 3 and
	 * 6-3+1=4, which gives 4.
	 */
	private int pickIndex(int startIndex, float weight, ArrayList<Pair<Integer, Float>> index) {
		ArrayList<Pair<Integer, Float>> segment = new ArrayList<Pair<Integer, Float>>();
		for (Pair<Integer, Float> row : index) {
			if (startIndex <= row.first)
				segment.add(row);
		}
		if (segment.size() == 0) {
			return (int) weight;
		}
		if (weight < segment.get(0).first) {
			return (int) weight;
		}
		int wordIndex = segment.get(0).first;
		float wordWeight = segment.get(0).second;
		if (weight > wordIndex && weight < wordIndex + wordWeight) {
			return wordIndex;
		} else {
			return pickIndex(wordIndex + 1, weight - wordWeight + 1, index);
		}
	}

	private static JNIEngine openEngine(Context context, String language, boolean fromSpellGame) {
		JNIEngine engine = null;
		// The owned engine is set to word list 0 and given the session as listener; any failure
		// yields null.
		if (!fromSpellGame) {
			try {
				engine = DictionaryLoader.openEngine(context, language);
				engine.setCurrentWordlist(0);
				engine.setCoreListener(LaunchApplication.getInstance().getOrCreateSession());
			} catch (Exception e) {
				engine = null;
			}
		} else {
			if (GameValidator.getDictionary(language) == null) {
				engine = null;
			} else {
				engine = GameValidator.getDictionary(language).getEngine();
				engine.setCurrentWordlist(0);
			}
		}
		return engine;
	}

	private ArrayList<Pair<Integer, Float>> loadWeights(Context context, int index) {
		final ArrayList<Pair<Integer, Float>> result = new ArrayList<Pair<Integer, Float>>();
		SpellStatistics spellStastics = new SpellStatistics(context).open();
		final FavoritesStore favoritesStore = (FavoritesStore) new FavoritesStore(context.getApplicationContext()).open();
		final HistoryStore historyStore = (HistoryStore) new HistoryStore(context.getApplicationContext()).open();
		engine.setCatalog(index);
		// Reading word 0 positions the engine so that getCurrentGlobalIndex gives the catalog's
		// first global index; end is the last one.
		engine.getWordByIndex(0, 0);
		int start = engine.getCurrentGlobalIndex();
		int end = engine.getNumberOfWords() + start - 1;
		try {
			spellStastics.forEachInRange(new SpellStatistics.RowCallback() {
				@Override
				public void onRow(WordStat stat) {
					float weight = 1;
					if (stat.correct + stat.wrong == 0) {
						weight = 1;
					} else {
						// Example: 4 correct and 0 wrong gives 0.1, 3 correct and 1 wrong gives
						// 1.0, and 0 correct and 2 wrong gives 3.7.
						weight = (float) (1.0 - 0.9 * (stat.correct - stat.wrong * 3) / (stat.correct + stat.wrong));
					}
					// The multiplier is 1, or 25 for a favorite, 15 for a history word, or 39 for
					// both.
					int weightFav = 1;
					if (!LaunchApplication.getCurrentProduct().hasOnlyGames()) {
						Dictionary dictionary = GameValidator.getDictionary(language);
						if (favoritesStore.containsWord(dictionary.getWordItem(stat.word, -1, false, false))) {
							weightFav += 24;
						}
						if (historyStore.containsWord(dictionary.getWordItem(stat.word, -1, false, false))) {
							weightFav += 14;
						}
					}
					result.add(new Pair(stat.id, weight * weightFav));
				}
			}, start, end);
		}
		finally {
			spellStastics.close();
			favoritesStore.release();
			historyStore.release();
		}
		return result;
	}

	public static String stripBullets(String s) {
		return s.replaceAll("•", "").replaceAll("·", "");
	}

	/**
	 * Searches catalogs 0 to 2 in turn, comparing ignoring case only for German, and returns the
	 * sound index of the first match, or -1.
	 */
	public int findWordIndex(String word) {
		int index = -1;
		boolean findFirst = false;
		for (int j = 0; j < 3; j++) {
			index = -1;
			engine.setCatalog(-1);
			engine.setCatalog(j);
			for (int i = 0; i < engine.getNumberOfWords(); i++) {
				String w = engine.getWordByIndex(i, 0);
				if (language.equals(Language.German.code)) {
					findFirst = engine.compareStringsIgnoreCase(w, word) == 0;
				} else {
					findFirst = engine.compareStringsCase(w, word) == 0;
				}
				if (findFirst) {
					index = engine.getCurrentWordSoundIndex();
					break;
				}
			}
			if (index != -1) {
				return index;
			}
		}
		return index;
	}

	public ArrayList<Pair<String, Integer>> generateWords(Context context, ArrayList<Integer> difficulty, boolean spellGame) {
		final ArrayList<Pair<String, Integer>> words = new ArrayList<Pair<String, Integer>>();
		if (spellGame) {
			SpellStatistics spellStastics = new SpellStatistics(context).open();
			ArrayList<WordStat> statistics = new ArrayList<WordStat>();
			statistics = spellStastics.listRows(language, spellGame);
			// Visits the statistics in random order until enough distinct words are found; fewer
			// words are returned if the statistics hold too few findable words.
			Collections.shuffle(statistics);
			for (WordStat stat : statistics) {
				// difficulty.get(0) is the only count used in this path.
				if (words.size() >= difficulty.get(0)) {
					break;
				}
				String word = stat.word;
				int index = -1;
				// Chinese words skip the lookup and are kept with index -1.
				if (!language.equals(Language.Chinese.code)) {
					index = findWordIndex(word.toLowerCase());
				}
				if (index != -1 || language.equals(Language.Chinese.code)) {
					if (!words.contains(new Pair<String, Integer>(word, index))) {
						words.add(new Pair<String, Integer>(word, index));
					}
				}
			}
			spellStastics.close();
		} else {
			// total_weight is reset per catalog, so each catalog's range holds only its own weights.
			for (int i = 0; i < difficulty.size(); i++) {
				float total_weight = 0;
				if (difficulty.size() > 1) {
					engine.setCatalog(i);
				}
				ArrayList<Pair<Integer, Float>> weights = loadWeights(context, i);
				int quiz_size = 0;
				if (Language.fromCode(language) == Language.Chinese) {
					quiz_size = GameValidator.getDictionary(language).getWordCount();
				} else {
					quiz_size = engine.getNumberOfWords();
				}
				ArrayList<Pair<String, Integer>> catalogWords = new ArrayList<Pair<String, Integer>>();
				for (Pair<Integer, Float> weight : weights) {
					total_weight += weight.second;
				}
				// Each word without a weight row counts 1. Example: 100 words and two rows
				// weighing 25 and 0.1 give 98 + 25.1 = 123.1.
				float weight_range = quiz_size - weights.size() + total_weight;
				while (catalogWords.size() < difficulty.get(i)) {
					float r = (float) (weight_range * Math.random());
					int wordIndex = -1;
					String word = null;
					int index = -1;
					wordIndex = pickIndex(0, r, weights);
					if (Language.fromCode(language) != Language.Chinese) {
						word = engine.getWordByIndex(wordIndex, 0);
						index = engine.getCurrentWordSoundIndex();
						if (!LaunchApplication.getCurrentProduct().hasOnlyGames()) {
							Dictionary dictionary = GameValidator.getDictionary(language);
							WordItem item = LaunchApplication.getInstance().getOrCreateSession()
									.resolveTranslation(dictionary.getWordItem(word, -1, false, true));
							if (item != null) {
								item.setHeadword(GameValidator.buildHeadword(item));
								word = item.getHeadword();
							}
						}
					} else {
						WordItem item = GameValidator.getDictionary(language).getWordItem(null, wordIndex, false, true);
						if (item != null) {
							word = BrandSpecs.getInstance().getDisplayText(item);
							index = item.getRank();
						}
					}
					if (word != null) {
						word = stripBullets(word);
						// Draws with no sound index, or that repeat a pair already chosen, do not
						// count toward the quota.
						if (index != -1) {
							if (!catalogWords.contains(new Pair<String, Integer>(word, index))) {
								catalogWords.add(new Pair<String, Integer>(word, index));
							}
						}
					}
				}
				// Resets the catalog before the next one is loaded.
				engine.setCatalog(-1);
				words.addAll(catalogWords);
			}
		}
		return words;
	}

	public void close() {
		// A borrowed spell-game engine is left open for its owner.
		if (engine != null && !fromSpellGame) {
			engine.closeDictionary();
		}
	}

	public boolean containsWord(WordItem item) {
		// Every item counts as present in the spell game.
		return fromSpellGame || findWordIndex(item.getHeadword()) > -1;
	}

	public JNIEngine getEngine() {
		return engine;
	}

	public String getLanguage() {
		return language;
	}
}
