/*
 * Holds a panel view and the buttons inside it. A subclass calls bindButtons with button ids; each
 * id is looked up within the panel and given the listener passed to the constructor.
 */
package com.torvibex.container.flashcard.ui;

import android.view.View;

abstract class ButtonPanel {
	private final View panel;
    private View.OnClickListener clickListener;

	private View[] buttons;
	
	ButtonPanel(View.OnClickListener listener, View rootView){
        clickListener = listener;
		panel = rootView;
	}

    void setPanelVisibility(final int visibility) {
        panel.setVisibility(visibility);
    }

    /**
     * Requires bindButtons to have run first, since buttons is null until then.
     */
    public void setButtonsEnabled(final boolean enable){
		for(View button : buttons){
			button.setEnabled(enable);
		}
	}

	void bindButtons(final int... ids){
		buttons = new View[ids.length];

		int i = 0;
		for(int id : ids){
			buttons[i] = panel.findViewById(id);
			buttons[i].setOnClickListener(clickListener);
			
			++i;
		}
	}
}
