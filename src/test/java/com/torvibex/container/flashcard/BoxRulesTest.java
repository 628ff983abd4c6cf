/*
 * Checks the quiz and box rules directly on the demo flashcard store that
 * FlashcardsTest.openFlashcards leaves open. Each test builds boxes with linkBox or
 * CardBox.createOneCard. It then puts them through a QuizSession or the FlashcardStore and asserts
 * card counts, draw order, percentages or the import outcome. The store is read again before every
 * test, and the media watcher is stopped after each one.
 */
package com.torvibex.container.flashcard;

import static org.junit.Assert.*;

import com.torvibex.container.flashcard.model.CardBox;
import com.torvibex.container.flashcard.model.FlashCard;
import com.torvibex.container.flashcard.quiz.QuizCard;
import com.torvibex.container.flashcard.quiz.QuizSession;
import com.torvibex.container.games.GameScreens;
import com.evrivo.core.WordItem;
import com.evrivo.translation.block.FlashCardLinkBlock;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the quiz rests on: which cards a round draws, how answers and removals count, how boxes merge and import. */
@RunWith(RobolectricTestRunner.class)
public class BoxRulesTest {
	/**
	 * The session's flashcard store. It is set again in openDemoFlashcards, so no test sees a
	 * store object from an earlier test's application.
	 */
	private FlashcardStore store;

	@Before
	public void openDemoFlashcards() throws Exception {
		// The flashcard screen is opened through the drawer first, so the rules run in the state
		// the app is in when a user reaches them.
		FlashcardsTest.openFlashcards();
		store = FlashcardsTest.store();
	}

	@After
	public void tearDown() {
		GameScreens.stopWatching();
	}

	/**
	 * Each link block gets four consecutive numbers starting at its own index (card 0: 0,1,2,3;
	 * card 2: 2,3,4,5), so the blocks of one box all differ. Enabling the box and including its
	 * enabled cards makes every card count for the quiz and the percentage.
	 */
	private CardBox linkBox(int word, int cards) {
		WordItem item = store.getDictionary().getItem(word);
		FlashCardLinkBlock[] links = new FlashCardLinkBlock[cards];
		for (int i = 0; i < cards; i++) links[i] = new FlashCardLinkBlock(i, i + 1, i + 2, i + 3);
		CardBox box = CardBox.createManyCards(item, Arrays.asList(links));
		box.setEnabled(true);
		box.includeEnabledCards();
		return box;
	}

	@Test
	public void roundDrawsEnabledCardsAlternatingBoxes() {
		CardBox a = linkBox(0, 3);
		CardBox b = linkBox(1, 3);
		CardBox off = linkBox(2, 2);
		off.setEnabled(false);
		a.getCards().get(2).setEnabled(false);
		// The LinkedHashSet keeps the order a, b, off. Box a gives 2 enabled cards out of 3, b
		// gives 3 and off gives none, so 2 + 3 = 5 cards.
		List<QuizCard> cards = new QuizSession(new LinkedHashSet<CardBox>(Arrays.asList(a, b, off))).getCards();
		assertEquals(5, cards.size());
		// Only the first four cards can alternate (a, b, a, b), since a runs out after two and b's
		// third card comes last.
		for (int i = 1; i < 4; i++) assertNotSame(cards.get(i - 1).getBox(), cards.get(i).getBox());
		for (QuizCard card : cards) assertTrue(card.getFlashCard().getEnabled());
	}

	@Test
	public void removedCardLeavesBoxAndRoundGoesOnWithTheNext() {
		CardBox a = linkBox(0, 2);
		QuizSession session = new QuizSession(new LinkedHashSet<CardBox>(Arrays.asList(a)));
		QuizCard first = session.next();
		// The second card is taken before the removal, so the test can check that the same object
		// comes next afterwards.
		QuizCard second = session.getCards().get(1);
		// Removing the card turns it off and takes it out of its box, so the box goes from 2 cards
		// to 1 while the round still has the second card left.
		session.removeCard(first);
		assertFalse(first.getFlashCard().getEnabled());
		assertEquals(1, a.getCards().size());
		assertSame(second, session.next());
		assertFalse(session.hasNext());
	}

	@Test
	public void scoreIsTheWeakestIncludedCardAndPoorRoundsGetThePractiseText() {
		CardBox a = linkBox(0, 2);
		FlashCard good = a.getCards().get(0);
		FlashCard poor = a.getCards().get(1);
		// Card good ends at 1 right of 1 try (100%) and card poor at 1 of 2 (50%). The box shows
		// the lower value, 50, until poor is no longer included and only 100 is left.
		good.incrementTryCount();
		good.incrementRightAnsCount();
		poor.incrementTryCount();
		poor.incrementTryCount();
		poor.incrementRightAnsCount();
		assertEquals(50, a.getPercentage());
		poor.setIncluded(false);
		assertEquals(100, a.getPercentage());
		QuizSession session = new QuizSession(new LinkedHashSet<CardBox>(Arrays.asList(a)));
		assertTrue(session.formatStatistics(3, 1).contains("Keep practising"));
		assertTrue(session.formatStatistics(2, 1).contains("Quiz results"));
	}

	@Test
	public void sameArticleMergesLinkCardsButNotSingleCards() {
		CardBox a = linkBox(0, 1);
		// The first put of a word's link box is accepted as a new box.
		assertTrue(store.putBox(a));
		// A second link box for the same word is also accepted, but it joins a. The store keeps
		// one box, and a holds 3 cards, not 1 + 3 = 4; both boxes carry the block built for index
		// 0.
		assertTrue(store.putBox(linkBox(0, 3)));
		assertEquals(1, store.getCardBoxes().size());
		assertEquals(3, a.getCards().size());
		WordItem word = store.getDictionary().getItem(1);
		// Single cards are not merged: the first box for word 1 is stored, and an identical second
		// one is refused. That leaves 2 boxes, the merged link box and this one.
		assertTrue(store.putBox(CardBox.createOneCard(word)));
		assertFalse(store.putBox(CardBox.createOneCard(word)));
		assertEquals(2, store.getCardBoxes().size());
	}

	@Test
	public void importTakesOnlyThisProductsFileWithFreshIds() throws Exception {
		CardBox a = CardBox.createOneCard(store.getDictionary().getItem(0));
		store.putBox(a);
		// The export is the store's JSON; clearing the store and importing the same object tests
		// the round trip. A null return means the import succeeded.
		JSONObject file = store.toJson();
		store.clearAll();
		assertNull(store.importJson(file));
		assertEquals(1, store.getCardBoxes().size());
		// The imported box gets a new id rather than the exported one.
		assertNotEquals(a.getCardBoxId(), store.getCardBoxes().iterator().next().getCardBoxId());
		try {
			// put changes the exported object itself and returns it, so the same file is imported
			// again with another product name and must be refused with this message.
			store.importJson(file.put("product", "no.such.product"));
			fail();
		} catch (JSONException e) {
			assertEquals("error_another_container", e.getMessage());
		}
	}
}
