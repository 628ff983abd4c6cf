/*
 * Checks the trial flow of the sample catalogue against a local HTTPS server that refuses every
 * request. setUp points the app at that server through a system property, installs a socket
 * factory that trusts it and gives the app an account; tearDown undoes each of these. The test
 * expects a GET for the trial state on start, keyed by a salted hash of the account's email. After
 * Try is tapped it expects a POST whose JSON body names the email, 5001 and a 7-day duration,
 * followed by a failure toast and no active trial.
 */
package com.torvibex.security.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.DialogFactory;
import com.torvibex.container.games.GameScreens;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shdd.android.components.activation.http.SaltHasher;

/** The trial of the sample catalogue (7 days) for a user with a Google account, against the trial server's stand-in (HTTPS; it refuses every request). */
@RunWith(RobolectricTestRunner.class)
public class TrialTest {
	private TrialServerStub server;
	private SSLSocketFactory deviceTrust;

	@Before
	public void setUp() throws Exception {
		server = new TrialServerStub();
		// The default socket factory is process-wide, so it is kept here for tearDown to restore;
		// otherwise later tests would inherit the trusting one.
		deviceTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
		System.setProperty("trial.server.url", server.url());
		// The app's HTTPS calls use the default factory, so replacing it with one that trusts the
		// local server's certificate lets those calls reach the server.
		HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingContext().getSocketFactory());
		Application app = RuntimeEnvironment.getApplication();
		// The app reads the account through AccountManager, which requires GET_ACCOUNTS to be
		// granted.
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		shadowOf(AccountManager.get(app)).addAccount(new Account("anna@example.org", "com.google"));
	}

	@After
	public void tearDown() {
		GameScreens.stopWatching();
		HttpsURLConnection.setDefaultSSLSocketFactory(deviceTrust);
		System.clearProperty("trial.server.url");
		server.stop();
	}

	@Test
	public void trialStateIsAskedOnStartAndTheTrialIsRefused() throws Exception {
		ActionBarActivity words = (ActionBarActivity) GameScreens.openWordList();
		// The trial-state request happens in the background on start; the test waits until the
		// server has recorded exactly one request.
		GameScreens.idleUntil(() -> server.requests.size() == 1);
		// The key is the salted hash of the email with 5001 appended.
		String key = SaltHasher.hashWithSalt("anna@example.org5001", "SALT_PLACEHOLDER");
		// A recorded request is method, path, key and body separated by spaces; the GET has no
		// body, hence the trailing space.
		assertEquals("GET /application/product/release/email/activation " + key + " ", server.requests.get(0));

		// "Try" in the trial dialog, shown as the screens of a product show it on a first launch
		Dialog dialog = DialogFactory.showCommonDialog(words, words.getString(R.string.trial_good_message_title), null);
		dialog.findViewById(R.id.trial).performClick();
		GameScreens.idleUntil(() -> !dialog.isShowing());
		// The server refuses the request, so the dialog closes and a toast says the trial could
		// not be obtained.
		assertEquals(words.getString(R.string.fail_to_get_trial), ShadowToast.getTextOfLatestToast());
		String request = server.requests.get(1);
		assertTrue(request, request.startsWith("POST /application/product/release/email/activation " + key + " {"));
		// The JSON body starts at the first brace of the recorded line.
		JSONObject body = new JSONObject(request.substring(request.indexOf('{')));
		assertEquals("anna@example.org", body.getString("customerEmail"));
		assertEquals(5001, body.getInt("pdahpcId"));
		assertEquals(7, body.getInt("accessDuration"));
		// The refused request leaves no active trial.
		assertFalse(TrialManager.getInstance().isTrialActual());
	}
}
