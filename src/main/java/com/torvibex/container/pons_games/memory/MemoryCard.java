/*
 * One card of the memory game: its pair index, its text, its view, and whether it is face up or
 * already removed.
 */
package com.torvibex.container.pons_games.memory;

import android.view.View;

public class MemoryCard {
    int index;
    String text;
    View view;
    boolean faceUp;
    boolean removed = false;

    public MemoryCard(int index, String text, View view) {
        this.index = index;
        this.text = text;
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
