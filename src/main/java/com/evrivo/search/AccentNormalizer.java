/*
 * Folds a fixed set of grave- and acute-accented vowels to plain letters so lookups can retry a
 * word without accents. normalize first finds the earliest character in U+00C0–U+00FF and returns
 * the word untouched when there is none. Otherwise it replaces mapped characters from that index
 * on, leaving other Latin-1 letters such as "ñ" as they are.
 */
package com.evrivo.search;

import java.util.HashMap;
import java.util.Map;

public class AccentNormalizer {
    private Map<Character, String> replacements;
    
    public AccentNormalizer() {
        replacements = new HashMap<Character, String>();
        replacements.put('À', "A");
        replacements.put('à', "a");
        replacements.put('È', "E");
        replacements.put('É', "E");
        replacements.put('è', "e");
        replacements.put('é', "e");
        replacements.put('Ì', "I");
        replacements.put('ì', "i");
        replacements.put('Ò', "O");
        replacements.put('Ó', "O");
        replacements.put('ò', "o");
        replacements.put('ó', "o");
        replacements.put('Ù', "U");
        replacements.put('ù', "u");
    }
    
    private String replaceAccents(String word, int startPos) {
        StringBuilder b = new StringBuilder(word);
        int length = b.length();
        for (int i = startPos; i < length; i++) {
            int c = b.codePointAt(i);
            if (isLatinAccentRange(c)) { 
                String replacement = replacements.get(b.charAt(i));
                if (replacement != null) {
                    // Each replacement swaps one letter for one letter, so the length and loop
                    // bounds stay valid; "città" becomes "citta".
                    b.replace(i, i + 1, replacement);
                }
            }
        }
        return b.toString();
    }
    
    private boolean isLatinAccentRange(int c) {
        return (c >= 0x00C0) && (c <= 0x00FF);
    }
    
    public String normalize(String word) {
        int pos = indexOfAccent(word);
        if (pos == -1) {
            return word;
        }
        return replaceAccents(word, pos);
    }
    
    public int indexOfAccent(String word) {
        int length = word.length();
        for (int i = 0; i < length; i++) {
            if (isLatinAccentRange(word.codePointAt(i))) {
                return i;
            }
        }
        return -1;
    }
}
