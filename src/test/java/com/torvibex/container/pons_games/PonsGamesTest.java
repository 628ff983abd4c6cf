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
import com.torvibex.dictionary.TestModeDialog;

import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.widget.EditText;

import com.torvibex.container.DialogFactory;
import com.torvibex.container.PurchaseType;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.vending.BillingClient;
import com.torvibex.vending.StoreService;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Games of games/GDEN.mp3 (topic "Essen und Trinken"), their word set chosen through the test mode or the vocabulary screen. */
@RunWith(RobolectricTestRunner.class)
public class PonsGamesTest {
	private static final String[][] PAIRS = {{"Brot", "bread", "loaf"}, {"Wasser", "water"}, {"Kaffee", "coffee"}, {"Tee", "tea"},
			{"Guten Appetit!", "Enjoy your meal!"}, {"Die Rechnung, bitte.", "The bill, please."}};

	@After
	public void tearDown() {
		stopWatching();
	}

	/** The word list, the game words set by the test mode's button, then the game at the given row of the games screen. */
	private static Activity startGame(int buttonId, int row) throws Exception {
		Activity words = openWordList();
		new TestModeDialog(words).showDialog();
		dialog().findViewById(buttonId).performClick();
		ShadowLooper.idleMainLooper();
		Activity settings = navigate(words, DrawerMenuItem.PONS_GAMES);
		ListView games = (ListView) settings.findViewById(R.id.listgames);
		games.performItemClick(games.getChildAt(row), row, row);
		return next(settings);
	}

	private static String text(View card) {
		return ((TextView) card.findViewById(R.id.card_front_view)).getText().toString().replaceAll("\\s+", " ");
	}

	private static void cards(View view, List<View> out) {
		if (view.getTag() != null && view.findViewById(R.id.card_front_view) != null) out.add(view);
		else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) cards(((ViewGroup) view).getChildAt(i), out);
	}

	private static boolean pair(View a, View b) {
		for (String[] pair : PAIRS) {
			if (text(a).startsWith(pair[0])) for (int i = 1; i < pair.length; i++) if (text(b).equals(pair[i])) return true;
		}
		return false;
	}

	private static void flip(View card) {
		card.performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	/** The product bought as a test's own purchase: the store stand-in answers owned, the catalogue's buy button activates it. */
	private static void buy(Activity words) throws Exception {
		PurchaseType.refresh(); // its preferences are a static of the previous test's application
		StoreService.setPurchase(new BillingClient.PurchaseInfo("order", words.getPackageName(), "pb_de_en", "0", "0", "", "token"));
		Activity catalog = navigate(words, DrawerMenuItem.FIND_DICTIONARY);
		catalog.findViewById(R.id.buy).performClick();
		ShadowLooper.idleMainLooper();
		Intent request = shadowOf(catalog).getNextStartedActivityForResult().intent;
		Activity store = Robolectric.buildActivity(BillingClient.PurchaseActivity.class, request).setup().get();
		shadowOf(catalog).receiveResult(request, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertFalse(LaunchApplication.getCurrentProduct().isLocked());
	}

	private static Activity play(Activity settings, int row) throws Exception {
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		ListView games = (ListView) settings.findViewById(R.id.listgames);
		games.performItemClick(games.getChildAt(row), row, row);
		return next(settings);
	}

	private static String won(Activity game) {
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		TextView text = (TextView) game.findViewById(R.id.congrtext);
		return text == null ? null : text.getText().toString();
	}

	@Test
	public void demoOffersOnlyTheFirstGame() throws Exception {
		Activity settings = navigate(openWordList(), DrawerMenuItem.PONS_GAMES);
		ListView games = (ListView) settings.findViewById(R.id.listgames);
		games.performItemClick(games.getChildAt(2), 2, 2);
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertTrue(dialog() instanceof DialogFactory.IsDemoDialog);
	}

	@Test
	public void memoryWithTheTestModesSixWords() throws Exception {
		Activity game = startGame(R.id.setsixwords, 0);
		List<View> cards = new ArrayList<View>();
		cards(game.findViewById(R.id.fragment_pons_game), cards);
		assertEquals(12, cards.size());
		View german = null;
		for (View card : cards) if (text(card).startsWith("Brot")) german = card;
		View wrong = null;
		for (View card : cards) if (card != german && !pair(german, card)) wrong = card;
		flip(german);
		flip(wrong);
		flip(wrong);
		assertEquals(View.VISIBLE, german.getVisibility());
		assertEquals(View.VISIBLE, wrong.getVisibility());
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

	private static void spell(ViewGroup cells, String word) {
		for (char c : word.toCharArray()) {
			for (int i = 0; i < cells.getChildCount(); i++) {
				TextView cell = (TextView) cells.getChildAt(i);
				if (cell.getText().toString().equals(String.valueOf(c)) && cell.getCurrentTextColor() == android.graphics.Color.WHITE) {
					cell.performClick();
					break;
				}
			}
		}
	}
}
