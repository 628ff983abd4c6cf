/*
 * Shows help for one of five games as formatted text with inline icons. The builder's index picks
 * a description string resource. TextFormatter renders that string's HTML and swaps the
 * placeholder tokens for drawables at an enlarged size. The result replaces the usual message
 * text.
 */
package com.torvibex.container.dialogs;

import android.util.Pair;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.util.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameHelpDialog extends CommonDialogCharSequence {

	@Override
	protected void setupTitle(TextView tvMessage) {
		
		// Order matters: the builder index maps 0 to memo through 4 to the last game, and any
		// other index makes get throw.
		List<Integer> resStringIds = new ArrayList<Integer>(); {
			resStringIds.add(R.string.description_memo);
			resStringIds.add(R.string.description_combinator);
			resStringIds.add(R.string.description_snake);
			resStringIds.add(R.string.description_alphabetsoap);
			resStringIds.add(R.string.description_profitest);
		}
		// Placeholders in the help text that are replaced by inline images
		Map<String, Pair<Integer, Integer>> imageMap = new HashMap<String, Pair<Integer, Integer>>(); {
			imageMap.put("$Restart$", new Pair<Integer, Integer>(R.drawable.new_game_green, android.R.color.transparent));
			imageMap.put("$Check$", new Pair<Integer, Integer>(R.drawable.check_mark_for_disabled_btn, android.R.color.transparent));
			imageMap.put("$Solution$", new Pair<Integer, Integer>(R.drawable.puzzle_icon, android.R.color.transparent));
		}
		final CharSequence helpText = TextFormatter.fromHtmlWithImages(
				getActivity(),
                resStringIds.get(getGameHelpArgs().getIndex()), 
                getActivity().getResources().getDimensionPixelSize(R.dimen.dialog_font_size) * 13/10,
                imageMap);
		
		showMessage(tvMessage, helpText, 0);
	}
	
	private GameHelpDialogBuilder getGameHelpArgs() {
		return (GameHelpDialogBuilder) args;
	}
	
	public static class GameHelpDialogBuilder extends CharSequenceArgs {
		
		private int index;
	    
	    public <T extends GameHelpDialogBuilder> T setIndex(int index) {
	    	this.index = index;
			return (T) this;
		}

		public int getIndex() {
			return index;
		}
	}
}
