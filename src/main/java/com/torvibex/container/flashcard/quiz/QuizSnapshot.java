/*
 * Captures a session's card list and cursor for serialization. Because the list is shared with the
 * live session, its cards lose their listeners too.
 */
package com.torvibex.container.flashcard.quiz;

import java.io.Serializable;
import java.util.List;

public class QuizSnapshot implements Serializable {
	private final List<QuizCard> cards;
	private final int position;
		
	QuizSnapshot(QuizSession session) {
		cards = session.cards;
		position = session.position;

		for (QuizCard card : cards)
			card.clearListeners();
	}

	public List<QuizCard> getCards() {
		return cards;
	}

	public int getPosition() {
		return position;
	}
}
