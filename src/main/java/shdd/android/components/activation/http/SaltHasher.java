/*
 * Hashes a value with a salt by applying SHA-512 to "data{salt}" and returning lowercase hex.
 * Every failure is wrapped in a HashException.
 */
package shdd.android.components.activation.http;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SaltHasher {
    static public String hashWithSalt (String data, String salt) throws HashException {
        // Braces mark the salt in the hashed text, so a salt containing them is rejected.
        if (salt.contains ("{") || salt.contains ("}"))
            throw new HashException ("Salt cant contains /'{/' or /'}/'");

        try {
            return toHex (digest (data + "{" + salt + "}", "SHA-512"));
        } catch (NoSuchAlgorithmException e) {
            throw new HashException ("SHA-512 algorithm not supported", e);
        } catch (Exception e) {
            throw new HashException ("General exception", e);
        }
    }

    static private String toHex (byte[] bytes) {
        // The output is zero-padded to two hex digits per byte, so a 64-byte digest always gives
        // 128 characters even when its leading bytes are zero.
        return String.format ("%0" + (bytes.length * 2) + 'x', new BigInteger (1, bytes));
    }

    static private byte[] digest (String data, String algorithm) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance (algorithm);
        digest.reset ();
        // getBytes uses the platform default charset, so non-ASCII input hashes differently
        // wherever that charset differs.
        return digest.digest (data.getBytes ());
    }

    public static class HashException extends Exception {
        public HashException (String detailMessage) {
            super (detailMessage);
        }

        public HashException (String detailMessage, Exception cause) {
            super (detailMessage, cause);
        }
    }
}
