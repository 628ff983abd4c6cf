/*
 * Pairs a source Language with a target Language and converts between that pair and its text
 * forms. The String constructor parses two-letter and four-letter codes, and the to*String methods
 * rebuild text from the Language getters. equals and hashCode let keys serve as map keys.
 */
package com.evrivo.core;

import java.io.Serializable;

/**
 * Dictionary key on languages.
 */
public final class DictionaryKey implements Serializable{

    private static final long serialVersionUID = 1L;
    private Language first;
    private Language second;

    public DictionaryKey(int type1, int type2) {
        first = Language.fromId(type1);
        second = Language.fromId(type2);
    }

    public DictionaryKey(Language first, Language second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Key format converter (basic support forms).
     * @param key key String.
     */
    public DictionaryKey(String key) {
        // The character at index 2 (or 4 in the nine-character form) is skipped without a check,
        // so "en_de" parses like "en-de". Example: "AAAABBBB" splits at index 4 into "AAAA" and
        // "BBBB". Any other length leaves both languages null.
        if (key.length() == 5) { // PP-SS alpha-2
            first = Language.fromCode(key.substring(0, 2));
            second = Language.fromCode(key.substring(3, 5));
        } else if (key.length() == 8) { // PPPPSSSS alpha-4
            first = Language.fromCode(key.substring(0, 4));
            second = Language.fromCode(key.substring(4, 8));
        } else if (key.length() == 9) { // PPPP-SSSS alpha-4
            first = Language.fromCode(key.substring(0, 4));
            second = Language.fromCode(key.substring(5, 9));
        }
    }

    public final String toFullString() {
        return first.getName() + "-" + second.getName();
    }

    public final String toMidString() {
        return first.getFourCc() + "-" + second.getFourCc();
    }

    public final String toCompactString() {
        return first.getCompactName() + "-" + second.getCompactName();
    }

    public final String toSimpleString() {
        // Gives the same text as toCompactString and toString.
        return first.getCompactName() + "-" + second.getCompactName();
    }

    public Language getFirst() {
        return first;
    }

    public Language getLanguage() {
        // Returns the same value as getFirst.
        return first;
    }

    public Language getLanguageTo() {
        return second;
    }

    public String getName() {
        return toFullString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DictionaryKey) {
            DictionaryKey key = (DictionaryKey) obj;
            // Languages are compared by reference, so two keys are equal only when they hold the
            // very same Language objects in the same order.
            return key.getFirst() == first && key.getSecond() == second;
        } else {
            return false;
        }
    }

    public Language getSecond() {
        return second;
    }

    @Override
    public int hashCode() {
        // The hash is built from the four-character codes, so keys that hold the same Language
        // objects always hash alike.
        return toMidString().hashCode();
    }

    @Override
    public String toString() {
        return toCompactString();
    }
}
