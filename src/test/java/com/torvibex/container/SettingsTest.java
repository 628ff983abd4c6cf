package com.torvibex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.evrivo.core.SearchSettings;
import com.torvibex.container.drawer.DrawerActions;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.launch.LaunchRouter;
import com.torvibex.dictionary.LaunchApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Settings: a changed setting is stored and applied where the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@After
	public void tearDown() {
		MediaMountWatcher.getInstance().stopWatching();
	}

	static ActivityController<? extends Activity> next(Activity from) throws Exception {
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}

	/** The demo word list, reached from the launcher through the catalogue. */
	static ActivityController<? extends Activity> wordList() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity catalog = next(Robolectric.buildActivity(LaunchRouter.class, launch).setup().get()).get();
		catalog.findViewById(R.id.demo).performClick();
		return next(catalog);
	}

	static SeekBar seekBar(View view, int n) {
		ViewGroup rows = (ViewGroup) view.findViewById(R.id.fontc);
		int found = 0;
		for (int i = 0; i < ((ViewGroup) rows.getChildAt(0)).getChildCount(); i++) {
			View child = ((ViewGroup) rows.getChildAt(0)).getChildAt(i);
			if (child instanceof SeekBar && found++ == n) return (SeekBar) child;
		}
		return null;
	}

	static TextView headword(Activity words) {
		ListView list = (ListView) words.findViewById(R.id.list);
		return (TextView) list.getChildAt(0).findViewById(android.support.v7.appcompat.R.id.text);
	}

	@Test
	public void textSizeSetInSettingsIsAppliedToTheWordList() throws Exception {
		ActivityController<? extends Activity> words = wordList();
		assertEquals(18f, headword(words.get()).getTextSize(), 0.01f);
		DrawerActions.navigate(null, words.get(), DrawerMenuItem.SETTINGS);
		ActivityController<? extends Activity> settings = next(words.get());
		assertTrue(settings.get() instanceof SettingsActivity);
		words.pause().stop();
		seekBar(settings.get().getWindow().getDecorView(), 0).setProgress(12);
		settings.pause().stop().destroy();
		assertEquals(24f, SettingsFontFragment.getArticleFontSize(SearchSettings.getPreferences(RuntimeEnvironment.getApplication())), 0f);
		words.restart().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(24f, headword(words.get()).getTextSize(), 0.01f);
	}
}
