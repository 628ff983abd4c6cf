/*
 * Robolectric tests that change the two text-size sliders and check the results on the word list
 * and the article, and that leaving the settings unchanged keeps the analytics tracker. Each test
 * moves between screens through the GameScreens helpers: it opens the word list, navigates by
 * drawer item to the settings, drives the views and then resumes the earlier screen. The seekBar
 * and headword helpers find the views the assertions read.
 */
package com.torvibex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.evrivo.core.SearchSettings;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.games.GameScreens;
import com.torvibex.dictionary.ArticleTest;
import com.torvibex.dictionary.LaunchApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Settings: a changed setting is stored and applied where the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Runs after every test and ends GameScreens' watching, so it does not carry into the next
	 * test.
	 */
	@After
	public void tearDown() {
		GameScreens.stopWatching();
	}

	/**
	 * Returns the n-th SeekBar, counting from 0, among the direct children of the first child of
	 * R.id.fontc, or null if there are fewer. The && means found only counts SeekBars: with
	 * children TextView, SeekBar, TextView, SeekBar and n = 1, the first SeekBar gives found++ ==
	 * 0 (no match, found becomes 1) and the second gives 1 == 1, so it is returned.
	 */
	static SeekBar seekBar(View view, int n) {
		ViewGroup rows = (ViewGroup) view.findViewById(R.id.fontc);
		int found = 0;
		for (int i = 0; i < ((ViewGroup) rows.getChildAt(0)).getChildCount(); i++) {
			View child = ((ViewGroup) rows.getChildAt(0)).getChildAt(i);
			if (child instanceof SeekBar && found++ == n) return (SeekBar) child;
		}
		return null;
	}

	/**
	 * Reads the first laid-out row of the word list, so the list must already hold at least one
	 * row.
	 */
	static TextView headword(Activity words) {
		ListView list = (ListView) words.findViewById(R.id.list);
		return (TextView) list.getChildAt(0).findViewById(android.support.v7.appcompat.R.id.text);
	}

	/** The list slider sizes the word list's rows, the article slider the styles of the article opened next. */
	@Test
	public void eachTextSizeSliderChangesItsScreen() throws Exception {
		GameScreens.openWordList();
		ActivityController<? extends Activity> words = GameScreens.last();
		// The list's rows start at 18 before any slider is moved.
		assertEquals(18f, headword(words.get()).getTextSize(), 0.01f);
		GameScreens.navigate(words.get(), DrawerMenuItem.SETTINGS);
		ActivityController<? extends Activity> settings = GameScreens.last();
		assertTrue(settings.get() instanceof SettingsActivity);
		// The word list is paused and stopped so that the restart().resume() below brings it back
		// the way returning from the settings would.
		words.pause().stop();
		seekBar(settings.get().getWindow().getDecorView(), 0).setProgress(12);
		seekBar(settings.get().getWindow().getDecorView(), 1).setProgress(100);
		settings.pause().stop().destroy();
		// The value is read back only after the settings screen is destroyed, as 24.
		assertEquals(24f, SettingsFontFragment.getArticleFontSize(SearchSettings.getPreferences(RuntimeEnvironment.getApplication())), 0f);
		words.restart().resume();
		// Runs the posted main-thread work, so the rows are refreshed before their size is
		// measured.
		ShadowLooper.idleMainLooper();
		assertEquals(24f, headword(words.get()).getTextSize(), 0.01f);
		ListView list = (ListView) words.get().findViewById(R.id.list);
		list.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		list.performItemClick(null, 0, 0);
		// next() gives the activity that the item clicks started, and its decor view is searched
		// for the article's web view once it has loaded.
		final View article = GameScreens.next(words.get()).getWindow().getDecorView();
		GameScreens.idleUntil(() -> ArticleTest.shown(article) != null);
		// the styles' size level, at 150 % now
		String html = shadowOf(ArticleTest.shown(article)).getLastLoadDataWithBaseURL().data;
		// The page is passed as the assertion message, so a failure prints the HTML that was
		// loaded.
		assertTrue(html, html.contains(".S1 {") && html.contains("font-size: 150%;") && !html.contains("font-size: 100%;"));
	}

	/** Leaving the settings with nothing changed keeps analytics running as they were, not restarted. */
	@Test
	public void leavingUnchangedSettingsKeepsAnalyticsRunning() throws Exception {
		GameScreens.openWordList();
		GameScreens.navigate(GameScreens.last().get(), DrawerMenuItem.SETTINGS);
		// The tracker object is read from the engine by reflection before the settings screen is
		// left.
		Object tracker = ReflectionHelpers.getField(LaunchApplication.getInstance().getEngine(), "tracker");
		GameScreens.last().pause();
		// assertSame checks identity, so the test passes only if pausing the settings leaves the
		// same tracker object in place rather than a new one.
		assertSame(tracker, ReflectionHelpers.getField(LaunchApplication.getInstance().getEngine(), "tracker"));
	}
}
