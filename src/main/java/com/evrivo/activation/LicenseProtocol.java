/*
 * Builds license requests and encrypts parameter values with LicenseCipher under a fixed key.
 * LicenseRequest.addParam calls encryptString for each value flagged for encryption.
 */
package com.evrivo.activation;

import android.os.Build;

import java.io.UnsupportedEncodingException;

public class LicenseProtocol {
    public enum ProtocolVersion {
        V3, V4, V5;

        /**
         * Gives the number sent as the protocol parameter, e.g. V5 becomes 5; -1 is unreachable
         * for the three constants.
         */
        public int toNumber() {
            switch (this) {
                case V3:
                    return 3;
                case V4:
                    return 4;
                case V5:
                    return 5;
                default:
                    return -1;
            }
        }
    }

	public static LicenseRequest createRequest(SerialProvider identity, String uuid, ProtocolVersion version) {
		return buildRequest(identity, uuid, version);
	}
	
	private static byte[] createKey() {
		// Each byte is computed from its index alone, so every call yields the same key.
		byte[] key = new byte[56];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) ((i * i * i - i * 2 * i + i * 7) % 256);
        }
        return key;
    }

	/**
	 * Returns null when encrypt returns null; UTF-8 is always supported by Java, so the catch does
	 * not fire.
	 */
	public static byte[] encryptString(String s, boolean encrypt) {
		byte[] result = null;
		try {
			result = encrypt(s.getBytes("UTF-8"), encrypt);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static byte[] encrypt(byte[] b, boolean encrypt) {
    	LicenseCipher coder = new LicenseCipher();
    	try {
    		coder.setKey(createKey());
    		return coder.process(b, encrypt);
    	} catch (RequestException e) {
    		e.printStackTrace();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return null;
    }
	
	private static LicenseRequest buildRequest(SerialProvider identity, String uuid, ProtocolVersion version) {
		LicenseRequest request = new LicenseRequest();
		request.setVersion(version);
		// p1 and p3 are encoded here and then encrypted and encoded again by addParam; protocol,
		// p2 and platform go as plain text, platform only for V5.
		String serial = identity.getSerial();
		request.addParam("protocol", String.valueOf(version.toNumber()), false);
		request.addParam("p1", LicenseCipher.encode(serial), true);
		request.addParam("p2", Build.MODEL, false);
		request.addParam("p3", LicenseCipher.encode(uuid), true);
        if (version == ProtocolVersion.V5)
            request.addParam("platform", "android", false);
		return request;
	}
}
