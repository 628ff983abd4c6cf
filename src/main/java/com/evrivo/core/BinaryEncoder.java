package com.evrivo.core;

import android.util.Base64;

/**
 * Base64 text form of binary data (data: URLs, saved lists).
 */
public final class BinaryEncoder {

    private BinaryEncoder() {
    }

    public static String encode(byte[] data) {
        // NO_WRAP keeps the output on one line. DEFAULT in decode accepts both that and wrapped
        // input.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
