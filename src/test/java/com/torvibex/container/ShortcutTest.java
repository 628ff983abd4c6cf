/*
 * Grants the shortcut permission, clears the brand's cached answer by reflection, opens a word
 * list and pins a shortcut through its menu item. The shortcut's intent is then fed to
 * LaunchRouter after product 5002 has been recorded as last launched. This checks that the
 * shortcut's flag makes the router open product 5001, the shortcut's own product, rather than the
 * product last recorded.
 */
package com.torvibex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.langenscheidt.german.phrasebooks.R;
import com.evrivo.branding.BrandSpecs;
import com.torvibex.container.games.GameScreens;
import com.torvibex.container.launch.LastLaunchStore;
import com.torvibex.container.launch.LaunchRouter;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home-screen shortcut of a product: made from the word list's menu, opened by the launcher's router. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

	@After
	public void tearDown() {
		GameScreens.stopWatching();
	}

	@Test
	public void shortcutFromTheWordListReopensItsProductAfterAnotherWasUsed() throws Exception {
		// granted on install (a normal permission); the brand reads it once a process, so as in a new one
		shadowOf(LaunchApplication.getInstance()).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
		// Setting the cached field to null makes the brand read the permission again, so the grant
		// above takes effect instead of an earlier cached value.
		Field cached = BrandSpecs.class.getDeclaredField("homeShortcutAllowed");
		cached.setAccessible(true);
		cached.set(BrandSpecs.getInstance(), null);
		Activity words = GameScreens.openWordList();
		assertTrue(shadowOf(words).getOptionsMenu().findItem(R.id.home_screen_shortcut).isVisible());
		shadowOf(words).clickMenuItem(R.id.home_screen_shortcut);
		// The menu click pins the shortcut through ShortcutManager before returning, so the first
		// pinned one can be read straight away.
		ShortcutInfo shortcut = words.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
		assertEquals("Sprachführer Englisch", shortcut.getShortLabel().toString());
		Intent intent = shortcut.getIntent();
		assertTrue(intent.getBooleanExtra(LaunchRouter.fromShortcutExtra, false));

		// Recording another product as last launched means that opening 5001 can only come from
		// the shortcut's intent.
		LastLaunchStore.saveLastLaunch(LastLaunchStore.Screen.WORDS, "5002");
		Activity router = Robolectric.buildActivity(LaunchRouter.class, intent).setup().get();
		Activity opened = GameScreens.next(router);
		assertTrue(opened instanceof WordsActivity);
		assertEquals("5001", LaunchApplication.getCurrentProduct().code);
	}
}
