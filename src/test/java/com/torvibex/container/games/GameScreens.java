package com.torvibex.container.games;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.drawer.DrawerActions;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.launch.LaunchRouter;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The tests' way from the app's start: launcher, catalogue, demo product, word list, drawer action; and the waits they share. */
public class GameScreens {

	/**
	 * The controller of the activity next() built last; each call replaces it.
	 */
	private static ActivityController<? extends Activity> last;

	/** Builds the activity that {@code from} started last, up to resumed. */
	public static Activity next(Activity from) throws Exception {
		// A start posted to the looper is recorded only after the looper runs.
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		// The activity is built with the intent it was started with, so it gets the extras.
		// setup() takes it up to resumed.
		last = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		return last.get();
	}

	/** The controller of the activity that {@link #next} built last, for tests that take it through pause, stop and restart. */
	public static ActivityController<? extends Activity> last() {
		return last;
	}

	/** The word list of the demo product, opened from the catalogue as the app's start shows it. */
	public static Activity openWordList() throws Exception {
		return openWordList(0);
	}

	/** The demo word list of the catalogue's product in that row. */
	public static Activity openWordList(int row) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher activity only forwards; the catalogue is what it starts.
		Activity catalog = next(Robolectric.buildActivity(LaunchRouter.class, launch).setup().get());
		((ListView) catalog.findViewById(android.R.id.list)).getChildAt(row).findViewById(R.id.demo).performClick();
		return next(catalog);
	}

	/** The screen that the drawer item opens from the word list. */
	public static Activity navigate(Activity from, DrawerMenuItem item) throws Exception {
		// The drawer item's action is run directly, without opening the drawer.
		DrawerActions.navigate(null, from, item);
		return next(from);
	}

	/** The watcher is a singleton: its receiver belongs to this test's application, which the next test replaces. */
	public static void stopWatching() {
		com.torvibex.container.MediaMountWatcher.getInstance().stopWatching();
	}

	/** Runs the main looper until {@code done} holds, while the app's work runs on its own threads; fails after 10 s. */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		// Polls every 10 ms and checks before each wait, so a condition that already holds returns
		// at once. 10000 ms gives about 1000 rounds.
		for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			ShadowLooper.idleMainLooper();
		}
	}

	public static Dialog dialog() {
		// Posted work may still be about to show a dialog.
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	public static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
