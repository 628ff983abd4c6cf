/*
 * Static helpers: one turns a bitmap into encoded PNG text, and the other decides whether a
 * character counts as a word delimiter.
 */
package com.evrivo.translation;

import android.graphics.Bitmap;

import com.evrivo.core.BinaryEncoder;

import java.io.ByteArrayOutputStream;

public final class TranslationUtils{

    public static String encodeBitmap(Bitmap bitmap) {
        // The PNG bytes are buffered in memory and handed whole to BinaryEncoder.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored */, buffer);
        return BinaryEncoder.encode(buffer.toByteArray());
    }

    public static boolean isDelimiter(char c) {
        // Besides ASCII whitespace and punctuation, both apostrophes, a few single code points and
        // several CJK and fullwidth ranges count as delimiters. No ASCII letter or digit does.
        return c == ' ' || c == '\n' || c == '\t' ||
               c == '.' || c == ',' || c == '!' || c == '?' || c == ';' || c == ':' ||
               c == '(' || c == ')' ||
               c == '~' || c == '/' || c == '[' || c == ']' || c == '<' || c == '>' ||
               //non-breakable space and some entities
               c == 160 || c == 8226 || c == 183 || c == 12539 || c == 65440 ||
               c == '\'' || c == '\u2019' ||
               (c >= 0x3000 && c <= 0x3020) ||    // some unicode quotes, parentheses e.t.c.
               (c >= 0xFF01 && c <= 0xFF0F) ||    // other unicode characters
               (c >= 0xFF1A && c <= 0xFF20) ||
               (c >= 0xFF3B && c <= 0xFF40) ||
               (c >= 0xFF5B && c <= 0xFF65) ||
               (c >= 0xFFE0 && c <= 0xFFEE); //fullwidth and halfwidth symbol variants
    }
}
