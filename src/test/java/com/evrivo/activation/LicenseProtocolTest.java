package com.evrivo.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.Build;

import com.torvibex.container.MediaMountWatcher;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The serial licence protocol: request encoding, the stand-in server's answers and the error codes. */
@RunWith(RobolectricTestRunner.class)
public class LicenseProtocolTest {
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
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return new String(LicenseProtocol.encrypt(data, false), "UTF-8");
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
		Uri v4 = Uri.parse(LicenseProtocol.createRequest(DEVICE, "A1DEEN-12345", LicenseProtocol.ProtocolVersion.V4).buildUrl());
		assertEquals("4", v4.getQueryParameter("protocol"));
		assertEquals(null, v4.getQueryParameter("platform"));
		assertEquals("00ff7f", LicenseCipher.encode(new byte[]{0, -1, 127}));
		try {
			new LicenseCipher().process(new byte[]{1}, true);
			fail();
		} catch (RequestException expected) {
		}
	}

	@Test
	public void answersOfTheServerAndItsAbsence() throws Exception {
		LicenseServerStub server = new LicenseServerStub();
		System.setProperty("license.server.url", server.url());
		LicenseResult refused = new LicenseChecker(DEVICE).checkLicense("A1DEEN-12345");
		assertEquals(LicenseResult.ErrorCode.NO_ERROR, refused.getErrorCode());
		SerialResponseV5 response = (SerialResponseV5) refused.getResponse();
		assertEquals(SerialResponseV4.Status.REJECTED, response.getStatus());
		assertFalse(response.isLoaded());
		LicenseRequest v3 = LicenseProtocol.createRequest(DEVICE, "A1DEEN-12345", LicenseProtocol.ProtocolVersion.V3);
		assertTrue(new ActivationClient().fetch(v3).getResponse() instanceof SerialResponseV3);
		server.stop();
		assertEquals(LicenseResult.ErrorCode.IO_ERROR, new LicenseChecker(DEVICE).checkLicense("A1DEEN-12345").getErrorCode());
		// an error element in the answer marks the response as loaded, which activation reports as a server error
		assertTrue(((SerialResponseV4) new SerialResponseV5().parse(new ByteArrayInputStream("<response><error code=\"3\"/></response>".getBytes("UTF-8")))).isLoaded());
	}
}
