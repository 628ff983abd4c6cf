/*
 * Runs a memory game that pairs each question with its answer on a grid of inflated card views.
 * onCreate reads the word lists from saved state or from the arguments, and onCreateView inflates
 * or reuses the root. onViewCreated then builds the grid and either deals the texts to random
 * cells or restores them from saved indexes. Taps move a small state machine through closed, one
 * open and two open. Flip animations swap the visible face halfway through and lock input until
 * they end. A matched pair flies away, and once every card is removed a YouWinFragment replaces
 * this fragment.
 */
package com.torvibex.container.pons_games.memory;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.pons_games.GameFragment;
import com.torvibex.container.pons_games.YouWinFragment;
import com.torvibex.container.pons_games.alphabet_soup.AlphabetSoupFragment;
import com.torvibex.container.pons_games.profitest.ProfitestFragment;
import com.torvibex.container.pons_games.snake.SnakeFragment;
import com.torvibex.container.pons_games.wordcombination.WordcombinatorFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

public class MemoryFragment extends GameFragment implements View.OnClickListener,Animation.AnimationListener {

	private static final String TAG = MemoryFragment.class.getSimpleName();

	private String[] questions;

    private String[] answers;

	private String question;

	private String answer;

	/**
	 * Parallel to questions and answers by index. An empty string means that item gets no prefix.
	 */
	private ArrayList<String> prefixes;

	/**
	 * Per item, true puts the prefix on the question instead of the answer.
	 */
	private ArrayList<Boolean> wayTranslations;
	private View rootView;
	/**
	 * Equals questions.length. The grid must hold 2 * pairCount cells: for example, 8 pairs on a
	 * tablet give 4 rows of 4, and on a phone 8 rows of 2.
	 */
	private int pairCount;

	private Map<View, View> cardPairs = new HashMap<>(pairCount);

	/**
	 * Positions in cards of the cell showing questions[i] and answers[i]. Views cannot be saved,
	 * so these positions are what the saved state keeps to rebuild the deal.
	 */
	private int[] questionIndexes;
	private int[] answerIndexes;

	enum GameState {GAME_ALL_CLOSED, GAME_1_CARD_OPEN, GAME_2_CARDS_OPEN, GAME_OVER}

	private GameState gameState = GameState.GAME_ALL_CLOSED;

	private int rowCount;
	private int columnCount;
	private List<View> cards = new LinkedList<View>();

	/**
	 * The first and second face-up cards of the current turn. They are cleared when the turn
	 * closes or the pair flies away.
	 */
	private View firstCard;

	private View secondCard;

	/**
	 * Cards whose flip-out was just started. onAnimationEnd updates their faces and starts their
	 * flip-in, then clears them.
	 */
	private View animatingCard;
	private View closingCard1;
	private View closingCard2;

	private Animation flipOutAnimation;
	private Animation flipInAnimation;
	private Animation flyAwayAnimation;

	/**
	 * Set false by onAnimationStart and true again when a flip-in or fly-away ends. Taps are
	 * ignored while it is false.
	 */
	private boolean inputEnabled = true;
	private float actionBarSize;

	Random random = new Random();

	/**
	 * Element 0 is this class; its name is passed to the win screen.
	 */
	Class[] gameClasses;

	/**
	 * Draws random cells until it hits one not already in takenCards, then marks it taken. It only
	 * terminates while some cell is still free.
	 */
	private View pickRandomCard(List<View> takenCards) {
		View result;
		do {
			int index = random.nextInt(cards.size());
			result = cards.get(index);
		} while (takenCards.contains(result));
		takenCards.add(result);
		return result;
	}

	/**
	 * The MemoryCard goes into the view's tag, and every later check of face, removed state or
	 * pair index reads it back from there.
	 */
	private void setupCard(int index, View card, String text) {
		card.setTag(new MemoryCard(index, text, card));
		TextView tv = (TextView) card.findViewById(R.id.card_front_view);
		Configuration config = activity.getResources().getConfiguration();
		fitCardText(tv, text, config);
	}

	/**
	 * Phone landscape always gets one line. Otherwise each space is replaced in turn by a newline
	 * at the first position canBreakAt accepts. For example, "good morning everyone" becomes "good
	 * morning\neveryone": the space at 4 is below 8, and the space at 12 has no newline before it.
	 * After that the space at 4 still fails, so the loop stops.
	 */
	private void fitCardText(TextView tv, String text, Configuration config) {
		int lines = 1;
		int longest = 0;

		if (!DeviceUtils2.isTablet() && config.orientation==Configuration.ORIENTATION_LANDSCAPE) {
			lines = 1;
		} else {
			if (text.contains(" ")) {
				String words[] = text.split(" ");
				longest = 0;
				// lines counts words, not the newlines inserted below, so the later height
				// estimate uses the word count.
				lines = words.length;
				for (int i = 0; i < words.length; i++) {
					if (longest < words[i].length()) longest = words[i].length();
				}

				boolean foundOne = true;
				while (foundOne && hasBreakableSpace(text)) {
					foundOne = false;
					for (int i = 0; i < text.length(); i++) {
						if (text.charAt(i) == ' ') {
							if (canBreakAt(text, i)) {
								foundOne = true;
								char tab[] = text.toCharArray();
								tab[i] = '\n';
								text = String.valueOf(tab);
								break;
							}
						}
					}
				}
			}
		}
		tv.setText(text);
		if(config.orientation==Configuration.ORIENTATION_PORTRAIT) {
			// The size depends on the screen's long or short side minus the action bar. For
			// example, with a long side of 1920 and an action bar of 168, portrait text is (1920 -
			// 168) / 40 = 43.8 px.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((float) longerSide - actionBarSize) / 40);
		} else {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((float) shorterSide - actionBarSize) / 23);
		}

		// Forces a single line when the estimated text height (line height * lines * 1.1) exceeds
		// a fifth of the usable height, or when there is one word, or on phone landscape. For
		// example, 3 lines at 50 px give 165, which is under (1920 - 168) / 5 = 350.4, so several
		// lines are allowed.
		if (tv.getLineHeight() * lines * 1.1 > ((config.orientation==Configuration.ORIENTATION_PORTRAIT?longerSide:shorterSide) - actionBarSize) / 5 || lines == 1 || (!DeviceUtils2.isTablet() && config.orientation==Configuration.ORIENTATION_LANDSCAPE)) {
			tv.setSingleLine(true);
		} else {
			tv.setSingleLine(false);
		}
	}

	/**
	 * Removed cards are left alone, so a card hidden after a match is not shown again.
	 */
	private void updateCardVisibility(MemoryCard card) {
		if (!card.removed) {
			View cardBack = card.view.findViewById(R.id.card_back_view);
			View cardBackFrame = card.view.findViewById(R.id.card_back_frame_view);
			View cardFront = card.view.findViewById(R.id.card_front_view);
			if (card.faceUp) {
				cardBack.setVisibility(View.INVISIBLE);
				cardBackFrame.setVisibility(View.INVISIBLE);
				cardFront.setVisibility(View.VISIBLE);
			} else {
				cardBack.setVisibility(View.VISIBLE);
				cardBackFrame.setVisibility(View.VISIBLE);
				cardFront.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Text-based match test: it is true if, for some index, one card shows the question and the
	 * other shows the answer, in either order. So two cards whose texts equal another pair's texts
	 * also count as a match.
	 */
	private boolean isMatchingPair(View firstCard, View secondCard, Map<View, View> cardPairs) {

		for (int i=0;i<answers.length;i++) {
			if((((TextView)((MemoryCard) firstCard.getTag()).getView().findViewById(R.id.card_front_view)).getText().equals(answers[i]) && ((TextView)((MemoryCard) secondCard.getTag()).getView().findViewById(R.id.card_front_view)).getText().equals(questions[i])) || (((TextView)((MemoryCard) firstCard.getTag()).getView().findViewById(R.id.card_front_view)).getText().equals(questions[i]) && ((TextView)((MemoryCard) secondCard.getTag()).getView().findViewById(R.id.card_front_view)).getText().equals(answers[i]))) {
				return true;
			}
		}


		return false;

	}

	/**
	 * Spaces before position 8 never break. If a newline already comes before the space, the scan
	 * finds the last newline anywhere in the text, and the space must lie more than 9 characters
	 * after it. For example, in "good morning\neveryone and all" the newline is at 12: the space
	 * at 21 is rejected (21 - 12 = 9), and the space at 25 is accepted (13).
	 */
	private boolean canBreakAt(String text, int spacePos) {
		if (spacePos < 8) return false;
		if (text.substring(0, spacePos).contains("\n")) {
			for (int i = text.length() - 1; i > -1; i--) {
				if (text.charAt(i) == '\n') {
					if (spacePos - i > 9&&spacePos!=i) {
						return true;
					}

					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Requires buildGrid to have filled cards. Pair i gets two distinct random cells, the question
	 * cell first. cardPairs maps the question view to the answer view.
	 */
	private void dealCards() {
		cardPairs.clear();
		questionIndexes = new int[pairCount];
		answerIndexes = new int[pairCount];
		List<View> takenCards = new LinkedList<View>();
		for (int i = 0; i < pairCount; i++) {
			View card;
			card = pickRandomCard(takenCards);
			View match;
			match = pickRandomCard(takenCards);
			setupCard(i, card, questions[i]);
			setupCard(i, match, answers[i]);
			// Stored as list positions so that onSaveInstanceState can record the deal.
			questionIndexes[i] = cards.indexOf(card);
			answerIndexes[i] = cards.indexOf(match);
			cardPairs.put(card, match);
		}
	}

	/**
	 * True only when every card's removed flag is set; an empty grid also counts as won.
	 */
	private boolean isGameWon() {
		boolean gameWon = true;
		for (View c : cards) {
			if (!((MemoryCard) c.getTag()).removed) {
				gameWon = false;
				break;
			}
		}
		return gameWon;
	}

	/**
	 * The prefix goes on the answer, or on the question when wayTranslations is true. It runs only
	 * for fresh arguments, since the saved arrays already carry it.
	 */
	private void appendPrefixes() {
		// For example, answer "Haus" with prefix "der" becomes "Haus (der)". prefixes and
		// wayTranslations must have at least answers.length entries.
		for(int i=0;i<answers.length;i++) {
			if (!prefixes.get(i).equals("")) {
				if (!wayTranslations.get(i)) {
					answers[i] = answers[i].trim() + " (" + prefixes.get(i) + ")";
				} else {
					questions[i] = questions[i].trim() + " (" + prefixes.get(i) + ")";
				}
			}
		}
	}

	/**
	 * Uses the same test as the loop in fitCardText, so that loop stops once no space qualifies.
	 */
	private boolean hasBreakableSpace(String str) {
		boolean returnVal = false;
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == ' ') {
				if (canBreakAt(str, i)) {
					return true;
				}
			}
		}
		return returnVal;
	}

	/**
	 * Arguments and saved state share these keys, which onSaveInstanceState writes back. Rows
	 * follow from pairCount: for example, 6 pairs on a tablet give 3 rows of 4 cells.
	 */
	private void readArguments(Bundle args) {
		questions = (String[]) args.getSerializable("questions");
        answers = (String[]) args.getSerializable("answers");

		wayTranslations = (ArrayList<Boolean>) args.getSerializable("waytranslations");

		prefixes = (ArrayList<String>) args.getSerializable("prefixes");

		pairCount = questions.length;
		columnCount = DeviceUtils2.isTablet()?4:2;
		rowCount = DeviceUtils2.isTablet()?pairCount/2:pairCount;
	}


	/**
	 * rootView is reused across view recreation, so the row layouts holding the previous cards are
	 * removed first; otherwise the grid would be duplicated.
	 */
	private View buildGrid() {
		ViewGroup parent = (ViewGroup) rootView;
		for (View card : cards) {
			ViewParent row = card.getParent();
			if (row instanceof View) parent.removeView((View) row);
		}
		cards.clear();
		// Lets card animations draw outside the bounds of their rows.
		parent.setClipChildren(false);
		for (int i = 0; i < rowCount; i++) {
			LinearLayout linearLayout = new LinearLayout(activity);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			linearLayout.setGravity(Gravity.CENTER);
			// Prevents one multi-touch gesture from reaching two cards in a row at the same time.
			linearLayout.setMotionEventSplittingEnabled(false);
			for (int j = 0; j < columnCount; j++) {
				View cardView = activity.getLayoutInflater().inflate(R.layout.memory_card_view, linearLayout, false);
				// Cards are appended row by row, so index = row * columnCount + column. Saved
				// indexes depend on this order.
				cards.add(cardView);
				cardView.setOnClickListener(this);
				linearLayout.addView(cardView);
			}
			parent.addView(linearLayout);
		}
		return parent;
	}

	/**
	 * Puts each text back at its saved cell, then turns saved open cards face up without
	 * animation.
	 */
	private void restoreGame(Bundle state) {
		cardPairs.clear();
		questionIndexes = new int[pairCount];
		answerIndexes = new int[pairCount];
		questionIndexes = state.getIntArray("questionIndexes");
		answerIndexes = state.getIntArray("answerIndexes");
		for (int i = 0; i < pairCount; i++) {
			View card = cards.get(questionIndexes[i]);
			View match = cards.get(answerIndexes[i]);
			setupCard(i, card, questions[i]);
			setupCard(i, match, answers[i]);
			cardPairs.put(card, match);
		}
		// Saved open indexes exclude removed cards and are in ascending list order, so firstCard
		// is always the lower index.
		int[] openedIndexes = state.getIntArray("openedViewsIndexes");
		for (int i = 0; i < openedIndexes.length; i++) {
			MemoryCard c = (MemoryCard) cards.get(openedIndexes[i]).getTag();
			c.faceUp = true;
			updateCardVisibility(c);
		}
		// The state is derived from how many cards were open: 0, 1 or 2.
		gameState = GameState.GAME_ALL_CLOSED;
		if (openedIndexes.length == 1) {
			gameState = GameState.GAME_1_CARD_OPEN;
			firstCard = cards.get(openedIndexes[0]);
		} else if (openedIndexes.length == 2) {
			gameState = GameState.GAME_2_CARDS_OPEN;
			firstCard = cards.get(openedIndexes[0]);
			secondCard = cards.get(openedIndexes[1]);
		}
		// Removed cards are hidden at once rather than flown away again.
		int[] removedIndexes = state.getIntArray("removedViewsIndexes");
		for (int i = 0; i < removedIndexes.length; i++) {
			((MemoryCard) (cards.get(removedIndexes[i]).getTag())).removed = true;
			cards.get(removedIndexes[i]).setVisibility(View.INVISIBLE);
		}
		// If every card was already removed, the game goes straight to the win screen without
		// waiting for a tap.
		if (isGameWon()) {
			gameState = GameState.GAME_OVER;
			YouWinFragment youWinFragment = new YouWinFragment();
			Bundle bundle = new Bundle();
			bundle.putString("question", question);
			bundle.putString("answer", answer);
			bundle.putSerializable("questions", questions);
			bundle.putSerializable("answers", answers);
			bundle.putInt("game_number",0);
			bundle.putString("gameClass",gameClasses[0].getCanonicalName());
			youWinFragment.setArguments(bundle);
			getFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_pons_game, youWinFragment)
				.commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A reused root must leave its old parent before it is returned, because Android rejects
		// adding a view that already has a parent.
		if (this.rootView != null) {
			ViewParent parent = this.rootView.getParent();
			if (parent != null && parent instanceof ViewGroup)
				((ViewGroup) parent).removeView(this.rootView);
		} else {
			this.rootView = activity.getLayoutInflater().inflate(R.layout.memory_layout, container, false);
		}

		// Read borders for text scaling
		TypedValue tv = new TypedValue();
		// Stays 0 when the theme does not define an action bar size.
		actionBarSize=0;
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}

		// A tap on the background while two unmatched cards are shown turns both face down.
		// Otherwise it only starts flip-outs for card fields that are still set; these fields are
		// null after any flip-out ends.
		this.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!inputEnabled) {
					return;
				}
				if (gameState == GameState.GAME_2_CARDS_OPEN) {
					((MemoryCard) firstCard.getTag()).faceUp = false;
					((MemoryCard) secondCard.getTag()).faceUp = false;
					closingCard1 = firstCard;
					closingCard2 = secondCard;
					firstCard = null;
					secondCard = null;
					animatingCard = null;
					gameState = GameState.GAME_ALL_CLOSED;
				}
				if (animatingCard != null)
					animatingCard.startAnimation(flipOutAnimation);
				if (closingCard1 != null)
					closingCard1.startAnimation(flipOutAnimation);
				if (closingCard2 != null)
					closingCard2.startAnimation(flipOutAnimation);
			}
		});


		// Sorted into long and short side so that text sizing does not depend on the orientation
		// at creation time.
		longerSide = activity.getResources().getDisplayMetrics().heightPixels;
		shorterSide = activity.getResources().getDisplayMetrics().widthPixels;
		if(longerSide<shorterSide) {
			int temp = longerSide;
			longerSide = shorterSide;
			shorterSide = temp;
		}

		return this.rootView;
	}
	private int shorterSide;
	private int longerSide;
	/**
	 * The listener tells the three shared animations apart by identity in onAnimationEnd. Saved
	 * state wins over arguments, and prefixes are appended only to fresh arguments, so they are
	 * never doubled.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		flipOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.memory_flip_animation_1);
		flipInAnimation = AnimationUtils.loadAnimation(activity, R.anim.memory_flip_animation_2);
		flyAwayAnimation = AnimationUtils.loadAnimation(activity, R.anim.memory_fly_away_animation);
		flipOutAnimation.setAnimationListener(this);
		flipInAnimation.setAnimationListener(this);
		flyAwayAnimation.setAnimationListener(this);
		if (savedInstanceState != null) {
			readArguments(savedInstanceState);
		}else {
			Bundle args = getArguments();
			if (args != null) {
				readArguments(args);
				appendPrefixes();
			}
		}
		gameClasses = new Class[] {MemoryFragment.class, WordcombinatorFragment.class, SnakeFragment.class, AlphabetSoupFragment.class, ProfitestFragment.class};
	}

	/**
	 * The grid must exist first, because both dealing and restoring index into cards.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		buildGrid();
		if (savedInstanceState != null && savedInstanceState.containsKey("questionIndexes")) {
			restoreGame(savedInstanceState);
		} else {
			dealCards();
		}
	}

	/**
	 * Face-up cards that are not removed, in list order. This is the set restoreGame reopens.
	 */
	int[] getOpenedCardIndexes() {
		Vector<Integer> hits = new Vector<Integer>();
		for (View view : cards) {
			MemoryCard card = ((MemoryCard) view.getTag());
			if (card.faceUp) {
				if (!card.removed) {
					hits.add(cards.indexOf(view));
				}
			}
		}
		int[] openCardIndexes = new int[hits.size()];
		for (int i = 0; i < openCardIndexes.length; i++) {
			openCardIndexes[i] = hits.get(i);
		}
		return openCardIndexes;
	}

	/**
	 * Face flags change here, before the animation, and the matching check waits until the flip-in
	 * ends. In the two-open state, any tap turns both cards down and never opens a third card. In
	 * GAME_OVER, only the animation fields are cleared.
	 */
	public void handleCardClick(View v) {
		if (!inputEnabled) {
			return;
		}
		//if game is in state GAME_ALL_CLOSED
		// 		open clicked card
		// 		and go to state GAME_1_CARD_OPEN
		//if game is in state GAME_1_CARD_OPEN and the open card is clicked again, close it
		//
		closingCard1 = null;
		closingCard2 = null;
		animatingCard = null;

		MemoryCard card = ((MemoryCard) v.getTag());

		if (gameState == GameState.GAME_ALL_CLOSED) {
			card.faceUp = true;
			firstCard = v;
			animatingCard = v;
			gameState = GameState.GAME_1_CARD_OPEN;
		} else if (gameState == GameState.GAME_1_CARD_OPEN) {
			if (card.faceUp) {
				card.faceUp = false;
				firstCard = null;
				closingCard1 = v;
				gameState = GameState.GAME_ALL_CLOSED;
			} else {
				card.faceUp = true;
				secondCard = v;
				animatingCard = v;
				gameState = GameState.GAME_2_CARDS_OPEN;
			}
		} else if (gameState == GameState.GAME_2_CARDS_OPEN) {
			if (card.faceUp) {
				((MemoryCard) firstCard.getTag()).faceUp = false;
				((MemoryCard) secondCard.getTag()).faceUp = false;
				closingCard1 = firstCard;
				closingCard2 = secondCard;
				firstCard = null;
				secondCard = null;
				gameState = GameState.GAME_ALL_CLOSED;
			} else {
				((MemoryCard) firstCard.getTag()).faceUp = false;
				((MemoryCard) secondCard.getTag()).faceUp = false;
				closingCard1 = firstCard;
				closingCard2 = secondCard;
				firstCard = null;
				secondCard = null;
				card.faceUp = false;
				animatingCard = null;
				gameState = GameState.GAME_ALL_CLOSED;
			}
		}

		// Each card first flips out; its visible face is swapped in onAnimationEnd before it flips
		// back in.
		if (animatingCard != null)
			animatingCard.startAnimation(flipOutAnimation);
		if (closingCard1 != null)
			closingCard1.startAnimation(flipOutAnimation);
		if (closingCard2 != null)
			closingCard2.startAnimation(flipOutAnimation);

	}

	/**
	 * Cards already matched, in list order. They are hidden again on restore.
	 */
	int[] getRemovedCardIndexes() {
		Vector<Integer> hits = new Vector<Integer>();
		for (View view : cards) {
			MemoryCard card = ((MemoryCard) view.getTag());
			if (card.removed) {
				hits.add(cards.indexOf(view));
			}
		}
		int[] removedCardIndexes = new int[hits.size()];
		for (int i = 0; i < removedCardIndexes.length; i++) {
			removedCardIndexes[i] = hits.get(i);
		}
		return removedCardIndexes;
	}

	/**
	 * questions and answers are saved with their prefixes already added, which is why restoring
	 * skips appendPrefixes. Face-up flags are set at tap time, so a card that is mid-flip is saved
	 * in the state it is turning to.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("questions", questions);
		outState.putSerializable("answers", answers);
		outState.putSerializable("prefixes", prefixes);
		outState.putSerializable("waytranslations", wayTranslations);
		outState.putIntArray("questionIndexes", questionIndexes);
		outState.putIntArray("answerIndexes", answerIndexes);
		outState.putIntArray("openedViewsIndexes", getOpenedCardIndexes());
		outState.putIntArray("removedViewsIndexes", getRemovedCardIndexes());
	}

	/**
	 * Flip-out end: the face is swapped and the flip-in starts. Flip-in end with two cards open: a
	 * pair is detected by the cardPairs map in either direction or by text, the pair is marked
	 * removed, and the cards fly away. Touches are blocked for 1000 ms, and input stays disabled
	 * until the fly-away ends.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == flipOutAnimation) {
			if (animatingCard != null) {
				updateCardVisibility((MemoryCard) animatingCard.getTag());
				animatingCard.startAnimation(flipInAnimation);
			}
			if (closingCard1 != null) {
				updateCardVisibility((MemoryCard) closingCard1.getTag());
				closingCard1.startAnimation(flipInAnimation);
			}
			if (closingCard2 != null) {
				updateCardVisibility((MemoryCard) closingCard2.getTag());
				closingCard2.startAnimation(flipInAnimation);
			}
			// Cleared so that later animation ends and background taps do not flip these cards
			// again.
			closingCard1 = closingCard2 = animatingCard = null;
		} else {
			if (animation == flipInAnimation) {
				if (gameState == GameState.GAME_2_CARDS_OPEN) {
					MemoryCard card1 = (MemoryCard) firstCard.getTag();
					MemoryCard card2 = (MemoryCard) secondCard.getTag();
					if (firstCard != null && secondCard != null && (firstCard == cardPairs.get(secondCard) || secondCard == cardPairs.get(firstCard) || isMatchingPair(firstCard, secondCard, cardPairs))) {
						card1.removed = true;
						card2.removed = true;
						firstCard.startAnimation(flyAwayAnimation);
						secondCard.startAnimation(flyAwayAnimation);
						// Block touches while the matched pair flies away
						activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
							}
						}, 1000L);
						// Returning here skips re-enabling input; the fly-away end does that
						// instead.
						return;
					}
				}
			}
			// Fly-away end: both cards are hidden, then the game either ends or returns to all
			// closed.
			if (animation == flyAwayAnimation) {
				firstCard.setVisibility(View.INVISIBLE);
				secondCard.setVisibility(View.INVISIBLE);
				firstCard = null;
				secondCard = null;
				if (isGameWon()) {
					gameState = GameState.GAME_OVER;
					YouWinFragment youWinFragment = new YouWinFragment();
					Bundle bundle = new Bundle();
					// This win bundle carries only the game number and class, unlike the restore
					// path.
					bundle.putInt("game_number",0);
					bundle.putString("gameClass",gameClasses[0].getCanonicalName());
					youWinFragment.setArguments(bundle);
					getFragmentManager()
						.beginTransaction()
						.replace(R.id.fragment_pons_game, youWinFragment)
						.commit();
				} else {
					gameState = GameState.GAME_ALL_CLOSED;
				}

			}

			inputEnabled = true;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	/**
	 * Any start of the three animations locks input.
	 */
	@Override
	public void onAnimationStart(Animation animation) {
		inputEnabled = false;
	}

	@Override
	public void onClick(View v) {
		handleCardClick(v);
	}

	/**
	 * Re-fits every card to the new orientation from the original strings, not the text with
	 * inserted newlines. Card sizes stay valid because longerSide and shorterSide do not depend on
	 * orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		for (int i=0; i<pairCount;i++) {
			View card = cards.get(questionIndexes[i]).findViewById(R.id.card_front_view);
			View card2 = cards.get(answerIndexes[i]).findViewById(R.id.card_front_view);
			fitCardText((TextView)card, questions[i],newConfig);
			fitCardText((TextView)card2, answers[i],newConfig);
		}

	}
}
