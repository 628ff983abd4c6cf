/*
 * Wires the quiz answer panel's positive and negative buttons to one shared click listener.
 */
package com.torvibex.container.flashcard.ui;

import android.view.View;

import com.langenscheidt.german.phrasebooks.R;

class AnswerButtonPanel extends ButtonPanel {
	AnswerButtonPanel(View.OnClickListener listener, View rootView){
		super(listener, rootView.findViewById(R.id.panel_answers));
		bindButtons(R.id.btn_positive_quiz, R.id.btn_negative_quiz);
	}
}
