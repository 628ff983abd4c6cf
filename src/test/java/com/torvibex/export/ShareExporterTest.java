/*
 * Checks the HTML that the favourites screen exports: once for a word at the top level, and once
 * for a word inside a folder, which must come out as a nested list. exported registers an app that
 * accepts shared HTML, triggers the export, waits for the chooser and returns the EXTRA_HTML_TEXT
 * of the wrapped send intent. Navigation and the static-state reset come from
 * FavoritesActivityTest.
 */
package com.torvibex.export;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.games.GameScreens;
import com.torvibex.dictionary.FavoritesActivityTest;
import com.torvibex.dictionary.WordsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShareExporterTest {

	@Before
	@After
	public void tearDown() throws Exception {
		FavoritesActivityTest.freshStores();
	}

	@Test
	public void exportsFavourites() throws Exception {
		WordsActivity words = FavoritesActivityTest.openWords();
		FavoritesActivityTest.addFromArticle(FavoritesActivityTest.openArticle(words, "Bitte"), "Favorites");
		words.onOptionsItemSelected(new RoboMenuItem(R.id.favorites));
		assertTrue(exported(GameScreens.next(words)).contains("Bitte"));
	}

	@Test
	public void exportsAFolderAsAListInsideTheList() throws Exception {
		WordsActivity words = FavoritesActivityTest.openWords();
		Activity article = FavoritesActivityTest.openArticle(words, "Bitte");
		// The favourites screen is opened before the word is filed; the folder is created there,
		// and then the word is filed into it from the article that is still open.
		words.onOptionsItemSelected(new RoboMenuItem(R.id.favorites));
		Activity favorites = GameScreens.next(words);
		shadowOf(favorites).clickMenuItem(R.id.add_folder);
		ShadowLooper.idleMainLooper();
		Dialog add = ShadowDialog.getLatestDialog();
		((TextView) add.findViewById(R.id.new_folder_name)).setText("Trips");
		add.findViewById(R.id.positive).performClick();
		FavoritesActivityTest.addFromArticle(article, "Trips");
		String html = exported(favorites);
		// The word's paragraph closes the folder's inner item and list and then the outer ones, so
		// the folder is exported as a list inside the list.
		assertTrue(html, html.contains("Bitte</p>\n</li></ul></li></ul>"));
	}

	/** The page that the favourites screen's export hands to another app. */
	private static String exported(Activity favorites) throws Exception {
		// Another app that takes shared html.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("text/html");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registers an activity for ACTION_SEND with text/html in the default category, so the
		// export's chooser has an app to offer.
		shadowOf(favorites.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.example.mail", "org.example.mail.Compose"));
		shadowOf(favorites.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.example.mail", "org.example.mail.Compose"), filter);

		shadowOf(favorites).clickMenuItem(R.id.export);
		// The chooser is started asynchronously, so the test waits until a started activity is
		// recorded before taking it.
		GameScreens.idleUntil(() -> shadowOf(favorites).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(favorites).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", send.getType());
		return send.getStringExtra(Intent.EXTRA_HTML_TEXT);
	}
}
