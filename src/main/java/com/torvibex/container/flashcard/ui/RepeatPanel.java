/*
 * Button panel for the finished quiz, binding only the repeat button inside the panel_repeat view.
 */
package com.torvibex.container.flashcard.ui;

import android.view.View;

import com.langenscheidt.german.phrasebooks.R;

class RepeatPanel extends ButtonPanel {

    RepeatPanel(View.OnClickListener listener, View rootView) {
        super(listener, rootView.findViewById(R.id.panel_repeat));
        bindButtons(new int[]{R.id.btn_repeat_quiz});
    }
}
