/*
 * Runs the word list and article flows from the app's start, together with the ways other apps
 * reach them: typed search, shared text, deep links, the dict extra, voice search, the reverse
 * direction and the information list. Navigation comes from GameScreens, and the list and article
 * helpers come from ArticleTest. type and voice drive the search field and the search drawer,
 * idling the looper so the asynchronous search settles before a check. The tall screen qualifier
 * gives the list room to lay out several rows, so row-level checks can see them.
 */
package com.torvibex.dictionary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.torvibex.container.games.GameScreens.next;
import static com.torvibex.dictionary.ArticleTest.article;
import static com.torvibex.dictionary.ArticleTest.build;
import static com.torvibex.dictionary.ArticleTest.listed;
import static com.torvibex.dictionary.ArticleTest.words;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.games.GameScreens;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;
import com.evrivo.input.InputRequest;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.widget.SwitcherLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The word list and article jobs, from the app's start: LaunchRouter → catalogue → Demo → word list → article. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class WordsTest {

	/** The watcher is a process-wide singleton: its receiver goes with this test's application. */
	@After
	public void stopWatching() {
		GameScreens.stopWatching();
	}

	private static void type(Activity activity, String text) {
		((EditText) activity.findViewById(R.id.input)).setText(text);
		// One second of looper time lets any delayed search started by the text change finish
		// before the list is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void typingMovesTheListToMatchingWordsAndShowsNotFound() throws Exception {
		WordsActivity words = words();
		type(words, "tag");
		// "tag" matches only Guten Tag.
		assertEquals(java.util.Arrays.asList("Guten Tag"), listed(words));
		type(words, "Xyz");
		// A string with no match hides the list and shows the empty view; clearing the input
		// brings back the topic list.
		assertEquals(View.GONE, words.findViewById(R.id.list).getVisibility());
		assertEquals(View.VISIBLE, words.findViewById(R.id.empty).getVisibility());
		type(words, "");
		assertEquals(View.VISIBLE, words.findViewById(R.id.list).getVisibility());
		assertEquals(java.util.Arrays.asList("Begrüßung"), listed(words));
	}

	/** The headword that each row of the list shows on the screen. */
	private static List<String> rows(Activity activity) {
		// Unlike listed, this reads the row views that are actually laid out, so it sees only rows
		// that fit on the screen.
		ListView list = (ListView) activity.findViewById(R.id.list);
		ShadowLooper.idleMainLooper();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
		}
		return rows;
	}

	@Test
	public void theDictionaryListShowsItsWordsOnOpeningAndAfterASearch() throws Exception {
		WordsActivity dictionary = ArticleTest.dictionary(words());
		assertEquals(Arrays.asList("Auf Wiedersehen", "Bitte", "Danke", "Die Rechnung, bitte", "Entschuldigung"), rows(dictionary).subList(0, 5));
		ListView list = (ListView) dictionary.findViewById(R.id.list);
		View row = list.getChildAt(0);
		// A row is exactly as tall as its text view, so nothing in the row extends beyond the
		// text.
		assertEquals(row.findViewById(R.id.text).getHeight(), row.getHeight());
		type(dictionary, "Danke");
		// Typing selects the matching word; the selected position minus the first visible one
		// gives its index among laid-out rows, e.g. selected 2 with first visible 0 reads rows[2].
		assertEquals("Danke", rows(dictionary).get(list.getSelectedItemPosition() - list.getFirstVisiblePosition()));
	}

	@Test
	public void sharedTextLandsOnTheWord() throws Exception {
		words();
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Wo ist der Bahnhof?");
		// Resolving the send intent checks that shared plain text is routed to ShareActivity.
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
		assertEquals(ShareActivity.class.getName(), target.activityInfo.name);
		send.setClassName(target.activityInfo.packageName, target.activityInfo.name);
		// Empty shared text makes the share screen finish at once.
		assertTrue(build(new Intent(send).putExtra(Intent.EXTRA_TEXT, "")).isFinishing());
		Activity share = build(send);
		// The shared sentence opens an article containing the English word station.
		assertTrue(article(share, null).contains(">station<"));
	}

	@Test
	public void deepLinkSearchLandsOnTheWord() throws Exception {
		words();
		// %21 decodes to '!', so the query reads Danke!.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("com.langenscheidt.german.phrasebooks://search?query=Danke%21"));
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		Activity handler = build(view.setClassName(target.activityInfo.packageName, target.activityInfo.name));
		// The link handler finishes itself and starts the article screen, which next picks up.
		assertTrue(handler.isFinishing());
		assertTrue(article(next(handler), null).contains(">Thank<"));
	}

	@Test
	public void anArticleDeepLinkOpensItsOwnProduct() throws Exception {
		GameScreens.openWordList(1);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("com.langenscheidt.german.phrasebooks://article?base=pb_de_en_demo&type=ARTICLE&listId=0&entryId=2"));
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		Activity handler = build(view.setClassName(target.activityInfo.packageName, target.activityInfo.name));
		// The article link passes through three started screens before the article, each next
		// following the intent the previous one started.
		assertTrue(article(next(next(next(handler))), null).contains(">Thank<"));
	}

	@Test
	public void deepLinksOpenAndDictOfALockedProductShowItsPage() throws Exception {
		Activity words = words();
		Intent[] links = {new Intent(Intent.ACTION_VIEW, Uri.parse("com.langenscheidt.german.phrasebooks://open?base=pb_de_en_demo&word=Danke")),
				new Intent(words.getPackageName()).putExtra("dict", new String[] {"Danke", ""})};
		for (Intent link : links) {
			ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
			// Each link first opens the catalogue, which then opens the product page rather than
			// the word.
			Activity catalog = next(build(link.setClassName(target.activityInfo.packageName, target.activityInfo.name)));
			Activity page = next(catalog);
			assertTrue(page instanceof com.torvibex.container.ProductActivity);
			assertTrue(shows(page.getWindow().getDecorView(), "Sprachführer Englisch"));
		}
	}

	private static boolean shows(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		// True when any view under root shows the text, as found by the framework's text search.
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	/** The search button opens the menu of search types and inputs; this taps its first input, Voice. */
	private static void voice(Activity dictionary) {
		dictionary.findViewById(R.id.search_button).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// the drawer's slide runs on drawn frames, which the host doesn't draw
		android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) dictionary.findViewById(R.id.drawer_layout);
		// computeScroll advances the drawer's slide by hand, since no frame is drawn.
		drawer.computeScroll();
		ShadowLooper.idleMainLooper();
		ExpandableListView menu = (ExpandableListView) dictionary.findViewById(R.id.search_type_list);
		assertTrue(drawer.isDrawerOpen(menu));
		// Group 1, child 0 is converted to its flat list position before the click.
		menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void spokenWordIsSearchedAndWithoutARecognizerTheAppOffersOne() throws Exception {
		WordsActivity words = words();
		voice(ArticleTest.dictionary(words));
		// With no activity for speech recognition, the app shows a dialog offering to install one.
		assertTrue(shows(GameScreens.dialog().getWindow().getDecorView(), "Install voice search to use this."));
		// the recognizer stand-in: an activity for RecognizerIntent, answered below with what it heard
		ComponentName recognizer = new ComponentName("com.example.recognizer", "com.example.recognizer.Recognizer");
		// Registers an activity that handles ACTION_RECOGNIZE_SPEECH, so the app now finds a
		// recognizer and starts it.
		shadowOf(words.getPackageManager()).addActivityIfNotPresent(recognizer);
		shadowOf(words.getPackageManager()).addIntentFilterForActivity(recognizer, new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
		// A new dictionary screen is opened so the recognizer is looked up again now that the
		// activity exists.
		WordsActivity dictionary = ArticleTest.dictionary(words);
		voice(dictionary);
		Intent asked = shadowOf(dictionary).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		// The recognizer is asked for German, the language of this dictionary's headwords.
		assertEquals("de", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		shadowOf(dictionary).receiveResult(asked, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Danke", "Anke"))));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("Danke", ((EditText) dictionary.findViewById(R.id.input)).getText().toString());
		ListView list = (ListView) dictionary.findViewById(R.id.list);
		assertEquals("Danke", ((WordItem) list.getItemAtPosition(list.getSelectedItemPosition())).getHeadword());
	}

	@Test
	public void directionOpensTheDictionaryTheOtherWayRoundAndBack() throws Exception {
		Activity topics = GameScreens.openWordList(1);
		assertTrue(shadowOf(topics).clickMenuItem(R.id.direction));
		Activity reverse = next(topics);
		// The reverse direction lists the other language's words in sorted order.
		assertEquals(java.util.Arrays.asList("Au revoir", "Bonjour", "Merci", "Non", "Oui", "Pardon"), listed(reverse));
		// Pressing direction again on the topic screen opens the dictionary the original way
		// round.
		assertTrue(shadowOf(topics).clickMenuItem(R.id.direction));
		assertEquals("Auf Wiedersehen", listed(next(topics)).get(0));
	}

	@Test
	public void goodToKnowListsTheDictionarysInformationAndOpensIt() throws Exception {
		Activity topics = GameScreens.openWordList(1);
		assertTrue(shadowOf(topics).getOptionsMenu().findItem(R.id.wissenwertes).isVisible());
		shadowOf(topics).clickMenuItem(R.id.wissenwertes);
		Activity info = next(topics);
		assertEquals(java.util.Arrays.asList("Höflichkeit", "Trinkgeld"), listed(info));
		ListView list = (ListView) info.findViewById(R.id.list);
		list.performItemClick(null, 1, 1);
		// Row 1 is Trinkgeld; its article HTML shows the headword in its own span, followed by the
		// text.
		assertTrue(article(next(info), null).contains(">Trinkgeld</span><span class=\"S2\"> </span><span class=\"S2\">ist<"));
	}

	@Test
	public void startTranslateShowsTheWordHandedOver() throws Exception {
		words();
		// The explicit action passes the word in the value extra; lower-case danke still opens the
		// Thank article.
		Intent intent = new Intent("com.langenscheidt.german.phrasebooks.StartTranslateActivity").putExtra("value", "danke");
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		Activity article = build(intent.setClassName(target.activityInfo.packageName, target.activityInfo.name));
		assertTrue(article(article, null).contains(">Thank<"));
	}

}
