/*
 * Encrypts or decrypts licence data with Blowfish in ECB mode with PKCS5 padding, using the key
 * set beforehand, and turns bytes or UTF-8 text into hex through HexCodec.
 */
package com.evrivo.activation;

import com.evrivo.core.HexCodec;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Block cipher of the licence protocol (Blowfish, up to 56-byte keys) and the hex text form in
 * which request values travel.
 */
public class LicenseCipher {
    private SecretKeySpec key;

    public void setKey(byte[] key) {
        this.key = new SecretKeySpec(key, "Blowfish");
    }

    public byte[] process(byte[] data, boolean encrypt) throws RequestException {
        // setKey must come first; until then every call fails with RequestException.
        if (key == null) {
            throw new RequestException("no key");
        }
        try {
            // A new Cipher on each call, so calls share only the key.
            final Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Bad keys, padding or lengths surface as a RequestException carrying the exception's
            // text.
            throw new RequestException(e.toString());
        }
    }

    public static String encode(byte[] data) {
        return HexCodec.encode(data);
    }

    public static String encode(String s) {
        try {
            return encode(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
