/*
 * Drives the favourites screen end to end and supplies the navigation and view helpers that the
 * other dictionary, notes and export tests reuse. freshStores resets static state, openWords and
 * openArticle walk from the launcher to a word's article, and addFromArticle files the open
 * article into a named folder through its picker dialog. visible, texts and find inspect menus and
 * view trees. The favourites test chains these steps: it adds a word, opens the favourites list,
 * creates a folder, files the word into it and deletes the top-level entry, checking the list
 * after each step.
 */
package com.torvibex.dictionary;

import static com.torvibex.container.games.GameScreens.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivo.core.WordItem;
import com.evrivo.core.storage.DatabaseHandle;
import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.games.GameScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

	/**
	 * Runs both before and after each test, so state left by an earlier test class is cleared and
	 * this test's state does not reach the next Robolectric application.
	 */
	@Before
	@After
	public void tearDown() throws Exception {
		freshStores();
	}

	/**
	 * The watcher, the stores' database handles, the notes manager and the file provider's roots are static: they outlive
	 * each test's application.
	 */
	public static void freshStores() throws Exception {
		// Stops the watcher first, whose receiver is tied to the application being torn down.
		GameScreens.stopWatching();
		// Swaps the static handle map for an empty one by reflection, so no DatabaseHandle opened
		// against an earlier application is handed out again.
		java.lang.reflect.Field instances = DatabaseHandle.class.getDeclaredField("instances");
		instances.setAccessible(true);
		instances.set(null, java.util.Collections.emptyMap());
		java.lang.reflect.Field notes = com.torvibex.container.notes.NotesManager.class.getDeclaredField("instance");
		notes.setAccessible(true);
		notes.set(null, null);
		// FileProvider keeps its path strategies per authority in a static map; clearing it stops
		// a cached root from pointing into an earlier test's files directory.
		java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}

	/**
	 * Joins the text of every visible, non-empty TextView under the view in depth-first order,
	 * each followed by '|'; for example, visible views showing "A" then "B" give "A|B|".
	 */
	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		texts(view, out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// An invisible or gone view drops its whole subtree, so text inside hidden containers
		// never appears.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
	}

	/** The app's start: the launcher, the catalogue's demo button, the phrasebook's topics, and from its menu the dictionary's word list. */
	public static WordsActivity openWords() throws Exception {
		// The topic screen is itself a WordsActivity; its dictionary menu item starts a second
		// WordsActivity with the word list, and next returns that started screen.
		WordsActivity topics = (WordsActivity) GameScreens.openWordList();
		topics.handleMenuItem(new RoboMenuItem(R.id.dictionary));
		return (WordsActivity) next(topics);
	}

	/** Types the word, taps it in the list and waits for its article. */
	public static Activity openArticle(WordsActivity words, String word) throws Exception {
		((TextView) words.findViewById(R.id.input)).setText(word);
		ListView list = (ListView) words.findViewById(R.id.list);
		// Stays -1 until the headword shows up, because the adapter fills asynchronously; the loop
		// idles 100 ms of looper time per round for up to 100 rounds and rescans the adapter each
		// time.
		int position = -1;
		for (int i = 0; i < 100 && position < 0; i++) {
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			for (int j = 0; j < list.getAdapter().getCount(); j++) {
				WordItem item = (WordItem) list.getAdapter().getItem(j);
				// The inner scan runs to the end, so if several rows share the headword the last
				// one is chosen.
				if (item != null && word.equals(item.getHeadword())) position = j;
			}
		}
		list.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
		Activity article = next(words);
		// The article loads its word asynchronously, so the helper returns only once the
		// translation fragment reports a current word.
		GameScreens.idleUntil(() -> ((TranslationActivity) article).translationFragment.getCurrentWord() != null);
		return article;
	}

	/**
	 * Builds a fresh menu and runs the activity's own create and prepare callbacks on it, so the
	 * result reflects the current state rather than an earlier options menu; an item missing from
	 * the menu counts as not visible.
	 */
	static boolean visible(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu.findItem(id) != null && menu.findItem(id).isVisible();
	}

	/**
	 * Depth-first search for the first TextView whose text equals the string exactly, or null if
	 * none; unlike texts, it also descends into invisible views.
	 */
	static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** Opens the article's add-to-favourites picker and picks the row with this name. */
	public static void addFromArticle(Activity article, String folder) {
		shadowOf(article).clickMenuItem(R.id.favorites_add);
		ShadowLooper.idleMainLooper();
		// The picker dialog's selection frame holds the folder list as its first child.
		ListView folders = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.selection_control_frame)).getChildAt(0);
		for (int i = 0; i < folders.getCount(); i++) {
			// Clicks every row whose adapter item equals the name.
			if (folder.equals(folders.getItemAtPosition(i))) folders.performItemClick(null, i, i);
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void favourites() throws Exception {
		WordsActivity words = openWords();
		Activity article = openArticle(words, "Bitte");
		assertTrue(visible(article, R.id.favorites_add));
		addFromArticle(article, "Favorites");
		// After filing, the add item hides and the delete item shows, so the menu depends on
		// whether the article's word is a favourite.
		assertFalse(visible(article, R.id.favorites_add));
		assertTrue(visible(article, R.id.favorites_del));

		words.onOptionsItemSelected(new RoboMenuItem(R.id.favorites));
		Activity favorites = next(words);
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) favorites.findViewById(R.id.list);
		assertEquals("Bitte", ((WordItem) list.getItemAtPosition(0)).getHeadword());
		assertEquals(View.GONE, favorites.findViewById(R.id.empty).getVisibility());

		// A new folder: the empty name is refused, a named one is listed.
		shadowOf(favorites).clickMenuItem(R.id.add_folder);
		ShadowLooper.idleMainLooper();
		Dialog add = ShadowDialog.getLatestDialog();
		// With an empty name the positive button is disabled, so the click below must leave the
		// list at its single entry.
		assertFalse(add.findViewById(R.id.positive).isEnabled());
		add.findViewById(R.id.positive).performClick();
		assertEquals(1, list.getCount());
		shadowOf(favorites).clickMenuItem(R.id.add_folder);
		ShadowLooper.idleMainLooper();
		add = ShadowDialog.getLatestDialog();
		((TextView) add.findViewById(R.id.new_folder_name)).setText("Trips");
		add.findViewById(R.id.positive).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, list.getCount());

		// The word goes into the folder, and its entry at the top is deleted.
		addFromArticle(article, "Trips");
		// The word's top-level entry and the new folder are listed in an order the test does not
		// fix, so the word's row index is looked up.
		int bitte = "Bitte".equals(((WordItem) list.getItemAtPosition(0)).getHeadword()) ? 0 : 1;
		// Long-pressing the row opens a confirmation dialog, and its yes button is found by its
		// text.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(bitte), bitte, bitte);
		ShadowLooper.idleMainLooper();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), favorites.getString(R.string.yes)).performClick();
		ShadowLooper.idleMainLooper();
		// Only the Trips folder remains at the top level.
		assertEquals(1, list.getCount());
		// Tapping the folder opens it: the bread crumb shows its name and its list holds the word
		// filed into it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals("Trips", ((TextView) favorites.findViewById(R.id.bread_crumbs_text)).getText().toString());
		assertEquals("Bitte", ((WordItem) list.getItemAtPosition(0)).getHeadword());
	}
}
