/*
 * Callback that hands a quiz card's loaded HTML for one side to a waiting caller.
 */
package com.torvibex.container.flashcard.quiz;

public interface HtmlListener {
	public void onHtmlLoaded(String message, QuizCard.Side side, QuizCard card, boolean isLast);
}
