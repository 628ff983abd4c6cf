/*
 * Builds the two-column matching board in code and keeps the game state in arrays indexed by pair:
 * questions, answers and matched, plus answerOrder for the shuffled right column. onCreate fills
 * them from the arguments or from saved state, and onCreateView lays out the cells from them.
 * onClick and checkPair then update matched and the colours until isGameWon lets showWinScreen
 * run. onSaveInstanceState stores the same arrays, so a recreated fragment shows the same board.
 */
package com.torvibex.container.pons_games.wordcombination;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.pons_games.GameFragment;
import com.torvibex.container.pons_games.YouWinFragment;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Word combination: the questions stand in a left column and the answers, shuffled, in a right
 * one. A question and then an answer are tapped; a right pair turns green and stays, a wrong one
 * flashes red. The game is won when every pair is found.
 */
public class WordcombinatorFragment extends GameFragment implements View.OnClickListener {

	private static final int GAME_NUMBER = 1;
	private static final int COLOR_NORMAL = Color.parseColor("#FFFFFF");
	private static final int COLOR_SELECTED = Color.parseColor("#B4E7C1");
	private static final int COLOR_RIGHT = Color.parseColor("#81D797");
	private static final int COLOR_WRONG = Color.parseColor("#F28B82");

	private String[] questions;
	private String[] answers;
	/**
	 * Row i of the right column shows answers[answerOrder.get(i)].
	 */
	private ArrayList<Integer> answerOrder;
	/**
	 * One flag per pair index, shared by a question cell and the answer cell with the same index.
	 */
	private boolean[] matched;
	private TextView[] questionViews;
	private TextView[] answerViews;
	private TextView selectedQuestion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over the arguments. The saved texts already carry their prefixes, which
		// is why appendPrefixes runs only on first creation and is never applied twice.
		Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
		questions = (String[]) args.getSerializable("questions");
		answers = (String[]) args.getSerializable("answers");
		if (savedInstanceState != null) {
			answerOrder = savedInstanceState.getIntegerArrayList("answerOrder");
			matched = savedInstanceState.getBooleanArray("matched");
		} else {
			appendPrefixes((ArrayList<String>) args.getSerializable("prefixes"),
					(ArrayList<Boolean>) args.getSerializable("waytranslations"));
			answerOrder = new ArrayList<Integer>();
			for (int i = 0; i < answers.length; i++) {
				answerOrder.add(i);
			}
			// Shuffled once; a restored order keeps the layout across recreation.
			Collections.shuffle(answerOrder);
			matched = new boolean[answers.length];
		}
	}

	/**
	 * As in memory: the prefix goes on the answer, or on the question when the question is the
	 * translation.
	 */
	private void appendPrefixes(ArrayList<String> prefixes, ArrayList<Boolean> wayTranslations) {
		for (int i = 0; i < answers.length; i++) {
			// prefixes and waytranslations must hold at least one entry per answer. An answer abc
			// with prefix p becomes abc (p).
			if (!prefixes.get(i).equals("")) {
				if (!wayTranslations.get(i)) {
					answers[i] = answers[i].trim() + " (" + prefixes.get(i) + ")";
				} else {
					questions[i] = questions[i].trim() + " (" + prefixes.get(i) + ")";
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout columns = new LinearLayout(activity);
		columns.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout left = new LinearLayout(activity);
		LinearLayout right = new LinearLayout(activity);
		left.setOrientation(LinearLayout.VERTICAL);
		right.setOrientation(LinearLayout.VERTICAL);
		columns.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		columns.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		questionViews = new TextView[questions.length];
		answerViews = new TextView[answers.length];
		// Both columns are filled by the question count, so questions and answers must have the
		// same length.
		for (int i = 0; i < questions.length; i++) {
			questionViews[i] = addCell(left, questions[i], i);
			int answer = answerOrder.get(i);
			// answerViews is indexed by pair, not by row, so answerViews[k] is the cell of answer
			// k wherever the shuffle placed it.
			answerViews[answer] = addCell(right, answers[answer], answer);
			if (matched[i]) {
				questionViews[i].setBackgroundColor(COLOR_RIGHT);
			}
		}
		// A separate pass is needed because the answer of pair i may sit in a row that is built
		// later than row i.
		for (int i = 0; i < answers.length; i++) {
			if (matched[i]) {
				answerViews[i].setBackgroundColor(COLOR_RIGHT);
			}
		}
		ScrollView scrollView = new ScrollView(activity);
		scrollView.addView(columns);
		return scrollView;
	}

	private TextView addCell(LinearLayout column, String text, int pairIndex) {
		TextView cell = new TextView(activity);
		int padding = DeviceUtils2.dpToPx(12);
		cell.setPadding(padding, padding, padding, padding);
		cell.setGravity(Gravity.CENTER);
		cell.setTextColor(Color.BLACK);
		cell.setText(text);
		// The tag is the pair index that onClick and checkPair read back. Both columns share tag
		// values, so only the view's identity tells a question from an answer.
		cell.setTag(pairIndex);
		cell.setBackgroundColor(COLOR_NORMAL);
		cell.setOnClickListener(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// padding / 3 is integer division; for example, 12 dp converted to 36 px gives 12 px
		// margins.
		params.setMargins(padding / 3, padding / 3, padding / 3, padding / 3);
		column.addView(cell, params);
		return cell;
	}

	@Override
	public void onClick(View view) {
		int pairIndex = (Integer) view.getTag();
		// Cells of a pair that is already matched ignore taps.
		if (matched[pairIndex] && (view == questionViews[pairIndex] || view == answerViews[pairIndex])) {
			return;
		}
		if (view == questionViews[pairIndex]) {
			if (selectedQuestion != null) {
				selectedQuestion.setBackgroundColor(COLOR_NORMAL);
			}
			selectedQuestion = (TextView) view;
			view.setBackgroundColor(COLOR_SELECTED);
		} else if (selectedQuestion != null) {
			checkPair(selectedQuestion, (TextView) view);
			selectedQuestion = null;
		}
	}

	/**
	 * Pairs are found by their index; an answer that reads the same as the right one counts too.
	 */
	private void checkPair(final TextView question, final TextView answer) {
		int questionIndex = (Integer) question.getTag();
		int answerIndex = (Integer) answer.getTag();
		// Example: answers 2 and 4 both read abc. Question 2 with answer 4 counts, which marks
		// pairs 2 and 4 and also colours question 4 and answer 2.
		if (questionIndex == answerIndex || answers[questionIndex].equals(answers[answerIndex])) {
			matched[questionIndex] = true;
			matched[answerIndex] = true;
			question.setBackgroundColor(COLOR_RIGHT);
			answer.setBackgroundColor(COLOR_RIGHT);
			if (questionIndex != answerIndex) {
				// The two cells of the same text swap partners, so both pairs stay whole.
				questionViews[answerIndex].setBackgroundColor(COLOR_RIGHT);
				answerViews[questionIndex].setBackgroundColor(COLOR_RIGHT);
			}
			if (isGameWon()) {
				showWinScreen();
			}
		} else {
			question.setBackgroundColor(COLOR_WRONG);
			answer.setBackgroundColor(COLOR_WRONG);
			// After 1000 ms the red is reset, but not on a cell matched in the meantime, nor on a
			// question that was tapped again and is now selected.
			answer.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!matched[(Integer) question.getTag()] && question != selectedQuestion) {
						question.setBackgroundColor(COLOR_NORMAL);
					}
					if (!matched[(Integer) answer.getTag()]) {
						answer.setBackgroundColor(COLOR_NORMAL);
					}
				}
			}, 1000);
		}
	}

	public boolean isGameWon() {
		// An empty board counts as won, but this is only checked after a match.
		for (boolean pair : matched) {
			if (!pair) {
				return false;
			}
		}
		return true;
	}

	private void showWinScreen() {
		YouWinFragment fragmentWin = new YouWinFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("game_number", GAME_NUMBER);
		bundle.putString("gameClass", WordcombinatorFragment.class.getCanonicalName());
		fragmentWin.setArguments(bundle);
		// The win screen replaces this fragment in the fragment_pons_game container, with the game
		// number and this class name as its arguments.
		getFragmentManager().beginTransaction().replace(R.id.fragment_pons_game, fragmentWin).commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("questions", questions);
		outState.putSerializable("answers", answers);
		outState.putIntegerArrayList("answerOrder", answerOrder);
		outState.putBooleanArray("matched", matched);
	}
}
