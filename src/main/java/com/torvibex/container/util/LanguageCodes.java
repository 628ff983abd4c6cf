package com.torvibex.container.util;

/**
 * Language codes packed as four-character codes.
 */
public class LanguageCodes {

    /** Packs up to four characters of the code into an int, first character highest. */
    public static int packFourCc(String code) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result = (result << 8) | (code != null && i < code.length() ? code.charAt(i) & 0xff : 0);
        }
        return result;
    }
}
