/*
 * Opens the entries of the drawer's Info group through GameScreens.navigate or
 * DrawerActions.navigate and checks what each shows or starts. These are the about page of the
 * open dictionary or of the app, the help text and the irregular verbs asset. They also include a
 * mail intent for reporting a problem and a rating link. Most pages are read back from the HTML
 * last loaded into a WebView as data.
 */
package com.torvibex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.drawer.DrawerActions;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.games.GameScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The information screens of the drawer's Info group, each with its text from the catalogue or the dictionary. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

	@After
	public void tearDown() {
		// Stops GameScreens' watching after each test so it doesn't reach the next one.
		GameScreens.stopWatching();
	}

	/**
	 * With id 0, the WebView is taken as the first child of content_frame. Otherwise it is looked
	 * up by the id. The result is the data of its last loadDataWithBaseURL call, so a page loaded
	 * by URL can't be read this way.
	 */
	static String page(Activity activity, int webViewId) {
		WebView web = (WebView) (webViewId != 0 ? activity.findViewById(webViewId)
				: ((android.view.ViewGroup) activity.findViewById(R.id.content_frame)).getChildAt(0));
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void aboutFromTheWordListDescribesTheOpenDictionary() throws Exception {
		// From the word list, this item opens the dictionary's own AboutActivity, which describes
		// the open dictionary.
		Activity about = GameScreens.navigate(GameScreens.openWordList(), DrawerMenuItem.INFO_SOFTWARE);
		assertTrue(about instanceof com.torvibex.dictionary.AboutActivity);
		String page = page(about, R.id.translate_web);
		assertTrue(page, page.contains("<body><p>Forms of English<br/>© Lexicon Works, 2017<br/><br/></p></body>"));
	}

	@Test
	public void aboutLeavesTheTopicsListOpen() throws Exception {
		Activity topics = GameScreens.openWordList();
		com.evrivo.core.Dictionary dictionary = ((com.torvibex.dictionary.LaunchApplication) topics.getApplication()).getSession(topics).getCurrentDictionary();
		// The current list is noted before the about screen opens, so the test can show that
		// opening it leaves the list unchanged.
		int list = dictionary.getCurrentListId();
		GameScreens.navigate(topics, DrawerMenuItem.INFO_SOFTWARE);
		assertEquals(list, dictionary.getCurrentListId());
	}

	@Test
	public void aboutFromTheCatalogueShowsTheAppsAboutText() throws Exception {
		// From the catalogue, the same item opens the container's AboutActivity with the app's own
		// text.
		Activity about = GameScreens.navigate(StartTest.start(), DrawerMenuItem.INFO_SOFTWARE);
		assertTrue(about instanceof AboutActivity);
		assertTrue(page(about, 0).contains("<body><h3>Phrasebooks</h3><p>Everyday phrases for travellers, with their translations.</p></body>"));
	}

	@Test
	public void helpShowsTheCataloguesHelpText() throws Exception {
		Activity help = GameScreens.navigate(StartTest.start(), DrawerMenuItem.INFO_HELP);
		assertTrue(help instanceof HelpActivity);
		assertTrue(page(help, 0).contains("<h3>Hilfe</h3><p>Tippen Sie auf einen Satz, um seine Übersetzung zu sehen.</p>"));
	}

	@Test
	public void irregularVerbsShowTheEnglishVerbsWithTheirForms() throws Exception {
		Activity verbs = GameScreens.navigate(GameScreens.openWordList(), DrawerMenuItem.IRREGULAR_VERBS);
		assertEquals("Irregular verbs", ((com.torvibex.container.irr_verbs.IrregularVerbsHtmlActivity) verbs).getSupportActionBar().getTitle());
		// The verbs page is loaded by URL rather than as data, so the test checks the URL and then
		// reads the asset itself.
		WebView web = (WebView) ((android.view.ViewGroup) verbs.findViewById(R.id.content_frame)).getChildAt(0);
		assertEquals("file:///android_asset/irr_verbs.html", shadowOf(web).getLastLoadedUrl());
		// The \A delimiter matches only at the input's start, so the Scanner returns the whole
		// asset as one token.
		String page = new java.util.Scanner(verbs.getAssets().open("irr_verbs.html"), "UTF-8").useDelimiter("\\A").next();
		assertTrue(page, page.contains("<tr><td>go</td><td>went</td><td>gone</td></tr>"));
	}

	@Test
	public void reportProblemWritesToTheCataloguesSupportAddressWithTheDeviceInfo() throws Exception {
		Activity catalog = StartTest.start();
		DrawerActions.navigate(null, catalog, DrawerMenuItem.INFO_REPORT_PROBLEM);
		// The report is a SENDTO intent, and its mailto part carries the subject and body as query
		// text.
		Intent mail = shadowOf(catalog).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		String mailto = mail.getData().getSchemeSpecificPart();
		assertTrue(mailto, mailto.startsWith("support@phrasebooks.example?subject=Sprachführer&body="));
		assertTrue(mailto, mailto.contains("Package name: com.langenscheidt.german.phrasebooks;"));
	}

	// The rule the rating rests on: the store app when it is installed, else the store's web page.

	@Test
	public void rateAppOpensTheStoreAppOnlyWhereItIsInstalled() throws Exception {
		Activity catalog = StartTest.start();
		// With no store app installed, the link is the store's http web page.
		DrawerActions.navigate(null, catalog, DrawerMenuItem.INFO_RATE_APP);
		assertEquals("http://market.android.com/details?id=com.langenscheidt.german.phrasebooks",
				shadowOf(catalog).getNextStartedActivity().getDataString());
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		// Installing the store package and a resolver for the market: URL makes the store app
		// reachable for that intent.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
		ResolveInfo storeActivity = new ResolveInfo();
		storeActivity.activityInfo = new ActivityInfo();
		storeActivity.activityInfo.packageName = store.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.langenscheidt.german.phrasebooks")), storeActivity);
		// The same item now opens the market: link in the store app.
		DrawerActions.navigate(null, catalog, DrawerMenuItem.INFO_RATE_APP);
		assertEquals("market://details?id=com.langenscheidt.german.phrasebooks", shadowOf(catalog).getNextStartedActivity().getDataString());
	}
}
