// Stand-in for the licensing library (not served): the stand-in keeps no licence answers, so nothing is obfuscated.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    /**
     * Arguments are ignored; the library derives its AES key from them.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
