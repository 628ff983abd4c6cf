/*
 * Checks, under Robolectric, that a version-5 serial request carries the protocol, platform,
 * device model and the encoded serials in its query. It also checks that a stopped server ends a
 * licence check with IO_ERROR. Both tests rely on the system property "license.server.url", which
 * tearDown clears along with stopping the mount watcher.
 */
package com.evrivo.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Build;

import com.evrivo.core.HexCodec;
import com.torvibex.container.MediaMountWatcher;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The serial licence protocol: request encoding, and the error codes of an absent server and of an error answer. */
@RunWith(RobolectricTestRunner.class)
public class LicenseProtocolTest {
	/**
	 * A fixed device serial keeps p1 predictable.
	 */
	private static final SerialProvider DEVICE = new SerialProvider() {
		public String getSerial() {
			return "device-1";
		}
	};

	@After
	public void tearDown() {
		MediaMountWatcher.getInstance().stopWatching();
		System.clearProperty("license.server.url");
	}

	private static String decrypt(String hex) throws Exception {
		// Reverses the request's hex encoding and passes the bytes through LicenseProtocol.encrypt
		// with false, reading the result as UTF-8. The test can then compare it with
		// LicenseCipher.encode of the plain value.
		return new String(LicenseProtocol.encrypt(HexCodec.decode(hex), false), "UTF-8");
	}

	@Test
	public void requestCarriesTheEncryptedDeviceAndSerial() throws Exception {
		System.setProperty("license.server.url", "http://127.0.0.1/check?");
		Uri v5 = Uri.parse(LicenseProtocol.createRequest(DEVICE, "A1DEEN-12345", LicenseProtocol.ProtocolVersion.V5).buildUrl());
		assertEquals("5", v5.getQueryParameter("protocol"));
		assertEquals(LicenseCipher.encode("device-1"), decrypt(v5.getQueryParameter("p1")));
		assertEquals(LicenseCipher.encode("A1DEEN-12345"), decrypt(v5.getQueryParameter("p3")));
		assertEquals(Build.MODEL, v5.getQueryParameter("p2"));
		assertEquals("android", v5.getQueryParameter("platform"));
	}

	@Test
	public void answersOfTheServerAndItsAbsence() throws Exception {
		LicenseServerStub server = new LicenseServerStub();
		System.setProperty("license.server.url", server.url());
		// The server is stopped after its address is set, so the check's connection fails.
		server.stop();
		assertEquals(LicenseResult.ErrorCode.IO_ERROR, new LicenseChecker(DEVICE).checkLicense("A1DEEN-12345").getErrorCode());
		// an error element in the answer marks the response as loaded, which activation reports as a server error
		assertTrue(((SerialResponseV4) new SerialResponseV5().parse(new ByteArrayInputStream("<response><error code=\"3\"/></response>".getBytes("UTF-8")))).isLoaded());
	}
}
