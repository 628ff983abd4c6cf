package com.torvibex.container.games;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.drawer.DrawerActions;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.launch.LaunchRouter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The games' tests' way from the app's start: launcher, catalogue, demo product, word list, drawer action. */
public class GameScreens {

	public static Activity next(Activity from) throws Exception {
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/** The word list of the demo product, opened from the catalogue as the app's start shows it. */
	public static Activity openWordList() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity catalog = next(Robolectric.buildActivity(LaunchRouter.class, launch).setup().get());
		catalog.findViewById(R.id.demo).performClick();
		return next(catalog);
	}

	/** The screen that the drawer item opens from the word list. */
	public static Activity navigate(Activity from, DrawerMenuItem item) throws Exception {
		DrawerActions.navigate(null, from, item);
		return next(from);
	}

	/** The watcher is a singleton: its receiver belongs to this test's application, which the next test replaces. */
	public static void stopWatching() {
		com.torvibex.container.MediaMountWatcher.getInstance().stopWatching();
	}

	public static Dialog dialog() {
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	public static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
