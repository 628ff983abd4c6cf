/*
 * Opens articles the ways a user does: a topic and its phrase, the dictionary list, a link, a
 * swipe, the sound link and a deep link. It reads each article as the HTML last loaded into a
 * visible WebView. article polls because that HTML is built on another thread, and it can wait for
 * the content to change after a link or swipe. The screen qualifiers make the window 360dp wide
 * and 1400dp tall. FlashcardsTest uses shown to wait for an article.
 */
package com.torvibex.dictionary;

import static com.torvibex.container.games.GameScreens.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.games.GameScreens;
import com.evrivo.core.WordItem;
import com.evrivo.widget.SwitcherLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The article jobs, from the app's start: LaunchRouter → catalogue → Demo → the phrasebook's topics, or its dictionary (menu) → article. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ArticleTest {

	/** The watcher is a process-wide singleton: its receiver goes with this test's application. */
	@After
	public void stopWatching() {
		GameScreens.stopWatching();
	}

	/**
	 * Builds the activity named by the intent's component, with the intent, and takes it through
	 * setup.
	 */
	static Activity build(Intent intent) throws Exception {
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/** The word list of the first sample product, opened with the catalogue's Demo button. */
	static WordsActivity words() throws Exception {
		return (WordsActivity) GameScreens.openWordList();
	}

	/** The product's dictionary: the word list that the menu of the main screen (the phrasebook's topics) opens. */
	static WordsActivity dictionary(WordsActivity words) throws Exception {
		// A menu item with the dictionary id is handed to the screen as if it had been chosen.
		words.handleMenuItem(new org.robolectric.fakes.RoboMenuItem(R.id.dictionary));
		return (WordsActivity) next(words);
	}

	/**
	 * The headwords of the adapter's items in list order; null items are kept, so an index in the
	 * result is a list position.
	 */
	static List<String> listed(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		List<String> words = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			WordItem item = (WordItem) list.getAdapter().getItem(i);
			words.add(item == null ? null : item.getHeadword());
		}
		return words;
	}

	/**
	 * Returns null when the click starts nothing. That happens for a topic, which fills the same
	 * list with its phrases.
	 */
	private static Activity pick(Activity activity, String word) throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.list);
		int position = listed(activity).indexOf(word);
		list.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : build(next);
	}

	/** The article shown: the body of the HTML last loaded into a WebView of the screen, once the engine thread has built it. */
	static String article(Activity activity, String after) throws Exception {
		// Up to 200 rounds of idling and 10 ms sleeps, so the wait lasts at least about 2 s. HTML
		// equal to after does not count, so passing the previous HTML waits for a new article. The
		// result starts at "<BODY", and null means nothing new came.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			WebView web = shown(activity.getWindow().getDecorView());
			String html = web == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
			if (html != null && !html.equals(after)) return html.substring(html.indexOf("<BODY"));
			Thread.sleep(10);
		}
		return null;
	}

	public static WebView shown(View view) {
		// An invisible view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) return null;
		// A WebView counts only after something has been loaded into it.
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView web = shown(((ViewGroup) view).getChildAt(i));
			if (web != null) return web;
		}
		return null;
	}

	/** A click on a link of the article: the WebView hands its URL to the page's client. */
	private static String follow(Activity activity, String url) throws Exception {
		WebView web = shown(activity.getWindow().getDecorView());
		// The current HTML is kept so article waits for what the link loads instead of returning
		// the old page.
		String before = shadowOf(web).getLastLoadDataWithBaseURL().data;
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		return article(activity, before);
	}

	@Test
	public void pickingATopicAndAPhraseShowsItsArticle() throws Exception {
		WordsActivity words = words();
		// The topic list of the demo phrasebook has one topic.
		assertEquals(java.util.Arrays.asList("Begrüßung"), listed(words));
		assertNull(pick(words, "Begrüßung"));
		assertEquals(java.util.Arrays.asList("Guten Tag", "Auf Wiedersehen"), listed(words));
		Activity article = pick(words, "Guten Tag");
		assertTrue(article instanceof TranslationActivity);
		String html = article(article, null);
		assertTrue(html, html.contains(">afternoon<"));
	}

	@Test
	public void followingALinkOpensTheLinkedWord() throws Exception {
		Activity article = pick(dictionary(words()), "Bitte");
		String html = article(article, null);
		assertTrue(html, html.contains(">Bitte<") && html.contains(">Please<"));
		// a word without sound gets no sound link
		assertFalse(html, html.contains("sound:"));
		// The greedy leading match keeps the link: URL of the last window.location in the page.
		// Without a match the HTML stays unchanged, and the endsWith check fails.
		String link = html.replaceAll("(?s).*window.location='(link:[^']*)'.*", "$1");
		assertTrue(link, link.endsWith("#Danke"));
		assertTrue(follow(article, link).contains(">Thank<"));
	}

	@Test
	public void swipingShowsTheNextWord() throws Exception {
		Activity article = pick(dictionary(words()), "Bitte");
		String html = article(article, null);
		// The swipe goes to the switcher that holds the shown WebView.
		SwitcherLayout page = (SwitcherLayout) shown(article.getWindow().getDecorView()).getParent();
		// t is the gesture's down time. The events move from x 300 to x 10 at y 100 within 50 ms:
		// a leftward swipe that must bring the next word.
		long t = SystemClock.uptimeMillis();
		// On a device the WebView takes the gesture and the page sees each event first; here the WebView takes none.
		page.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		page.onInterceptTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 100, 0));
		page.onInterceptTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 10, 100, 0));
		page.onInterceptTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 100, 0));
		assertTrue(article(article, html).contains(">Thank<"));
	}

	@Test
	public void theSoundLinkPlaysTheWordsSound() throws Exception {
		final List<Integer> played = new ArrayList<Integer>();
		final List<Integer> rates = new ArrayList<Integer>();
		// Each write to an audio track records its byte count and sample rate.
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(android.media.AudioTrack track, byte[] data, android.media.AudioFormat format) {
				played.add(data.length);
				rates.add(format.getSampleRate());
			}
		});
		Activity article = pick(dictionary(words()), "Danke");
		String html = article(article, null);
		String sound = html.replaceAll("(?s).*window.location='(sound:[^']*)'.*", "$1");
		WebView web = shown(article.getWindow().getDecorView());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, sound);
		// The sound plays off the main thread, so the test polls for the first write.
		GameScreens.idleUntil(() -> !played.isEmpty());
		// One write of 960 bytes at 8000 Hz.
		assertEquals(java.util.Collections.singletonList(960), played);
		assertEquals(java.util.Collections.singletonList(8000), rates);
	}

	@Test
	public void anArticleDeepLinkOpensTheArticle() throws Exception {
		// The demo is opened once through the catalogue before the link arrives.
		words();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("com.langenscheidt.german.phrasebooks://article?base=pb_de_en_demo&type=ARTICLE&listId=0&entryId=2"));
		// The package manager finds the manifest's handler for the link, so the test builds the
		// same activity the system would.
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		Activity handler = build(view.setClassName(target.activityInfo.packageName, target.activityInfo.name));
		// The handler starts the next screen and finishes itself.
		assertTrue(handler.isFinishing());
		// The handler's screen starts the word list, which then starts the article named by the
		// link.
		Activity words = next(next(handler));
		assertTrue(words instanceof WordsActivity);
		assertTrue(article(next(words), null).contains(">Thank<"));
	}

}
