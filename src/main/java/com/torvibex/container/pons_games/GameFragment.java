/*
 * Base for game fragments: on attach it keeps its host as a GameActivity, so any other host throws
 * ClassCastException.
 */
package com.torvibex.container.pons_games;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class GameFragment extends Fragment {

    public GameActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (GameActivity) activity;
    }
}
