package com.torvibex.container.spell_game;

/**
 * The lists a word of the spelling game's results can be toggled in.
 */
public class ResultsFragment {

    /**
     * Tells ToastUtils.showWordListToast which list a toggle changed. StatisticsActivity uses
     * SPELLING.
     */
    public enum ToggleTarget {
        FAVOURITES,
        SPELLING
    }
}
