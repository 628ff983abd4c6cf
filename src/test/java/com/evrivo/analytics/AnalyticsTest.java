/*
 * Runs against the application Robolectric creates, whose start builds the analytics engine. It
 * checks that this engine is the Google Analytics tracker with the expected tracking id and that
 * screen names reach the tracker. It also checks that the consent preference switches the tracker
 * off and on, and how catalogue type names are parsed. The private tracker is read by reflection.
 */
package com.evrivo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.evrivo.preferences.Preferences;
import com.torvibex.container.games.GameScreens;
import com.torvibex.dictionary.LaunchApplication;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Analytics as the app's start sets them up (LaunchApplication.onCreate: Analytics.create). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Before
	public void setUp() {
		// Dry-run mode keeps the library from sending hits during tests.
		GoogleAnalytics.getInstance(LaunchApplication.getInstance()).setDryRun(true);
	}

	@After
	public void tearDown() {
		GameScreens.stopWatching();
	}

	private static Tracker tracker(Analytics engine) throws Exception {
		// Reads GoogleAnalyticsTracker's private field "tracker"; null means no tracker is
		// running.
		Field field = GoogleAnalyticsTracker.class.getDeclaredField("tracker");
		field.setAccessible(true);
		return (Tracker) field.get(engine);
	}

	@Test
	public void appStartStartsGoogleAnalyticsWithTheAppsTracker() throws Exception {
		Analytics engine = LaunchApplication.getInstance().getEngine();
		assertTrue(engine instanceof GoogleAnalyticsTracker);
		assertEquals("UA-00000000-1", tracker(engine).get("&tid"));
		engine.trackScreen("Catalog");
		// trackScreen sets the screen name "&cd" on the tracker.
		assertEquals("Catalog", tracker(engine).get("&cd"));
	}

	// The rules analytics rest on: the user's consent, and the type the catalogue names.

	@Test
	public void analyticsStopWhenTheUserWithdrawsConsent() throws Exception {
		Analytics engine = LaunchApplication.getInstance().getEngine();
		// commit writes synchronously, so start reads the new value.
		Preferences.getPreferences().edit().putBoolean("ga_adjustment", false).commit();
		engine.start();
		assertNull(tracker(engine));
		Preferences.getPreferences().edit().putBoolean("ga_adjustment", true).commit();
		engine.start();
		assertEquals("UA-00000000-1", tracker(engine).get("&tid"));
	}

	@Test
	public void catalogueNamesTheAnalyticsTypeInLowerCaseOnly() {
		assertEquals(Analytics.AnalyticsType.APPSFLYER, Analytics.AnalyticsType.parse("appsflyer", Analytics.AnalyticsType.GA));
		assertEquals(Analytics.AnalyticsType.GA, Analytics.AnalyticsType.parse("ga", Analytics.AnalyticsType.NO_ANALYTICS));
		// Only lower-case names match: "GA" falls back to the given default, as does the empty
		// string.
		assertEquals(Analytics.AnalyticsType.NO_ANALYTICS, Analytics.AnalyticsType.parse("GA", Analytics.AnalyticsType.NO_ANALYTICS));
		assertEquals(Analytics.AnalyticsType.GA, Analytics.AnalyticsType.parse("", Analytics.AnalyticsType.GA));
	}
}
