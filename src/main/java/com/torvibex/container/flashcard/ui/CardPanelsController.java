/*
 * Switches between the quiz's three button panels as a card moves through its show states, and
 * blocks repeated taps. Every button click is first forwarded to the caller's listener and then
 * disables the buttons of all three panels. showStateAnimated enables them again, either right
 * away or when its animation ends.
 */
package com.torvibex.container.flashcard.ui;

import android.view.View;
import android.view.animation.Animation;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.flashcard.quiz.QuizCard;

class CardPanelsController {

	private final View panelsWithButtons;
	private final AnswerButtonPanel frontPanel;
	private final TurnCardPanel turnCardPanel;
	private final RepeatPanel repeatPanel;
	private View.OnClickListener clickListener;

	CardPanelsController(View.OnClickListener listener, View rootView) {
		// Buttons are disabled after a click until the next state is shown
		this.clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				setPanelsVisible(false);
			}
		};

		panelsWithButtons = rootView.findViewById(R.id.panels_with_buttons);
		frontPanel = new AnswerButtonPanel(clickListener, rootView);
		turnCardPanel = new TurnCardPanel(clickListener, rootView);
		repeatPanel = new RepeatPanel(clickListener, rootView);
	}

	/**
	 * Only enables or disables the buttons of the three panels; it never changes their visibility.
	 */
	private void setPanelsVisible(boolean visible) {
		frontPanel.setButtonsEnabled(visible);
		turnCardPanel.setButtonsEnabled(visible);
		repeatPanel.setButtonsEnabled(visible);
	}

	public View getPanelsView() {

		return panelsWithButtons;
	}

	public void showState(QuizCard.ShowState state) {
		showStateAnimated(state, null);
	}


	/**
	 * Keeps the buttons disabled while the panel container animates in, and enables them once the
	 * animation finishes.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(android.view.animation.Animation animation) {
			setPanelsVisible(false);
		}

		@Override
		public void onAnimationEnd(android.view.animation.Animation animation) {
			setPanelsVisible(true);
		}

		@Override
		public void onAnimationRepeat(android.view.animation.Animation animation) {
		}
	};


	public void showStateAnimated(QuizCard.ShowState state, android.view.animation.Animation anim) {
		// The container is made visible first; which inner panel shows is decided by the switch
		// below.
		panelsWithButtons.setVisibility(View.VISIBLE);
		if (anim != null) {
			anim.setAnimationListener(animationListener);
			panelsWithButtons.startAnimation(anim);
		} else {
			setPanelsVisible(true);
		}

		// Each listed state shows at most one panel: the turn button for the front side, the
		// answer buttons for the back side, repeat when complete, and none while waiting.
		switch (state) {
			case WAIT_FOR_SHOW:
				turnCardPanel.setPanelVisibility(View.GONE);
				frontPanel.setPanelVisibility(View.GONE);
				repeatPanel.setPanelVisibility(View.GONE);
				break;
			case SHOWING_FRONT_SIDE:
				turnCardPanel.setPanelVisibility(View.VISIBLE);
				frontPanel.setPanelVisibility(View.GONE);
				repeatPanel.setPanelVisibility(View.GONE);
				break;
			case SHOWING_BACK_SIDE:
				turnCardPanel.setPanelVisibility(View.GONE);
				frontPanel.setPanelVisibility(View.VISIBLE);
				repeatPanel.setPanelVisibility(View.GONE);
				break;
			case COMPLETE:
				turnCardPanel.setPanelVisibility(View.GONE);
				frontPanel.setPanelVisibility(View.GONE);
				repeatPanel.setPanelVisibility(View.VISIBLE);
				break;
		}
	}
}
