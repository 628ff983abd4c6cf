/*
 * Builds one quiz round over a set of card boxes and steps through it: a list of quiz cards plus a
 * cursor into that list. A round comes from a random draw across the boxes, from a saved snapshot,
 * or from an earlier session whose cards are reset. next and hasNext walk the list, current
 * returns the card handed out last, and statistics turns the right answers into an HTML summary.
 */
package com.torvibex.container.flashcard.quiz;

import android.content.Context;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.flashcard.model.CardBox;
import com.torvibex.container.flashcard.model.FlashCard;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class QuizSession {
	Set<CardBox> boxes;
	List<QuizCard> cards;
	int position;

	/**
	 * Shares the earlier session's box set and card list instead of copying them. It clears each
	 * card's answer and show state and starts again at the first card.
	 */
	public QuizSession(QuizSession quizSession) {
		this.boxes = quizSession.boxes;
		this.cards = quizSession.cards;

		for (QuizCard card : cards)
			card.reset();

		this.position = 0;
	}

    public QuizSession(Set<CardBox> boxes) {
        this.boxes = boxes;
        this.cards = pickRandomCards(this.boxes,20);
        this.position = 0;
    }

	/**
	 * Builds fresh cards from the boxes' enabled cards. restoreCards then keeps only those equal
	 * to a snapshot card, in snapshot order, each with its saved state.
	 */
	public QuizSession(QuizSnapshot snapshot, Set<CardBox> boxes) {
		this.boxes = boxes;
		this.cards = collectCards(this.boxes);
		this.position = snapshot.getPosition();

		restoreCards(snapshot.getCards());
	}
		
	private List<QuizCard> cardsOfBox(CardBox box) {
		List<QuizCard> result = new ArrayList<QuizCard>();
		List<FlashCard> cards = box.getCards();
		
		for (FlashCard card : cards){
			if (card.getEnabled())
				result.add(new QuizCard(card, box));
		}
			
		return result;		
	}

	private List<QuizCard> collectCards(Set<CardBox> boxes) {
		List<QuizCard> result = new ArrayList<QuizCard>();

		for (CardBox box : boxes)
			if (box.refreshEnabled())
				result.addAll(cardsOfBox(box));

		return result;
	}

	/**
	 * Each draw picks a different box list from the previous draw whenever more than one list
	 * remains. For example, with lists A and B, after a draw from A the inner loop retries until
	 * it lands on B. An emptied list is dropped and the index reset to 0 before the next pick.
	 */
	private List<QuizCard> pickRandomCards(Set<CardBox> boxes, int count) {
		List<QuizCard> result = new ArrayList<QuizCard>();
		List<List<QuizCard>> availableCards = new ArrayList<List<QuizCard>>();

		List<QuizCard> tmpList;
		for (CardBox box : boxes) {
			if (box.refreshEnabled()){
				tmpList = cardsOfBox(box);
				availableCards.add(tmpList);
			}
		}


		if (availableCards.isEmpty())
			return result;

		List<QuizCard> srcList;
		int prevSelectedList, selectedList;
		QuizCard tmpCard;
		Random random = new Random();
		selectedList = random.nextInt(availableCards.size());
		while(!availableCards.isEmpty() && result.size() <= count ){
			prevSelectedList = selectedList;
			while (selectedList == prevSelectedList && availableCards.size() > 1)
				selectedList = random.nextInt(availableCards.size());

			srcList = availableCards.get(selectedList);
			//an exhausted list is dropped before a card is drawn from it
			if (srcList.isEmpty()){
				availableCards.remove(selectedList);
				selectedList = 0;
				continue;
			}
			tmpCard = srcList.remove(random.nextInt(srcList.size()));
			result.add(tmpCard);
		}
		return result;
	}

	private void restoreCards(List<QuizCard> cards) {
		List<QuizCard> restored = new ArrayList<QuizCard>();

		for (QuizCard snapshot : cards) {
			int cardIndex = this.cards.indexOf(snapshot);
			if (cardIndex >= 0) {
				QuizCard current = this.cards.get(cardIndex);
				current.copyStateFrom(snapshot);
				restored.add(current);
			}
		}

		this.cards = restored;
	}

	public QuizSnapshot snapshot() {
		return new QuizSnapshot(this);
	}

	/**
	 * Uses the empty-quiz template when nothing was asked or wrong answers outnumber right ones.
	 * For example, total 5 with right 2 leaves 3 wrong and picks that template, while right 3
	 * picks the normal one.
	 */
	public String formatStatistics(int total, int right) {
        final Context context = LaunchApplication.getInstance();
        String selectedQuizHtml;
        if (total == 0 || total - right > right){
            selectedQuizHtml = context.getResources().getString(R.string.flashcard_quiz_statistic_html_empty_quiz);
        } else {
            selectedQuizHtml = context.getResources().getString(R.string.flashcard_quiz_statistic_html);
        }
		return selectedQuizHtml
		.replace("%RIGHT_ANSWER_COUNT%", String.valueOf(right))
		.replace("%WRONG_ANSWER_COUNT%", String.valueOf(total-right));
	}
					
	/**
	 * Decrementing position keeps the cursor on the following card when the removed card sits
	 * before it, as the current card does.
	 */
	public void removeCard(QuizCard card) {
		FlashCard flashCard = card.getFlashCard();
		flashCard.setEnabled(false);
		
		position--;
		
		cards.remove(card);
		card.getBox().getCards().remove(flashCard);
	}
	
	public boolean hasNext() {
		return position < cards.size();
	}
	
	public QuizCard next() {
		return cards.get(position++);
	}
	
	/**
	 * Returns the card last given out by next; before the first call the index is clamped to 0,
	 * and an empty list gives null.
	 */
	public QuizCard current () {
		if (cards.isEmpty())
			return null;
		
		int pos = position - 1;

		if (pos < 0)
			pos = 0;
		
		return cards.get(pos);
	}
	
	public String statistics () {
		int total = cards.size();
		int right = 0;
		
		for (QuizCard card : cards)
			if (card.getAnswered())
				right++;
		
		return formatStatistics(total, right);
	}

	public List<QuizCard> getCards() {
		return cards;
	}
}
