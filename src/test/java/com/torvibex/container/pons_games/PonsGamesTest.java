/*
 * Robolectric tests of the games screen and five of its games, each played with one wrong move and
 * then the right ones. startGame opens the word list, records a purchase when asked, picks the
 * six-word set through the test-mode dialog, opens the games list and starts the game at the given
 * row, whose activity it returns. PAIRS holds the German side and its accepted translations; pair
 * and answers use it to find matching cards or the answer to type. won advances the looper clock
 * and reads the win text. tearDown clears the purchase recorded by own and refreshes, so the next
 * test starts unowned.
 */
package com.torvibex.container.pons_games;

import static com.torvibex.container.games.GameScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.pons_games.game_settings.SettingsGamesActivityGroups;
import com.torvibex.dictionary.TestModeDialog;

import java.util.ArrayList;
import java.util.List;


import com.torvibex.container.DialogFactory;
import com.torvibex.container.PurchaseType;
import com.torvibex.vending.BillingClient;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Games of games/GDEN.mp3 (topic "Essen und Trinken"), their word set chosen through the test mode or the vocabulary screen. */
@RunWith(RobolectricTestRunner.class)
public class PonsGamesTest {
	/**
	 * The first entry is the German side and the rest are the accepted translations, so "Brot" has
	 * two.
	 */
	private static final String[][] PAIRS = {{"Brot", "bread", "loaf"}, {"Wasser", "water"}, {"Kaffee", "coffee"}, {"Tee", "tea"},
			{"Guten Appetit!", "Enjoy your meal!"}, {"Die Rechnung, bitte.", "The bill, please."}};

	/**
	 * Clears the purchase of product "5001" that own() recorded, so that
	 * demoOffersOnlyTheFirstGame and later tests see the product unowned.
	 */
	@After
	public void tearDown() {
		PurchaseType.clearPurchase(com.torvibex.container.catalog.ProductCatalog.getInstance().getProduct("5001"));
		PurchaseType.refresh();
		stopWatching();
	}

	/** The word list (the product owned if asked), the game words set by the test mode's button, then the game at the given row of the games screen. */
	private static Activity startGame(int buttonId, int row, boolean owned) throws Exception {
		Activity words = openWordList();
		if (owned) own();
		new TestModeDialog(words).showDialog();
		dialog().findViewById(buttonId).performClick();
		ShadowLooper.idleMainLooper();
		Activity settings = navigate(words, DrawerMenuItem.PONS_GAMES);
		ListView games = (ListView) settings.findViewById(R.id.listgames);
		games.performItemClick(games.getChildAt(row), row, row);
		return next(settings);
	}

	private static String text(View card) {
		// Collapses runs of whitespace into single spaces, so card text laid out on several lines
		// compares as one line.
		return ((TextView) card.findViewById(R.id.card_front_view)).getText().toString().replaceAll("\\s+", " ");
	}

	private static void cards(View view, List<View> out) {
		// A view counts as a card if it has a tag and contains card_front_view; the search does
		// not go below a card, so its inner views are never added.
		if (view.getTag() != null && view.findViewById(R.id.card_front_view) != null) out.add(view);
		else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) cards(((ViewGroup) view).getChildAt(i), out);
	}

	/**
	 * Directional: a must begin with the German word (cards may carry a note after it) and b must
	 * equal a translation exactly, so pair("Brot (das)", "loaf") is true while pair("loaf", "Brot
	 * (das)") is false.
	 */
	private static boolean pair(View a, View b) {
		for (String[] pair : PAIRS) {
			if (text(a).startsWith(pair[0])) for (int i = 1; i < pair.length; i++) if (text(b).equals(pair[i])) return true;
		}
		return false;
	}

	private static void flip(View card) {
		card.performClick();
		// Advances the clock 2 seconds so that any delayed flip-back or removal of cards runs
		// before the next check.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	private static String won(Activity game) {
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		TextView text = (TextView) game.findViewById(R.id.congrtext);
		// Gives null while no win screen with congrtext is shown, which the tests use to assert
		// that no win has happened.
		return text == null ? null : text.getText().toString();
	}

	@Test
	public void demoOffersOnlyTheFirstGame() throws Exception {
		Activity settings = navigate(openWordList(), DrawerMenuItem.PONS_GAMES);
		ListView games = (ListView) settings.findViewById(R.id.listgames);
		// Without a purchase, row 2 starts no activity and shows the demo dialog instead.
		games.performItemClick(games.getChildAt(2), 2, 2);
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertTrue(dialog() instanceof DialogFactory.IsDemoDialog);
	}

	@Test
	public void memoryWithTheTestModesSixWords() throws Exception {
		Activity game = startGame(R.id.setsixwords, 0, false);
		List<View> cards = new ArrayList<View>();
		cards(game.findViewById(R.id.fragment_pons_game), cards);
		// 12 cards are six words with two sides each.
		assertEquals(12, cards.size());
		View german = null;
		for (View card : cards) if (text(card).startsWith("Brot")) german = card;
		View wrong = null;
		for (View card : cards) if (card != german && !pair(german, card)) wrong = card;
		flip(german);
		flip(wrong);
		flip(wrong);
		// After a mismatch both cards stay visible.
		assertEquals(View.VISIBLE, german.getVisibility());
		assertEquals(View.VISIBLE, wrong.getVisibility());
		// Every ordered pair is tried, but pair is directional, so each match is clicked only
		// once, with its German card first.
		for (View a : cards) {
			for (View b : cards) {
				if (pair(a, b)) {
					flip(a);
					flip(b);
					assertEquals(View.INVISIBLE, a.getVisibility());
				}
			}
		}
		assertEquals("You have solved Memory!", won(game));
	}

	/** Turned with the device, the game keeps its cards as they were: each note, e.g. "(das)", once. */
	@Test
	public void memoryRecreatedKeepsItsCards() throws Exception {
		startGame(R.id.setsixwords, 0, false);
		List<View> cards = new ArrayList<View>();
		cards(last().recreate().get().findViewById(R.id.fragment_pons_game), cards);
		assertEquals(12, cards.size());
		// indexOf equals lastIndexOf only if a card has at most one "(", so a note like "(das)"
		// must not be added again on recreation; a card with no note passes with -1 for both.
		for (View card : cards) assertEquals(text(card), text(card).indexOf('('), text(card).lastIndexOf('('));
	}

	private static int color(View cell) {
		return ((android.graphics.drawable.ColorDrawable) cell.getBackground()).getColor();
	}

	@Test
	public void wordCombinationOfABoughtProduct() throws Exception {
		Activity game = startGame(R.id.setsixwords, 1, true);
		// The board sits two levels below the fragment's root: the question column is on the left,
		// the answers are on the right, and the matching cells share a tag.
		ViewGroup board = (ViewGroup) ((ViewGroup) ((ViewGroup) game.findViewById(R.id.fragment_pons_game)).getChildAt(0)).getChildAt(0);
		ViewGroup left = (ViewGroup) board.getChildAt(0), right = (ViewGroup) board.getChildAt(1);
		assertEquals(6, left.getChildCount());
		View question = left.getChildAt(0), wrong = null;
		// The last answer cell whose tag differs from the first question's tag is taken as the
		// wrong answer.
		for (int i = 0; i < right.getChildCount(); i++) if (!right.getChildAt(i).getTag().equals(question.getTag())) wrong = right.getChildAt(i);
		question.performClick();
		wrong.performClick();
		assertEquals(android.graphics.Color.parseColor("#F28B82"), color(wrong));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The wrong cell turns to the first colour at once and back to white after 2 seconds.
		assertEquals(android.graphics.Color.WHITE, color(wrong));
		for (int q = 0; q < left.getChildCount(); q++) {
			for (int a = 0; a < right.getChildCount(); a++) {
				if (right.getChildAt(a).getTag().equals(left.getChildAt(q).getTag())) {
					left.getChildAt(q).performClick();
					right.getChildAt(a).performClick();
					// A correct answer keeps the second colour.
					assertEquals(android.graphics.Color.parseColor("#81D797"), color(right.getChildAt(a)));
				}
			}
		}
		assertEquals("You have solved Word combinator!", won(game));
	}

	/** The test's own purchase of the sample product; the store stand-in answers unpaid. */
	private static void own() {
		// Refreshes the purchase state before recording the purchase for product "5001".
		PurchaseType.refresh();
		PurchaseType.recordPurchase(com.torvibex.container.catalog.ProductCatalog.getInstance().getProduct("5001"),
				new BillingClient.PurchaseInfo("order", "p", "5001", "0", "0", "", "token"));
	}

	private static void drag(Object snake, View cell, int action) {
		// Builds the DragEvent through its no-argument constructor and sets mAction by reflection,
		// then hands it straight to the game fragment's OnDragListener for the given cell.
		android.view.DragEvent event = org.robolectric.util.ReflectionHelpers.callConstructor(android.view.DragEvent.class);
		org.robolectric.util.ReflectionHelpers.setField(event, "mAction", action);
		((View.OnDragListener) snake).onDrag(cell, event);
	}

	@Test
	public void snakeOfABoughtProduct() throws Exception {
		Activity game = startGame(R.id.setsixwords, 2, true);
		Object snake = ((android.support.v4.app.FragmentActivity) game).getSupportFragmentManager().findFragmentById(R.id.fragment_pons_game);
		// Reads the fragment's answerCells by reflection, giving the cells of the word's path in
		// order.
		List<View> path = org.robolectric.util.ReflectionHelpers.getField(snake, "answerCells");
		drag(snake, path.get(0), android.view.DragEvent.ACTION_DRAG_ENTERED);
		drag(snake, path.get(0), android.view.DragEvent.ACTION_DRAG_ENDED);
		// Entering only the first cell and ending the drag must not count as a win.
		assertNull(won(game));
		for (View cell : path) drag(snake, cell, android.view.DragEvent.ACTION_DRAG_ENTERED);
		drag(snake, path.get(path.size() - 1), android.view.DragEvent.ACTION_DRAG_ENDED);
		// Advances the clock 5 seconds, longer than the 2 seconds that won() waits.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals("You have solved Snake!", won(game));
	}

	/** The other side of the question's pair: the German word for a translation, the translations of a German word. */
	private static List<String> answers(Activity game) {
		String question = ((TextView) game.findViewById(R.id.question_text_view)).getText().toString();
		for (String[] pair : PAIRS) {
			if (question.startsWith(pair[0])) return java.util.Arrays.asList(pair).subList(1, pair.length);
			for (int i = 1; i < pair.length; i++) if (question.equals(pair[i])) return java.util.Arrays.asList(pair[0]);
		}
		throw new AssertionError(question);
	}

	@Test
	public void profitestOfABoughtProduct() throws Exception {
		Activity game = startGame(R.id.setsixwords, 4, true);
		android.widget.EditText field = (android.widget.EditText) game.findViewById(R.id.answer_text_field);
		// "Milch" is not in PAIRS, so it is a wrong answer, and after it the field is expected to
		// be empty.
		field.setText("Milch");
		game.findViewById(R.id.check_button).performClick();
		assertNull(won(game));
		assertEquals("", field.getText().toString());
		field.setText(answers(game).get(0));
		game.findViewById(R.id.check_button).performClick();
		assertEquals("You have solved Profi test!", won(game));
	}

	/** Left within the second before the win screen, the game closes without a fault. */
	@Test
	public void profitestLeftRightAfterTheRightAnswer() throws Exception {
		// The test passes if closing the game and running the next 2 seconds of the main looper
		// throw nothing.
		Activity game = startGame(R.id.setsixwords, 4, true);
		((TextView) game.findViewById(R.id.answer_text_field)).setText(answers(game).get(0));
		game.findViewById(R.id.check_button).performClick();
		last().pause().stop().destroy();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	/** Clicks the unselected cells that spell the word. */
	private static void spell(ViewGroup cells, String word) {
		for (char c : word.toLowerCase().toCharArray()) {
			for (int i = 0; i < cells.getChildCount(); i++) {
				TextView cell = (TextView) cells.getChildAt(i);
				if (cell.getText().toString().equals(String.valueOf(c)) && cell.getCurrentTextColor() == android.graphics.Color.WHITE) {
					cell.performClick();
					break;
				}
			}
		}
	}

	@Test
	public void alphabetSoupOfABoughtProduct() throws Exception {
		Activity game = startGame(R.id.setsixwords, 3, true);
		ViewGroup cells = (ViewGroup) game.findViewById(R.id.answer_layout);
		String answer = null;
		// The answer is the accepted word whose length equals the number of letter cells, so
		// "Brot" picks "loaf" from four cells or "bread" from five.
		for (String word : answers(game)) if (word.length() == cells.getChildCount()) answer = word;
		// Spelling the word backwards uses the right letters in the wrong order, so it must not
		// win and must clear the field.
		spell(cells, new StringBuilder(answer).reverse().toString());
		game.findViewById(R.id.check_button).performClick();
		assertNull(won(game));
		assertEquals("", ((TextView) game.findViewById(R.id.answer_text_field)).getText().toString());
		spell(cells, answer);
		assertEquals(answer, ((TextView) game.findViewById(R.id.answer_text_field)).getText().toString());
		game.findViewById(R.id.check_button).performClick();
		assertEquals("You have solved Alphabet soup!", won(game));
	}

	@Test
	public void vocabularyScreensTopicFeedsTheGame() throws Exception {
		Activity words = openWordList();
		own();
		Activity settings = navigate(words, DrawerMenuItem.PONS_GAMES);
		settings.findViewById(R.id.settings_change_own_vocabulary).performClick();
		org.robolectric.android.controller.ActivityController<SettingsGamesActivityGroups> vocabulary =
				org.robolectric.Robolectric.buildActivity(SettingsGamesActivityGroups.class, shadowOf(settings).getNextStartedActivity()).setup();
		ListView topics = (ListView) vocabulary.get().findViewById(R.id.settings_listview_categories);
		topics.performItemClick(topics.getChildAt(1), 1, 1);
		// Row 1 picks the topic, and pausing and stopping leaves the vocabulary screen before the
		// first game is started.
		vocabulary.pause().stop();
		ListView games = (ListView) settings.findViewById(R.id.listgames);
		games.performItemClick(games.getChildAt(0), 0, 0);
		List<View> cards = new ArrayList<View>();
		cards(next(settings).findViewById(R.id.fragment_pons_game), cards);
		assertEquals(12, cards.size());
		// Each card must be a word of the chosen topic, optionally followed by a space and a note
		// such as "(der)".
		for (View card : cards) assertTrue(text(card), text(card).matches("(Bahnhof|station|railway station|Fahrkarte|ticket|Straße|street|road|Flughafen|airport"
				+ "|links|left|rechts|right|Wo ist die Haltestelle\\?|Where is the stop\\?)( .*)?"));
	}
}
