/*
 * Turns bytes into lowercase hex text, two digits per byte with the high nibble first, and parses
 * such text back into bytes.
 */
package com.evrivo.core;

/**
 * Hex text form of binary data, for values kept in preferences.
 */
public final class HexCodec {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexCodec() {
    }

    public static String encode(byte[] data) {
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask after the shift drops the sign bits, so byte -1 (0xff) gives index 15 and
            // "ff" rather than a negative index.
            chars[i * 2] = DIGITS[(data[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = DIGITS[data[i] & 0x0f];
        }
        return new String(chars);
    }

    public static byte[] decode(String text) {
        // An odd length drops the last character, so "abc" gives one byte.
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }
}
