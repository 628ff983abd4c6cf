package com.torvibex.dictionary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.torvibex.container.games.GameScreens.next;
import static com.torvibex.dictionary.ArticleTest.article;
import static com.torvibex.dictionary.ArticleTest.build;
import static com.torvibex.dictionary.ArticleTest.listed;
import static com.torvibex.dictionary.ArticleTest.words;

import android.app.Activity;
import android.content.Intent;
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
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void typingMovesTheListToMatchingWordsAndShowsNotFound() throws Exception {
		WordsActivity words = words();
		type(words, "tag");
		assertEquals(java.util.Arrays.asList("Guten Tag"), listed(words));
		type(words, "Xyz");
		assertEquals(View.GONE, words.findViewById(R.id.list).getVisibility());
		assertEquals(View.VISIBLE, words.findViewById(R.id.empty).getVisibility());
		type(words, "");
		assertEquals(View.VISIBLE, words.findViewById(R.id.list).getVisibility());
		assertEquals(java.util.Arrays.asList("Begrüßung"), listed(words));
	}

	@Test
	public void sharedTextLandsOnTheWord() throws Exception {
		words();
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Danke");
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
		assertEquals(ShareActivity.class.getName(), target.activityInfo.name);
		Activity share = build(send.setClassName(target.activityInfo.packageName, target.activityInfo.name));
		assertTrue(article(share, null).contains(">Thank<"));
	}

	@Test
	public void deepLinkSearchLandsOnTheWord() throws Exception {
		words();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("com.langenscheidt.german.phrasebooks://search?query=Danke"));
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		Activity handler = build(view.setClassName(target.activityInfo.packageName, target.activityInfo.name));
		assertTrue(handler.isFinishing());
		assertTrue(article(next(handler), null).contains(">Thank<"));
	}

	@Test
	public void directionOpensTheDictionaryTheOtherWayRoundAndBack() throws Exception {
		Activity topics = GameScreens.openWordList(1);
		assertTrue(shadowOf(topics).clickMenuItem(R.id.direction));
		Activity reverse = next(topics);
		assertEquals(java.util.Arrays.asList("Au revoir", "Bonjour", "Merci", "Non", "Oui", "Pardon"), listed(reverse));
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
		assertTrue(article(next(info), null).contains(">Trinkgeld</span><span class=\"S2\"> </span><span class=\"S2\">ist<"));
	}

	@Test
	public void startTranslateShowsTheWordHandedOver() throws Exception {
		words();
		Intent intent = new Intent("com.langenscheidt.german.phrasebooks.StartTranslateActivity").putExtra("value", "danke");
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		Activity article = build(intent.setClassName(target.activityInfo.packageName, target.activityInfo.name));
		assertTrue(article(article, null).contains(">Thank<"));
	}

}
