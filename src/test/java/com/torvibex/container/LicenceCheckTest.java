package com.torvibex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.OpenMarketActivity;
import com.torvibex.security.LicenseVerifier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The licence check of a premium catalogue with accounts: the licensing stand-in refuses, and the not-purchased page opens. */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

	@After
	public void tearDown() throws Exception {
		MediaMountWatcher.getInstance().stopWatching();
		SerialActivationTest.catalogueExtra().remove("has_account");
		SerialActivationTest.catalogueExtra().remove("is_premium");
		System.clearProperty("backyard.server.url");
	}

	@Test
	public void refusedLicenceOpensTheNotPurchasedPage() throws Exception {
		SerialActivationTest.catalogueExtra().put("has_account", "true");
		SerialActivationTest.catalogueExtra().put("is_premium", "true");
		System.setProperty("backyard.server.url", "https://127.0.0.1:1/");
		Activity catalog = StartTest.start();
		Intent page = null;
		for (int i = 0; i < 100 && page == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			for (Intent started; page == null && (started = shadowOf(catalog).getNextStartedActivity()) != null; ) {
				if (started.getComponent() == null) page = started;
			}
		}
		assertFalse(LicenseVerifier.isAllowed());
		assertEquals(catalog.getPackageName() + ".NOT_PURCHASED_PAGE", page.getAction());
		ResolveInfo target = catalog.getPackageManager().resolveActivity(page, 0);
		assertEquals(OpenMarketActivity.class.getName(), target.activityInfo.name);
		Activity market = Robolectric.buildActivity(OpenMarketActivity.class, page).setup().get();
		assertTrue(market.findViewById(R.id.open_store).isShown());
	}
}
