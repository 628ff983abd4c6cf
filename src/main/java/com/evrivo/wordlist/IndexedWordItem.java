/*
 * List item that keeps the index given at construction in a private field.
 */
package com.evrivo.wordlist;

public class IndexedWordItem extends BaseListItem {
    private int index;

    public IndexedWordItem(int index) {
        this.index = index;
    }
}
