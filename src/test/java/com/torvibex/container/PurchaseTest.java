/*
 * Exercises buying from the catalogue and the product page and restoring from the drawer, and
 * checks which billing answer leads to which dialog. A Buy click starts the store screen for a
 * result. answerPurchase builds that screen from the captured intent, lets it finish and hands its
 * result code and intent back to the caller, which then shows the outcome. dialogText, awaitDialog
 * and button are reused by the login and serial tests.
 */
package com.torvibex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.games.GameScreens;
import com.torvibex.vending.BillingClient;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Buy and restore from the app's start: the store stand-in answers unpaid and has nothing to restore. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	@After
	public void tearDown() {
		GameScreens.stopWatching();
	}

	/**
	 * Flattens the latest dialog's visible texts, each followed by '|'; when no dialog was shown
	 * it gives "", so callers compare strings without handling null.
	 */
	static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null ? "" : StartTest.texts(dialog.getWindow().getDecorView());
	}

	/** Idles the main looper until the latest dialog starts with {@code text}. */
	static void awaitDialog(String text) throws Exception {
		GameScreens.idleUntil(() -> dialogText().startsWith(text));
	}

	/**
	 * Depth-first search returning the first Button whose text equals text exactly, or null when
	 * none does; contentEquals compares the CharSequence's characters, so styled text still
	 * matches.
	 */
	static Button button(View view, String text) {
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Runs the store screen that {@code from} started for its purchase and hands the store's answer back. */
	static void answerPurchase(Activity from) throws Exception {
		// Takes the next activity started for a result; its request code must be the one the
		// purchase flow uses, or the result would not be matched.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(666, started.requestCode);
		Activity store = Robolectric.buildActivity(BillingClient.PurchaseActivity.class, started.intent).setup().get();
		// The store screen finishes during setup with its result already set, so its code and
		// intent can be read at once.
		assertTrue(store.isFinishing());
		// Delivers the store's result to the caller as the system would; idling then runs the
		// handling that shows the outcome dialog.
		shadowOf(from).receiveResult(started.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void buyInTheCatalogueIsAnsweredUnpaid() throws Exception {
		Activity catalog = StartTest.start();
		catalog.findViewById(R.id.buy).performClick();
		answerPurchase(catalog);
		// An unpaid answer shows the generic error and leaves product 5001 locked, with an unknown
		// purchase type.
		assertEquals("Error|The purchase failed.|OK|", dialogText());
		assertFalse(ProductCatalog.getInstance().getProduct("5001").isUnlocked());
		assertSame(PurchaseType.UNKNOWN, PurchaseType.typeOf(ProductCatalog.getInstance().getProduct("5001")));
	}

	@Test
	public void buyOnTheProductPageIsAnsweredUnpaid() throws Exception {
		Activity catalog = StartTest.start();
		ListView list = (ListView) catalog.findViewById(android.R.id.list);
		// Clicks position 1, the second row, which opens that product's page; its Buy button is
		// found by label.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Activity page = GameScreens.next(catalog);
		button(page.getWindow().getDecorView(), "Buy").performClick();
		answerPurchase(page);
		assertEquals("Error|The purchase failed.|OK|", dialogText());
		assertFalse(ProductCatalog.getInstance().getProduct("5001").isUnlocked());
	}

	@Test
	public void restoreInTheDrawerFindsNothing() throws Exception {
		Activity catalog = StartTest.start();
		StartTest.drawer(catalog, DrawerMenuItem.MY_DICTIONARIES_RESTORE);
		// Waits on the dialog's leading text because the restore answer arrives after the click.
		awaitDialog("No purchases were found.|Missing purchases?|");
		assertFalse(ProductCatalog.hasOwnedProduct());
	}

	// The rules of the purchase flow: which store answer gives which outcome.

	@Test
	public void storeAnswersOtherThanPaidShowTheirMessageOrNothing() throws Exception {
		Activity catalog = StartTest.start();
		catalog.findViewById(R.id.buy).performClick();
		// The store screen is skipped here: crafted results are delivered directly, one per store
		// answer the caller handles.
		Intent store = shadowOf(catalog).getNextStartedActivityForResult().intent;
		shadowOf(catalog).receiveResult(store, Activity.RESULT_CANCELED, new Intent().putExtra("BILLING_RESULT",
				new BillingClient.BillingResult(BillingClient.ResponseCode.USER_CANCELED, new ArrayList<BillingClient.PurchaseInfo>())));
		ShadowLooper.idleMainLooper();
		// A user cancel shows no dialog at all; dialogText gives "" because none has been shown
		// yet in this test.
		assertEquals("", dialogText());

		catalog.findViewById(R.id.buy).performClick();
		store = shadowOf(catalog).getNextStartedActivityForResult().intent;
		shadowOf(catalog).receiveResult(store, Activity.RESULT_CANCELED, new Intent().putExtra("BILLING_RESULT",
				new BillingClient.BillingResult(BillingClient.ResponseCode.ITEM_UNAVAILABLE, new ArrayList<BillingClient.PurchaseInfo>())));
		ShadowLooper.idleMainLooper();
		assertEquals("Error|This item is not available.|OK|", dialogText());

		// a store answer without its result counts as failed
		catalog.findViewById(R.id.buy).performClick();
		store = shadowOf(catalog).getNextStartedActivityForResult().intent;
		// A null result intent carries no BILLING_RESULT extra and is handled as a failed
		// purchase.
		shadowOf(catalog).receiveResult(store, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();
		assertEquals("Error|The purchase failed.|OK|", dialogText());
		assertFalse(ProductCatalog.getInstance().getProduct("5001").isUnlocked());
	}
}
