/*
 * Holds one word's spelling-game statistics, with an accuracy percentage derived from its answer
 * counts.
 */
package com.torvibex.container.spell_game;

public class WordStat {
    public int id;
    public String word;
    public int correct, wrong;
    public byte percent;
    public boolean selected;

    public WordStat(int id, String word, int correct, int wrong, boolean selected) {
        this.id = id;
        this.word = word;
        this.correct = correct;
        this.wrong = wrong;
        // Integer division rounds down: 2 correct and 1 wrong give 66, and no answers give 0.
        this.percent = (byte) (correct + wrong == 0 ? 0 : (correct * 100 / (correct + wrong)));
        this.selected = selected;
    }
}
