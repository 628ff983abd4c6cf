/*
 * Collects generated text in a single builder sized for 60000 characters up front; getText hands
 * back that builder itself, so later writes show through any earlier result.
 */
package com.evrivo.translation;

import java.util.Map;

/**
 * Text sink backed by a single {@link StringBuilder}.
 * <p/>
 * Besides appending, it can replace a segment enclosed by a begin and an end tag,
 * including both tags, with a replacement text.
 */
public class StringTextBuffer implements TextSink {

    private StringBuilder buffer;

    public StringTextBuffer() {
        buffer = new StringBuilder(60000);
    }

    @Override
    public MatchResult findSegment(String tagA, String tagB, String replacement) {
        // Pairs the first begin tag with the first end tag after it; if either is missing the
        // buffer is left untouched.
        int a = buffer.indexOf(tagA);
        if (a < 0) {
            return MatchResult.BEGIN_NOT_FOUND;
        }
        int b = buffer.indexOf(tagB, a + tagA.length());
        if (b < 0) {
            return MatchResult.END_NOT_FOUND;
        }
        buffer.replace(a, b + tagB.length(), replacement);
        return MatchResult.OK;
    }

    @Override
    public CharSequence getText() {
        return buffer;
    }

    @Override
    public void appendChar(char ch) {
        buffer.append(ch);
    }

    @Override
    public void appendFloat(float num) {
        buffer.append(num);
    }

    @Override
    public void appendInt(int num) {
        buffer.append(num);
    }

    @Override
    public void appendRange(CharSequence str, int start, int end) {
        buffer.append(str, start, end);
    }

    @Override
    public void appendText(String str) {
        buffer.append(str);
    }

    @Override
    public void appendEntry(String variant, String value) {
        // Only the last occurrence of variant is replaced; with no occurrence the buffer is
        // unchanged.
        int i = buffer.lastIndexOf(variant);
        if (i != -1) {
            buffer.replace(i, i + variant.length(), value);
        }
    }

    @Override
    public void appendMap(Map<String, String> variants, String start) {
        // Keys are searched from just past the first occurrence of start, or from 0 when start is
        // null; a missing start marker skips every replacement. Each key replaces only its first
        // hit, in the map's iteration order.
        int startIdx = 0;
        if (start != null) {
            startIdx = buffer.indexOf(start);
            if (startIdx < 0) {
                return;
            }
            startIdx += start.length();
        }

        for (String variant : variants.keySet()) {
            final String value = variants.get(variant);
            final int i = buffer.indexOf(variant, startIdx);
            if (i >= 0) {
                buffer.replace(i, i + variant.length(), value);
            }
        }
    }

    @Override
    public void setPosition(int position) {
        // Removes position characters from the end: length 10 and position 3 keep 7, and a
        // position beyond the length empties the buffer.
        int len = buffer.length() - position;
        if (len < 0) {
            len = 0;
        }
        buffer.setLength(len);
    }

}
