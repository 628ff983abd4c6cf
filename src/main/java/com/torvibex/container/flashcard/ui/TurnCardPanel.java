/*
 * Button panel shown while a card's front side is up, binding its single turn button and applying
 * the brand button style to it.
 */
package com.torvibex.container.flashcard.ui;

import android.view.View;
import android.widget.Button;

import com.langenscheidt.german.phrasebooks.R;
import com.evrivo.branding.BrandSpecs;

class TurnCardPanel extends ButtonPanel {
    TurnCardPanel(View.OnClickListener listener, View rootView) {
        super(listener, rootView.findViewById(R.id.panel_turn_card));
        bindButtons(new int[]{R.id.btn_turn_card_quiz});
        // Looked up from the root view; styling is skipped if the view is not a Button.
        View turnButton = rootView.findViewById(R.id.btn_turn_card_quiz);
        if (turnButton instanceof Button) {
            BrandSpecs.getInstance().styleButton((Button) turnButton);
        }

    }
}
