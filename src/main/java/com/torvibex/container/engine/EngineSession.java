/*
 * Wraps one native engine, created by the subclass's createEngine, and turns its rows into
 * EntryRecord or WordEntry objects. open must succeed before any other call, because it selects
 * word list 0 and records how many fields each row has. close releases the engine so that open can
 * create a new one. filterEntries descends the catalog along a path and builds one record per word
 * in that catalog, reading every row through readRow.
 */
package com.torvibex.container.engine;

import android.util.Pair;

import com.torvibex.container.pons_games.game_settings.GameDataLoader;
import com.evrivo.core.BinaryEncoder;
import com.evrivo.core.Language;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Scaffolding for usage engine independently
 */
public abstract class EngineSession {
	/**
	 * Stays null until open succeeds and again after close; getHierarchy, getBlob and the builders
	 * dereference it without checking.
	 */
	protected JNIEngine engine = null;
	/**
	 * Set by open to the engine's variant count; readRow reads this many fields per row.
	 */
	private int entryCount;

	@SuppressWarnings("unchecked")
	private EntryRecord buildEntry(int localIndex) {
		Pair<List<String>, Boolean> termAndStatus = readRow(localIndex);
		String name = "";
		if (termAndStatus.first.size() > 0) {
			name = termAndStatus.first.get(0);
		}
		return new EntryRecord(
				name,
				termAndStatus.second,
				globalIndexOf(localIndex),
				BinaryEncoder.encode(engine.getHistoryElementRaw(globalIndexOf(localIndex))),
				GameDataLoader.toKey(engine.getPathsByGlobalIndex(globalIndexOf(localIndex))));
	}

	/**
	 * Joins the signed decimal value of each byte with no separator, so {1, -2} becomes "1-2".
	 */
	private String bytesToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length);
		for (byte b: bytes) sb.append(Byte.toString(b));
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private WordEntry buildWordEntry(int localIndex) {
		Pair<List<String>, Boolean> termAndStatus = readRow(localIndex);
		String name = "";
		String tr = "";
		String nt = "";
		// strip out name, transcription and note from list of translations
		if (termAndStatus.first.size() > 0) {
			name = termAndStatus.first.get(0);
			termAndStatus.first.remove(0);
		}
		if (termAndStatus.first.size() > 0) {
			tr = termAndStatus.first.get(0);
			termAndStatus.first.remove(0);
		}
		if (termAndStatus.first.size() > 0) {
			nt = termAndStatus.first.get(0);
			termAndStatus.first.remove(0);
		}
		return new WordEntry(
				name,
				termAndStatus.second,
				termAndStatus.first, // translation as a list
				tr,
				nt,
				globalIndexOf(localIndex),
				bytesToString(engine.getHistoryElementRaw(globalIndexOf(localIndex))),
				GameDataLoader.toKey(engine.getPathsByGlobalIndex(globalIndexOf(localIndex))));
	}

	private int globalIndexOf(final int localIndex) {
		return engine.localIndexToGlobalIndex(localIndex);
	}

	/**
	 * Load a single entry record at given local index
	 */
	private Pair<List<String>, Boolean> readRow(final int localIndex) {
		List<String> terms = new ArrayList<String>(entryCount);
		for (int i = 0; i < entryCount; i++) {
			String term = engine.getWordByIndex(localIndex, i);
			if (term == null) {
				term = "";
			}
			terms.add(term);
		}

		// cut off trailing empty terms
		while (terms.size() > 0 && terms.get(terms.size() - 1).length() == 0) {
			terms.remove(terms.size() - 1);
		}

		// "locked" indicator
		boolean locked = false;
		// The last non-empty field is removed whatever it holds, so [dog, Hund] yields [dog] with
		// locked false.
		int lastIndex = terms.size();
		if (lastIndex > 0) {
			String lastField = terms.get(lastIndex - 1);
			terms.remove(lastIndex - 1);
			locked = lastField.equalsIgnoreCase("locked");
		}

		return new Pair<List<String>, Boolean>(terms, locked);
	}

	public List<Integer> getHierarchy(final EntryRecord item) {
		return engine.getPathsByGlobalIndex(item.getGlobalIndex());
	}

	protected abstract JNIEngine createEngine(Language sourceLanguage, Language targetLanguage);

	@SuppressWarnings("unchecked")
	public List<EntryRecord> filterEntries(final List<Integer> pathList) {
		if (engine != null) {
			engine.clearCatalog();
			for (int i : pathList) {
				if (i >= 0 && engine.setCatalog(i) != 0) {
					i = -1;
				}
				if (i < 0) {
					return null;
				}
			}

			int count = engine.getNumberOfWords();
			List<EntryRecord> list = new ArrayList<EntryRecord>(count);
			for (int j = 0; j < count; j++) {
				// Rows without a hierarchy become WordEntry objects; the others become plain
				// EntryRecord objects.
				if (!engine.hasHierarchy(j))
					list.add(buildWordEntry(j));
				else {
					list.add(buildEntry(j));
				}
			}

			return list;
		} else {
			return null;
		}
	}

	public void close() {
		if (engine != null) {
			engine.closeDictionary();
			engine = null;
		}
	}

	/**
	 * Returns true at once if an engine is already open, so repeated calls keep the first language
	 * pair.
	 */
	public boolean open(final Language sourceLanguage, final Language targetLanguage) {
		if (engine == null) {
			engine = createEngine(sourceLanguage, targetLanguage);

			if (engine != null) {
				engine.setCurrentWordlist(0);
				entryCount = engine.getRealNumberOfVariants();
			} else {
				return false;
			}
		}

		return true;
	}

	public byte[] getBlob(EntryRecord entryRecord) {
		return engine.getHistoryElementRaw(entryRecord.getGlobalIndex());
	}

	public JNIEngine getEngine() {
		return engine;
	}
}
