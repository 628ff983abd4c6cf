/*
 * Win screen for a game. It shows a congratulation naming the finished game, sizes its two text
 * views from the screen's pixel dimensions, and restarts the host activity when its button is
 * tapped. The game_number argument picks the title from the same five-title order GameActivity
 * uses. onCreateView stores the screen's longer and shorter sides, so onConfigurationChanged can
 * resize the text without measuring again.
 */
package com.torvibex.container.pons_games;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;

import java.util.Arrays;
import java.util.List;

public class YouWinFragment extends Fragment {
	
	private View v;
    private int gameIndex;
    /**
     * Screen sides in pixels at view creation, ordered by length rather than by axis, so the same
     * values serve both orientations.
     */
    private int smallerSide;
    private int largerSide;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                            Bundle savedInstanceState) {

        v = layoutInflater.inflate(R.layout.win, container, false);

        List<String> gameNames = Arrays.asList(
                getResources().getString(R.string.memory),
                getResources().getString(R.string.word_combinator),
                getResources().getString(R.string.snake),
                getResources().getString(R.string.alphabet_soup),
                getResources().getString(R.string.profi_test)
        );

        // Takes the larger of height and width: a 1080 by 1920 screen gives largerSide 1920 and
        // smallerSide 1080 in either orientation.
        largerSide = getResources().getDisplayMetrics().heightPixels > getResources()
                .getDisplayMetrics().widthPixels ? getResources()
                .getDisplayMetrics().heightPixels : getResources()
                .getDisplayMetrics().widthPixels;
        smallerSide = getResources().getDisplayMetrics().heightPixels > getResources()
                .getDisplayMetrics().widthPixels ? getResources()
                .getDisplayMetrics().widthPixels : getResources()
                .getDisplayMetrics().heightPixels;

        InputMethodManager inputManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // Must be 0 to 4 to index gameNames; any other value throws IndexOutOfBoundsException.
        gameIndex = getArguments().getInt("game_number");

        // The game title fills the format argument of the correct_answer string.
        String congratulationsString = String.format(
                getResources().getString(R.string.correct_answer),
                gameNames.get(gameIndex));

        TextView congr = (TextView) v.findViewById(R.id.congrtext);
        TextView headercongr = (TextView) v.findViewById(R.id.headercongr);
        congr.setText(congratulationsString);

        // Sizes are raw pixels from integer division. Portrait uses the longer side, body /26 and
        // header /16, so 1920 gives 73 and 120; landscape uses the shorter side, /20 and /12, so
        // 1080 gives 54 and 90.
        if (getActivity().getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            congr.setTextSize(TypedValue.COMPLEX_UNIT_PX, largerSide / 26);
            headercongr.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    largerSide / 16);
        } else {
            congr.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallerSide / 20);
            headercongr.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    smallerSide / 12);
        }
        LinearLayout startNextGame = (LinearLayout) v.findViewById(R.id.button_restart_profi);

        startNextGame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reuses the activity's own intent, extras included, so finishing and starting it
                // opens the same game again with the same settings.
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);

            }
        });
        return v;

    }
	
	
	/**
	 * Recomputes the same text sizes from the sides stored in onCreateView, using the new
	 * configuration's orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		TextView congr = (TextView) v.findViewById(R.id.congrtext);
        TextView headercongr = (TextView) v.findViewById(R.id.headercongr);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            congr.setTextSize(TypedValue.COMPLEX_UNIT_PX, largerSide / 26);
            headercongr.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    largerSide / 16);
        } else {
            congr.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallerSide / 20);
            headercongr.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    smallerSide / 12);
        }
	}

}
