/*
 * Declares an offset, a count and entry text looked up by index.
 */
package com.evrivo.wordlist;

public interface WordSource {
    int getOffset();

    int getCount();

    String getEntryText(int index, int monitor);
}
