/*
 * Checks that each opened article is recorded in the history, most recent first, and that the
 * clear menu item empties the list. Navigation and the static-state reset come from
 * FavoritesActivityTest.
 */
package com.torvibex.dictionary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.evrivo.core.WordItem;
import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.games.GameScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

	@Before
	@After
	public void tearDown() throws Exception {
		FavoritesActivityTest.freshStores();
	}

	@Test
	public void history() throws Exception {
		WordsActivity words = FavoritesActivityTest.openWords();
		// Opens two articles from the same word list; Danke, opened last, is expected at the top
		// of the history.
		FavoritesActivityTest.openArticle(words, "Bitte");
		FavoritesActivityTest.openArticle(words, "Danke");
		words.onOptionsItemSelected(new RoboMenuItem(R.id.history));
		Activity history = GameScreens.next(words);
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) history.findViewById(R.id.list);
		assertEquals(2, list.getCount());
		assertEquals("Danke", ((WordItem) list.getItemAtPosition(0)).getHeadword());
		assertEquals("Bitte", ((WordItem) list.getItemAtPosition(1)).getHeadword());
		shadowOf(history).clickMenuItem(R.id.clear);
		ShadowLooper.idleMainLooper();
		// The list is looked up again after clearing, and it must be empty.
		assertEquals(0, ((ListView) history.findViewById(R.id.list)).getCount());
	}
}
