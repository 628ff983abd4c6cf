package com.torvibex.container.spell_game;

import android.support.v4.app.Fragment;

/**
 * Results of the spelling game; a word of the results can be toggled in one of these lists.
 */
public class ResultsFragment extends Fragment {

    public enum ToggleTarget {
        FAVOURITES,
        SPELLING
    }
}
