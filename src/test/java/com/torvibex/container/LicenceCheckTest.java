/*
 * Replaces the app's recorded signing signature, runs the launcher start, then polls the
 * catalogue's started activities until an implicit intent appears. It then checks that the licence
 * verifier reports not allowed, that the intent's action resolves to the market screen, and that
 * this screen shows its store button.
 */
package com.torvibex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.OpenMarketActivity;
import com.torvibex.security.LicenseVerifier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The licence check that the start runs for the sample catalogue, which has accounts: an app whose signature isn't the
 * catalogue's is refused, and the not-purchased page opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

	/**
	 * Stops the media watcher after each test so its watching does not outlive the test's
	 * application.
	 */
	@After
	public void tearDown() {
		MediaMountWatcher.getInstance().stopWatching();
	}

	@Test
	public void refusedLicenceOpensTheNotPurchasedPage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// This must run before start(), so the check that begins at launch sees the replaced
		// signature array in Robolectric's mutable package info.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("0badc0de")};
		Activity catalog = StartTest.start();
		Intent page = null;
		// Polls up to 100 rounds of 50 ms, about five seconds, because the refusal comes later.
		// Each round idles the main looper and drains started intents, keeping the first with a
		// null component, an implicit one, and skipping explicit ones.
		for (int i = 0; i < 100 && page == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			for (Intent started; page == null && (started = shadowOf(catalog).getNextStartedActivity()) != null; ) {
				if (started.getComponent() == null) page = started;
			}
		}
		assertFalse(LicenseVerifier.isAllowed());
		assertEquals(catalog.getPackageName() + ".NOT_PURCHASED_PAGE", page.getAction());
		// Resolving through the package manager checks that the manifest routes the action to the
		// market activity, not only that the action string matches.
		ResolveInfo target = catalog.getPackageManager().resolveActivity(page, 0);
		assertEquals(OpenMarketActivity.class.getName(), target.activityInfo.name);
		Activity market = Robolectric.buildActivity(OpenMarketActivity.class, page).setup().get();
		assertTrue(market.findViewById(R.id.open_store).isShown());
	}
}
