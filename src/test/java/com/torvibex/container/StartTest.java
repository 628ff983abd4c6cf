/*
 * Starts the app as the launcher would and checks the screens it reaches, and supplies helpers the
 * other tests share. start resolves the manifest's launch intent, builds the router, which
 * finishes at once, and returns the screen it started through GameScreens.next. texts flattens
 * visible TextViews into a '|'-joined string that the assertions compare against, so hidden views
 * never appear. Tests that write LastLaunchStore or preferences before calling start show which
 * record decides the screen the router reopens.
 */
package com.torvibex.container;

import static com.torvibex.container.games.GameScreens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.PhrasebookBranding3;
import com.evrivo.core.DictionaryVendors;
import com.torvibex.DismissibleSnackbar;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.games.GameScreens;
import com.torvibex.container.launch.LastLaunchStore;
import com.torvibex.container.launch.LaunchRouter;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The start: launcher, catalogue, opening a product, the drawer, the product page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The app's start as the launcher runs it: the manifest's launcher, then the screen it opens. */
	public static Activity start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Confirms that the manifest's launcher entry is the router, so every caller of start
		// follows the real launch path.
		assertEquals(LaunchRouter.class.getName(), launch.getComponent().getClassName());
		Activity router = Robolectric.buildActivity(LaunchRouter.class, launch).setup().get();
		// The router only dispatches: it starts the next screen and finishes during setup, and
		// next returns that screen.
		assertTrue(router.isFinishing());
		return next(router);
	}

	/**
	 * Depth-first over visible views only, so an invisible or gone view drops its whole subtree.
	 * Each TextView, Buttons included since Button extends TextView, adds its text and '|'; a
	 * dialog with a title, a message and an OK button gives "Error|The purchase failed.|OK|".
	 */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}

	static String screen(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** Clicks the drawer row of {@code type}, opening its group first when it is a child. */
	static void drawer(Activity activity, DrawerMenuItem type) {
		// Scans every group and every child and clicks every row whose type matches. A matching
		// child has its group expanded first, so it gets a row in the flat list. With no match
		// nothing is clicked and the method only idles.
		ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.left_drawer);
		ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			if (((DrawerItem) adapter.getGroup(g)).type == type) {
				drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), 0);
			}
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (((DrawerItem) adapter.getChild(g, c)).type == type) {
					drawer.expandGroup(g);
					drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
				}
			}
		}
		// Idling runs the work the click posted, such as starting a screen or showing a dialog,
		// before callers look for it.
		ShadowLooper.idleMainLooper();
	}

	static CatalogoFragment.Mode catalogMode(Activity catalog) {
		// Reads the mode field of the fragment in the content frame; the activity passed must be a
		// CatalogoActivity.
		return ((CatalogoFragment) ((CatalogoActivity) catalog).getSupportFragmentManager().findFragmentById(R.id.content_frame)).mode;
	}

	/** Each test gets a new application: the watcher's receiver goes with the one that registered it. */
	@After
	public void tearDown() {
		GameScreens.stopWatching();
	}

	@Test
	public void launcherOpensCatalogueWithSampleProducts() throws Exception {
		Activity catalog = start();
		assertTrue(catalog instanceof CatalogoActivity);
		String shown = screen(catalog);
		// The message argument prints the whole screen text when the assertion fails.
		assertTrue(shown, shown.contains("Sprachführer Englisch|Buy|Demo|Sprachführer Französisch|Buy|Demo|"));
	}

	@Test
	public void demoOfACatalogueProductOpensItsDemoWordList() throws Exception {
		Activity catalog = start();
		catalog.findViewById(R.id.demo).performClick();
		// Opening the demo finishes the catalogue, so the word list replaces it rather than
		// stacking on it.
		assertTrue(catalog.isFinishing());
		Activity words = next(catalog);
		assertTrue(words instanceof WordsActivity);
		assertEquals(LaunchApplication.EditionMode.DEMO, LaunchApplication.getCurrentMode());
		// the phrasebook's main screen lists the demo dictionary's topics
		assertEquals(1, ((ListView) words.findViewById(R.id.list)).getCount());
		String shown = screen(words);
		assertTrue(shown, shown.contains("Begrüßung|") && shown.contains("Sprachführer Englisch|"));
	}

	@Test
	public void productRowOpensProductPage() throws Exception {
		Activity catalog = start();
		ListView list = (ListView) catalog.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		Activity page = next(catalog);
		assertTrue(page instanceof ProductActivity);
		assertTrue(screen(page).startsWith("Sprachführer Französisch|Die wichtigsten Sätze für Reisen nach Frankreich, nach Themen geordnet, mit Wissenswertem über Land und Leute.|Buy|"));
	}

	@Test
	public void drawerItemOpensItsScreen() throws Exception {
		Activity catalog = start();
		drawer(catalog, DrawerMenuItem.SETTINGS);
		Activity settings = next(catalog);
		assertTrue(settings instanceof SettingsActivity);
		assertTrue(screen(settings).contains("List text size|Article text size|"));
	}

	// The rules the start rests on: which screen the launcher reopens, the brand, the licence snackbar.

	@Test
	public void nextStartReopensTheWordListOfTheProductUsedLast() throws Exception {
		// Opening a word list records it as the last launch, so the next start reopens it instead
		// of the catalogue.
		GameScreens.openWordList();
		Activity again = start();
		assertTrue(again instanceof WordsActivity);
		assertTrue(screen(again).contains("Sprachführer Englisch|"));
	}

	@Test
	public void catalogueOpenedFromTheWordListIsReopenedOnTheNextStart() throws Exception {
		Activity words = GameScreens.openWordList();
		drawer(words, DrawerMenuItem.FIND_DICTIONARY);
		assertTrue(next(words) instanceof CatalogoActivity);
		// as after the process ended: no open dictionary, no cached drawer items
		LaunchApplication.getInstance().releaseSession();
		BrandSpecs.resetCache();
		Activity again = start();
		assertTrue(again instanceof CatalogoActivity);
		assertTrue(screen(again).contains("Sprachführer Englisch|"));
		// the catalogue is the container's screen: its about page is the app's, not the closed dictionary's
		drawer(again, DrawerMenuItem.INFO_SOFTWARE);
		assertTrue(next(again) instanceof AboutActivity);
	}

	@Test
	public void launcherReopensManagedCatalogueAndSkipsUnknownProducts() throws Exception {
		LastLaunchStore.saveLastLaunch(LastLaunchStore.Screen.MANAGE, "5001");
		// A MANAGE record reopens the catalogue in manage mode; a WORDS record for an unknown code
		// falls back to the normal catalogue rather than failing.
		assertEquals(CatalogoFragment.Mode.MANAGE, catalogMode(start()));
		LastLaunchStore.saveLastLaunch(LastLaunchStore.Screen.WORDS, "no_such_product");
		assertEquals(CatalogoFragment.Mode.NORMAL, catalogMode(start()));
	}

	@Test
	public void brandIsTheOneTheCatalogueNames() {
		assertTrue(BrandSpecs.getInstance() instanceof PhrasebookBranding3);
		// parse maps a known name, given in lower case with spaces, to its constant, and both
		// unknown input and null to _DEFAULT.
		assertEquals(DictionaryVendors.Publisher.VAN_DALE_GROTE, DictionaryVendors.Publisher.parse("van dale-grote"));
		assertEquals(DictionaryVendors.Publisher._DEFAULT, DictionaryVendors.Publisher.parse("no such brand"));
		assertEquals(DictionaryVendors.Publisher._DEFAULT, DictionaryVendors.Publisher.parse(null));
	}

	@Test
	public void unlicensedSnackbarShowsOnlyAfterTheLicenceWasRefused() throws Exception {
		Activity catalog = start();
		// Idling lets the start's licence handling run; while the licence has not been refused, no
		// screen is started.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(catalog).getNextStartedActivity());
		// Committing lvl_allow=false into the ProductState preferences before the next start makes
		// that start launch the snackbar screen.
		PreferenceGroup.getPrefsWithMode(catalog, PreferenceGroup.ProductState, true).edit().putBoolean("lvl_allow", false).commit();
		Activity again = start();
		ShadowLooper.idleMainLooper();
		assertEquals(DismissibleSnackbar.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void restoreFromTheDrawerWithNothingBoughtSaysSoInADialog() throws Exception {
		Activity catalog = start();
		drawer(catalog, DrawerMenuItem.MY_DICTIONARIES_RESTORE);
		// the store answers on a background thread while the progress shows
		GameScreens.idleUntil(() -> !texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("Restoring"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("No purchases were found.|Missing purchases?|OK|", texts(dialog.getWindow().getDecorView()));
		// The OK button is found by its text and clicked, which must dismiss the dialog.
		ArrayList<View> ok = new ArrayList<>();
		dialog.getWindow().getDecorView().findViewsWithText(ok, "OK", View.FIND_VIEWS_WITH_TEXT);
		ok.get(0).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}
}
