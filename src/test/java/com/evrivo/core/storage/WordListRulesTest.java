/*
 * Checks the favourites and history stores against a fresh state from
 * FavoritesActivityTest.freshStores. Folder paths are encoded into one string and decoded back,
 * and each folder is resolved level by level under its parent. History is read back newest first
 * and filtered by a language string. A string full of quotes matches no row.
 */
package com.evrivo.core.storage;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.torvibex.dictionary.FavoritesActivityTest;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under favourites and history: folder paths and the history query. */
@RunWith(RobolectricTestRunner.class)
public class WordListRulesTest {

	private static final List<String> ROOT = Collections.<String>emptyList();

	/**
	 * With both annotations on one method, each test starts with fresh stores and leaves none
	 * behind.
	 */
	@Before
	@After
	public void tearDown() throws Exception {
		FavoritesActivityTest.freshStores();
	}

	/** Words of the demo dictionary, after the app's start has opened it. */
	private static List<WordItem> words(int list) throws Exception {
		FavoritesActivityTest.openWords();
		Dictionary dictionary = LaunchApplication.getInstance().getOrCreateSession().getDefaultDictionary();
		dictionary.selectList(list);
		List<WordItem> words = new ArrayList<WordItem>();
		// With a null word, getWordItem picks the entry by index, here the first three of the
		// selected list.
		for (int i = 0; i < 3; i++) words.add(dictionary.getWordItem(null, i, false));
		return words;
	}

	private static List<String> column(Cursor cursor, String name) {
		List<String> values = new ArrayList<String>();
		while (cursor.moveToNext()) values.add(cursor.getString(cursor.getColumnIndex(name)));
		cursor.close();
		return values;
	}

	@Test
	public void folderPathsAreEncodedAndResolvedLevelByLevel() throws Exception {
		// The names hold a quote and a newline, so the round trip must carry both through encoding
		// unchanged.
		List<String> path = Arrays.asList("O'Hara", "Day 1\n2");
		assertEquals(path, WordListStore.decodePath(WordListStore.encodePath("O'Hara", "Day 1\n2")));
		// A one-level path has no part at index 1, so decodePart returns null.
		assertNull(WordListStore.decodePart(WordListStore.encodePath("O'Hara"), 1));

		WordItem word = words(0).get(0);
		FavoritesStore store = new FavoritesStore(LaunchApplication.getInstance()).open();
		assertTrue(store.addFolder("O'Hara", ROOT));
		assertTrue(store.addFolder("Day 1\n2", Collections.singletonList("O'Hara")));
		// An empty folder name is refused.
		assertFalse(store.addFolder("", ROOT));
		assertTrue(store.addWordToFolder(word, path));
		assertTrue(store.isWordInFolder(word, path));
		assertFalse(store.isWordInFolder(word, ROOT));
		// A folder is found under its parent only.
		try {
			store.addWordToFolder(word, Collections.singletonList("Day 1\n2"));
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Folder not known: ROOT > Day 1"));
		}
		// The list is changed in place: the levels that don't exist, "Day 2" and "Night", are cut
		// from its end, leaving "O'Hara".
		List<String> missing = new ArrayList<String>(Arrays.asList("O'Hara", "Day 2", "Night"));
		assertTrue(store.removeFolderPath(missing));
		assertEquals(Collections.singletonList("O'Hara"), missing);
	}

	@Test
	public void historyIsNewestFirstAndFilteredByLanguage() throws Exception {
		List<WordItem> de = words(0);
		HistoryStore history = new HistoryStore(LaunchApplication.getInstance()).open();
		// The times are given out of order (1000, 3000, 2000), so the query must sort them, giving
		// items 1, 2, 0.
		history.addWordAt(de.get(0), 1000);
		history.addWordAt(de.get(1), 3000);
		history.addWordAt(de.get(2), 2000);
		String language = de.get(0).getGroup().getLanguage().getCode();
		BrandSpecs brand = BrandSpecs.getInstance();
		assertEquals(Arrays.asList(brand.getWordText(de.get(1)), brand.getWordText(de.get(2)), brand.getWordText(de.get(0))),
				column(history.queryByLanguage(""), "word"));
		assertEquals(3, column(history.queryByLanguage(language), "word").size());
		// The quotes in this value don't widen the filter, so it returns no rows.
		assertEquals(0, column(history.queryByLanguage("x' OR '1'='1"), "word").size());
	}
}
