package com.torvibex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.langenscheidt.german.phrasebooks.R;
import com.evrivo.activation.LicenseServerStub;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.dialogs.EnterSerialDialog;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.games.GameScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Serial activation from the drawer of the sample catalogue, which offers serial entry (the first product's key is "DEEN"),
 * against the licence server's stand-in (it refuses every serial), and the phone-state permission it asks for first.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialActivationTest {
	private LicenseServerStub server;

	@Before
	public void setUp() throws Exception {
		server = new LicenseServerStub();
		// Points the activation client at the local server; cleared in tearDown.
		System.setProperty("license.server.url", server.url());
	}

	@After
	public void tearDown() throws Exception {
		MediaMountWatcher.getInstance().stopWatching();
		System.clearProperty("license.server.url");
		server.stop();
	}

	/** Opens the drawer's serial entry and types the four parts. */
	static EnterSerialDialog typeSerial(Activity catalog, String... parts) {
		StartTest.drawer(catalog, DrawerMenuItem.FIND_DICTIONARY_SERIAL);
		EnterSerialDialog dialog = (EnterSerialDialog) ShadowDialog.getLatestDialog();
		int[] ids = {R.id.part1, R.id.part2, R.id.part3, R.id.part4};
		for (int i = 0; i < parts.length; i++) ((EditText) dialog.findViewById(ids[i])).setText(parts[i]);
		return dialog;
	}

	/** The explanation shown before the phone-state prompt, or null. */
	static DialogFragment explanation(Activity activity) {
		// Null while no explanation is showing; the activity must be a FragmentActivity.
		return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(DialogTag.PHONE_STATE_EXPLANATION_TAG.name());
	}

	/** Agrees to the explanation and answers the system's prompt. */
	static void answerPhoneStatePrompt(Activity activity, int requestCode, boolean grant) {
		// Throws unless the explanation is showing; its positive button leads to the system
		// prompt.
		explanation(activity).getDialog().findViewById(R.id.common_dialog_btn_positive).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// The prompt is answered by calling onRequestPermissionsResult directly, with the flow's
		// own request code.
		activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.READ_PHONE_STATE},
				new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
	}

	/** Sends a serial of the product from the app's start, answers the phone-state prompt and waits for the server's refusal. */
	static Activity sendRefusedSerial(boolean grantPhoneState) throws Exception {
		Activity catalog = StartTest.start();
		// The first part carries the product line and key; "DEEN" is the first product's key.
		typeSerial(catalog, "A1DEEN", "12345", "67890", "13579").findViewById(R.id.ok).performClick();
		ShadowLooper.idleMainLooper();
		answerPhoneStatePrompt(catalog, 65520, grantPhoneState);
		PurchaseTest.awaitDialog("Error|This serial number is not valid.|");
		return catalog;
	}

	@Test
	public void serialIsRefusedByTheLicenceServer() throws Exception {
		sendRefusedSerial(true);
		// Exactly one query reached the server.
		assertEquals(1, server.queries.size());
		assertFalse(ProductCatalog.getInstance().getProduct("5001").isUnlocked());
		assertFalse(ProductCatalog.hasSerialProduct());
	}

	@Test
	public void emptyOrMalformedSerialIsRefusedWithoutAsking() throws Exception {
		Activity catalog = StartTest.start();
		EnterSerialDialog dialog = typeSerial(catalog, "", "", "", "");
		// OK stays disabled while every part is empty.
		assertFalse(dialog.findViewById(R.id.ok).isEnabled());
		// a serial of another line of products, and one whose key no product has
		for (String first : new String[]{"b1deen", "a1dexx"}) {
			dialog = typeSerial(catalog, first, "12345", "67890", "13579");
			dialog.findViewById(R.id.ok).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals("Error|This serial number is not valid.|OK|", PurchaseTest.dialogText());
		}
		assertNull(explanation(catalog));
		assertTrue(server.queries.isEmpty());
	}

	@Test
	public void deniedPhoneStateStillActivatesAndIsNotAskedAgain() throws Exception {
		Activity catalog = sendRefusedSerial(false);

		Dialog again = typeSerial(catalog, "A1DEEN", "12345", "67890", "13579");
		again.findViewById(R.id.ok).performClick();
		ShadowLooper.idleMainLooper();
		// After a denial the explanation isn't shown again and activation goes on without the
		// permission.
		assertNull(explanation(catalog));
		// Sending is asynchronous: wait for the second query, then check no third was sent.
		GameScreens.idleUntil(() -> server.queries.size() >= 2);
		assertEquals(2, server.queries.size());
	}
}
