package com.torvibex.security.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import com.torvibex.container.games.GameScreens;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shdd.android.components.activation.http.SaltHasher;

/** The trial request against the trial server's stand-in (HTTPS; it refuses every request). */
@RunWith(RobolectricTestRunner.class)
public class TrialTest {

	@After
	public void tearDown() {
		GameScreens.stopWatching();
	}

	@Test
	public void trialRequestIsSentSignedAndRefused() throws Exception {
		TrialServerStub server = new TrialServerStub();
		SSLSocketFactory deviceTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
		System.setProperty("trial.server.url", server.url());
		HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingContext().getSocketFactory());
		try {
			assertFalse(TrialManager.getInstance().setParams(new String[]{"anna@example.org", "bob@example.org"}, 1001, 7, "POST"));
			assertEquals(1, server.requests.size());
			String request = server.requests.get(0);
			assertTrue(request, request.startsWith("POST /application/product/release/email/activation "
					+ SaltHasher.hashWithSalt("anna@example.org1001", "SALT_PLACEHOLDER") + " {"));
			JSONObject body = new JSONObject(request.substring(request.indexOf('{')));
			assertEquals("anna@example.org", body.getString("customerEmail"));
			assertEquals(1001, body.getInt("pdahpcId"));
			assertEquals(7, body.getInt("accessDuration"));
			assertFalse(TrialManager.getInstance().isTrialActual());
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(deviceTrust);
			System.clearProperty("trial.server.url");
			server.stop();
		}
	}
}
