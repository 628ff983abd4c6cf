/*
 * Runs a one-question translation quiz: one entry is picked from parallel arrays of questions,
 * answers and translation lists, the player types an answer, and it is compared with every
 * accepted translation through the session dictionary. onCreate must fill questionList and
 * answerList, from saved state or from the fragment arguments, before onViewCreated shows a random
 * entry of questionList and wires the buttons. A correct check replaces this fragment with a win
 * screen after one second, and a wrong one clears the field after one second. Revealing the
 * solution sets gameOver, lists all accepted answers and leaves only the restart button.
 */
package com.torvibex.container.pons_games.profitest;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.pons_games.GameFragment;
import com.torvibex.container.pons_games.YouWinFragment;
import com.torvibex.container.pons_games.alphabet_soup.AlphabetSoupFragment;
import com.torvibex.container.pons_games.memory.MemoryFragment;
import com.torvibex.container.pons_games.snake.SnakeFragment;
import com.torvibex.container.pons_games.wordcombination.WordcombinatorFragment;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;

import java.util.ArrayList;

public class ProfitestFragment extends GameFragment implements TextWatcher, View.OnClickListener {

	private static final String TAG = ProfitestFragment.class.getSimpleName();
	private View rootView;
	private EditText answerField;
	/**
	 * questions, answers and translations are parallel: each is read at questionIndex, and
	 * translations holds a list of accepted strings per index.
	 */
	private String[] questions;
	private String[] answers;
	private ArrayList<ArrayList<String>> translations;
	private ImageView resultMark;
	private int questionIndex;
	private ArrayList<String> questionList;
	private ArrayList<String> answerList;
	private boolean gameOver;
	/**
	 * Per-index direction flag: true means the question is questions[i] and the accepted answers
	 * are translations.get(i); false swaps the roles, so several question strings map to the
	 * single answers[i].
	 */
	private ArrayList<Boolean> translationDirections;
	private String langTo;
	private String langFrom;
	private LinearLayout checkButton;
	private LinearLayout solutionButton;
	private LinearLayout restartButton;
	private Button clearButton;
	private int longerSide;
	private int shorterSide;

	/**
	 * Index 4 is this class; checkAnswer passes its name to the win screen.
	 */
	Class[] gameClasses;

	/**
	 * Rebuilds the quiz from a bundle. When addQuestion is true the saved 'quest_num' index is
	 * reused; otherwise a random index in [0, answers.length) is drawn, e.g. 5 answers and
	 * Math.random() 0.73 give index 3. The language codes come from the hosting activity's intent
	 * extras, not the bundle, so the intent must carry them. Both lists are recreated on each
	 * call.
	 */
	private void restoreState(Bundle savedInstanceState, boolean addQuestion) {
		answerList = new ArrayList<String>();
		questionList = new ArrayList<String>();

		gameOver = savedInstanceState.getBoolean("isGameOver");
		translationDirections = (ArrayList<Boolean>) savedInstanceState
				.getSerializable("waytranslations");
		langTo = getActivity().getIntent().getExtras().getString("changedLangTo");
		langFrom = getActivity().getIntent().getExtras().getString("changedLangFrom");
		answers = (String[]) savedInstanceState.getSerializable("answers");
		questions = (String[]) savedInstanceState.getSerializable("questions");
		translations = (ArrayList<ArrayList<String>>) savedInstanceState
				.getSerializable("translates");
		questionIndex = addQuestion ? savedInstanceState.getInt("quest_num") : (int) (Math.random() * answers.length);
		if (translationDirections.get(questionIndex)) {
			answerList.addAll(translations.get(questionIndex));
			questionList.add(questions[questionIndex]);
		} else {
			answerList.add(answers[questionIndex]);
			questionList.addAll(translations.get(questionIndex));
		}
		// Runs last because it edits the answerList just filled.
		removeToPrefixes();
	}

	/**
	 * Show or hide keyboard depending on input parameter
	 * @param show - whether to show or hide keyboard
	 */
	private void setKeyboardVisible(boolean show) {
		if (!show) {
			final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
			answerField.clearFocus();
		} else {
			final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.showSoftInputFromInputMethod(getActivity().getWindow().getDecorView().getWindowToken(), 0);
			answerField.requestFocus();
		}
	}

	/**
	 * When either language is English and the direction flag is false, accepted answers starting
	 * with 'to ' lose that prefix, so 'to run' becomes 'run'. The stripped entry is removed and
	 * appended at the end; iterating backwards means the appended item lies above the current
	 * index and is never revisited, and a removal never shifts an unvisited entry. The list order
	 * therefore changes, which shows in showAnswers.
	 */
	private void removeToPrefixes() {
		if ((langFrom.equals("en") || langTo.equals("en")) && !translationDirections.get(questionIndex)) {
			for (int i=answerList.size()-1; i > -1; i--) {
				if (answerList.get(i).startsWith("to ")) {
					String answer = answerList.get(i).substring("to ".length());
					answerList.remove(i);
					answerList.add(answer);
				}
			}
		}
	}

	/**
	 * Display all possible translations
	 */
	private void showAnswers() {
		// Only the restart button stays usable once the solution is shown.
		solutionButton.setEnabled(false);
		solutionButton.setVisibility(View.GONE);
		checkButton.setEnabled(false);
		checkButton.setVisibility(View.GONE);
		clearButton.setEnabled(false);
		clearButton.setVisibility(View.GONE);
		restartButton.setVisibility(View.VISIBLE);

		answerField.setInputType(131073);
		String answerText = "";
		// Several answers become a bullet list without a trailing newline, e.g. 'a' and 'b' give
		// '• a\n• b'; a single answer is shown bare. The else branch needs at least one answer.
		if (answerList.size() > 1) {
			for (int i = 0; i < answerList.size(); i++) {
				if (i != answerList.size() - 1) {
					answerText += "\u2022 " + answerList.get(i) + "\n";
				} else {
					answerText += "\u2022 " + answerList.get(i);
				}
			}
		} else {
			answerText = answerList.get(0);
		}
		// After the text is set, the field height grows to two answer-text heights per answer,
		// e.g. 3 answers at a 20 px dimension give 120 px.
		answerField.setText(answerText);
		((FrameLayout.LayoutParams) findView(R.id.answer_text_field).getLayoutParams()).height =
				((int)getActivity().getResources().getDimension(R.dimen.answer_text_size)*2)*answerList.size();
		answerField.setEnabled(false);
	}

	/**
	 * Arguments always lead to a randomly drawn question index.
	 */
	private void loadFromBundle(Bundle bundle) {
		restoreState(bundle, false);
	}

	private View findView(int id) {
		return rootView.findViewById(id);
	}

	/**
	 * Clear and check are only active while there is text and the game is not over; focus is
	 * requested either way.
	 */
	private void updateButtonStates() {
		if (answerField.getText().length() > 0 && !gameOver) {
			clearButton.setVisibility(View.VISIBLE);
			checkButton.setEnabled(true);
			answerField.requestFocus();
		} else {
			clearButton.setVisibility(View.INVISIBLE);
			checkButton.setEnabled(false);
			answerField.requestFocus();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		answerField.requestFocus();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Sorted below so shorterSide is the screen's smaller dimension in either orientation;
		// onTextChanged sizes the empty field from it.
		longerSide = getActivity().getResources().getDisplayMetrics().heightPixels;
		shorterSide = getActivity().getResources().getDisplayMetrics().widthPixels;

		//Order the screen sides so that longerSide holds the bigger one
		if (longerSide < shorterSide) {
			int i = longerSide;
			longerSide = shorterSide;
			shorterSide = i;
		}

		solutionButton = (LinearLayout) findView(R.id.solution_button);
		checkButton = (LinearLayout) findView(R.id.check_button);
		restartButton = (LinearLayout) findView(R.id.button_restart_profi);
		clearButton = (Button) findView(R.id.clear_button);
		solutionButton.setOnClickListener(this);
		checkButton.setOnClickListener(this);
		restartButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		answerField = (EditText) findView(R.id.answer_text_field);
		answerField.requestFocus();
		answerField.setFocusable(true);
		answerField.setFocusableInTouchMode(true);
		((TextView) findView(R.id.question_text_view)).setText(
				questionList.get((int) (Math.random() * questionList.size())));
		// Attached before the field is emptied, so the setText("") below runs onTextChanged and
		// afterTextChanged, sizing the empty field and setting the button states. The question
		// shown just above is drawn at random from questionList, which holds several entries when
		// the direction flag is false.
		answerField.addTextChangedListener(this);

		answerField.setText("");
		setKeyboardVisible(true);

		((FrameLayout.LayoutParams) findView(R.id.answer_text_field).getLayoutParams()).height = (int)getActivity().getResources().getDimension(R.dimen.answer_text_size)*2;
		// Enter is always consumed by the field; it only triggers a check when text has been
		// typed.
		answerField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					if (answerField.getText().length() != 0 ) {
						checkButton.performClick();
					}
					handled = true;
				}
				return handled;
			}
		});

		// A restored finished game shows the answers again, which also hides the check, clear and
		// solution buttons.
		if (gameOver) {
			showAnswers();
		}

		// Replaces the listener set earlier, so onClick never receives restart clicks. Restart
		// limits input to 20 characters, clicks the activity's new game action and toggles the
		// soft keyboard.
		restartButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						InputFilter[] FilterArray = new InputFilter[1];
						FilterArray[0] = new InputFilter.LengthFilter(20);
						answerField.setFilters(FilterArray);

						getActivity().findViewById(R.id.action_new_game).performClick();
						//Toggle the keyboard when restarting the game
						final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED,
								InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
						answerField.requestFocus();
					}
				}
		);
		((TextView)view.findViewById(R.id.pons_restart_textview)).setText(getResources().getString(R.string.restart_pons_game));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state keeps the same question across recreation; arguments start with a random
		// one.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState, true);
		} else {
			Bundle arguments = getArguments();
			if (arguments != null) {
				loadFromBundle(arguments);
			}
		}

		// Reached with null lists when neither a saved state nor arguments exist.
		if (questionList == null || answerList == null) {
			throw new IllegalArgumentException(
					"Fragment arguments are not set.");
		}
		gameClasses = new Class[] {MemoryFragment.class, WordcombinatorFragment.class, SnakeFragment.class, AlphabetSoupFragment.class, ProfitestFragment.class};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {

		//Reuse the already inflated view, detaching it from its old parent
		if (rootView != null) {
			ViewParent parent = rootView.getParent();
			if (parent != null && parent instanceof ViewGroup) {
				((ViewGroup)parent).removeView(rootView);
			}
		} else {
			// Inflated once; later calls reuse rootView after detaching it from its previous
			// parent.
			rootView = inflater.inflate(R.layout.profitest, container, false);
		}
		return rootView;
	}
	/**
	 * Listen to text changes to adjust view states
	 */
	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i2,
								  int i3) {
	}

	/**
	 * Adjust text size
 	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// An empty field uses a size derived from the smaller screen side: 1/35 on tablets, 1/25
		// otherwise, with integer division, e.g. 1080 px gives 43 px on a phone and 30 px on a
		// tablet.
		if (TextUtils.isEmpty(s)) {
			answerField.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					DeviceUtils2.isTablet() ? shorterSide / 35 : shorterSide / 25
			);
		} else {
			answerField.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getActivity().getResources().getDimension(R.dimen.answer_text_size));
		}
	}

	@Override
	public void afterTextChanged(Editable editable) {
		updateButtonStates();
	}

	/**
	 * Check the typed answer against all accepted translations
	 */
	public void checkAnswer(final View view) {
		// Every accepted answer is compared and the loop does not stop at a match; a result of 0
		// counts as a match. Answers whose trimmed first character is upper case use compare, the
		// rest compareTextIgnoreCase. Without a dictionary the answer is always wrong. Each entry
		// must be non-empty after trimming.
		Dictionary dictionary = LaunchApplication.getInstance().getOrCreateSession().getDictionary();
		boolean isRightAnswer = false;
		if (dictionary != null) {
			for (int i=0; i < answerList.size(); i++) {
				if (Character.isUpperCase(answerList.get(i).trim().charAt(0))) {
					if (dictionary.compare(answerField.getText().toString(), answerList.get(i)) == 0) {
						isRightAnswer = true;
					}
				} else {
					if (dictionary.compareTextIgnoreCase(answerField.getText().toString(), answerList.get(i)) == 0) {
						isRightAnswer = true;
					}
				}
			}
		}

		resultMark = (ImageView) findView(R.id.imagewinstate);
		if (isRightAnswer == true) {
			// Side paddings are read before the background changes and reapplied with zero top and
			// bottom, because setting a background resource applies the drawable's padding.
			int i = answerField.getPaddingRight();
			int j = answerField.getPaddingLeft();
			answerField.setBackgroundResource(R.drawable.alphabet_soup_input_correct);
			answerField.setPadding(j, 0, i, 0);
			resultMark.setBackgroundResource(R.drawable.alphabet_soup_correct_mark);
		} else {
			int i = answerField.getPaddingRight();
			int j = answerField.getPaddingLeft();
			answerField.setBackgroundResource(R.drawable.alphabet_soup_input_incorrect);
			answerField.setPadding(j, 0, i, 0);
			resultMark.setBackgroundResource(R.drawable.alphabet_soup_incorrect_mark);
		}

		// Hidden during the one-second feedback; both delayed tasks show it again.
		getActivity().findViewById(R.id.action_new_game).setVisibility(View.INVISIBLE);

		if (isRightAnswer == true) {
			solutionButton.setEnabled(false);

			// view is the check button; removing its listener blocks a second check before the win
			// screen appears.
			view.setOnClickListener(null);
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The fragment may have been left or detached during the delay.
					if (!isAdded()) {
						return;
					}
					YouWinFragment fragmentWin = new YouWinFragment();
					Bundle bundle = new Bundle();
					bundle.putInt("game_number", 4);
					bundle.putString("gameClass", gameClasses[4].getCanonicalName());
					fragmentWin.setArguments(bundle);
					getFragmentManager().beginTransaction().replace(R.id.fragment_pons_game, fragmentWin).commit();
					getActivity().findViewById(R.id.action_new_game).setVisibility(View.VISIBLE);
				}
			}, 1000);
		} else {
			// After a second the field returns to its neutral look and is emptied, which through
			// the text watcher disables check again.
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					int paddingRight = answerField.getPaddingRight();
					int paddingLeft = answerField.getPaddingLeft();
					answerField.setBackgroundResource(R.drawable.alphabet_soup_input);
					answerField.setPadding(paddingLeft, 0, paddingRight, 0);
					answerField.setText("");
					resultMark.setBackgroundResource(0);
				}
			}, 1000);
			// Solution stays disabled for the same second as the wrong-answer feedback.
			solutionButton.setEnabled(false);
			solutionButton.postDelayed(new Runnable() {
				@Override
				public void run() {
					solutionButton.setEnabled(true);
					FragmentActivity mainActivity = getActivity();
					if (mainActivity != null) {
						mainActivity.findViewById(R.id.action_new_game).setVisibility(View.VISIBLE);
					}
				}
			}, 1000);
		}
	}

	public void revealSolution(View view) {
		// Set before showAnswers so later text changes keep check and clear disabled. The delayed
		// task hides the keyboard again if the field still has focus after 300 ms; any exception
		// there is ignored.
		gameOver = true;
		setKeyboardVisible(false);
		showAnswers();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (answerField.isFocused()) {
						setKeyboardVisible(false);
					}
				} catch (Exception e) {}
			}
		}, 300);
	}

	/**
	 * Save all game data
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// restoreState reads back isGameOver, waytranslations, answers, questions, translates and
		// quest_num from these keys.
		outState.putStringArrayList("question", questionList);
		outState.putStringArrayList("answer", answerList);
		outState.putStringArray("answers", answers);
		outState.putBoolean("isGameOver", gameOver);
		outState.putSerializable("waytranslations", translationDirections);
		outState.putSerializable("translates", translations);
		outState.putSerializable("questions", questions);
		outState.putSerializable("quest_num", questionIndex);
	}

	public void clearAnswer(View view) {
		answerField.setText("");
	}

	/**
	 * Click coordinator
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.check_button:
				checkAnswer(view);
				// Re-enabled by the next text change through updateButtonStates.
				checkButton.setEnabled(false);
				break;
			case R.id.solution_button:
				revealSolution(view);
				break;
			case R.id.clear_button:
				clearAnswer(view);
				break;
		}
	}

	/**
	 * When changing device orientation manage the keyboard
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The keyboard is shown only in portrait while the game runs; in every other case it is
		// hidden.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			//Keep the keyboard only in portrait orientation while the game is running
			if (!gameOver) {
				setKeyboardVisible(true);
			} else {
				setKeyboardVisible(false);
			}
		} else {
			setKeyboardVisible(false);
		}
	}
}
