/*
 * Plays the word quiz, the picture quiz and hangman, each opened from the demo word list through
 * the drawer and its preview's start button. Answers are typed into the game's edit box and
 * checked, and each answer dialog comes from GameScreens.dialog. Each new question is a new
 * activity that the dialog's new-game button starts. Expected words come from the arrays below,
 * indexed by what the game drew: either read from the history file or from the question's intent.
 */
package com.torvibex.container.games;

import static com.torvibex.container.games.GameScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Word quiz, picture quiz and hangman (games/54A7.mp3 lists 0, 1, 2), started through the drawer's actions and the preview. */
@RunWith(RobolectricTestRunner.class)
public class QuizGamesTest {
	/**
	 * The word quiz's words, which the drawn index selects directly.
	 */
	private static final String[] WORDS = {"Apfel", "Blume", "Brot", "Buch", "Haus", "Hund", "Katze", "Mond", "Schule", "Sonne", "Wasser", "Zug"};
	/**
	 * The picture quiz's words; the tests index them with the drawn index minus one.
	 */
	private static final String[] PICTURES = {"Apfel", "Auto", "Ball", "Baum", "Fisch", "Haus", "Hund", "Katze", "Sonne", "Stern", "Uhr", "Vogel"};
	/**
	 * The hangman words; the test searches them for one that fits the board.
	 */
	private static final String[] HANGMAN = {"Banane", "Fenster", "Garten", "Kaffee", "Lampe", "Regen", "Tisch", "Wolke", "Zimmer", "Zucker"};

	private static Activity startGame(DrawerMenuItem item) throws Exception {
		Activity preview = navigate(openWordList(), item);
		preview.findViewById(R.id.startgame).performClick();
		// The preview closes itself when the game starts.
		assertTrue(preview.isFinishing());
		return next(preview);
	}

	/** The word index the quiz drew for question n: the ten draws of the round close the played-word history. */
	private static int drawn(int n) throws Exception {
		// The history is a JSON array of played words in the app's files, and each entry has an
		// index.
		JSONArray history = new JSONArray(FileUtils.readFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "games/historycorrect.json")));
		// The round's ten draws are the last ten entries, so question n is at length - 11 + n: n =
		// 1 gives length - 10 and n = 10 gives length - 1.
		return history.getJSONObject(history.length() - 11 + n).getInt("index");
	}

	/** Types the word letter by letter, checks it and returns the answer dialog. */
	private static Dialog answer(Activity quiz, String word) {
		EditText edit = (EditText) quiz.findViewById(R.id.testedit);
		// Appending one letter at a time makes each keystroke reach the edit box's listeners as
		// typing does, which hangman needs to take a guess.
		for (char c : word.toCharArray()) edit.append(String.valueOf(c));
		quiz.findViewById(R.id.checkview).performClick();
		return dialog();
	}

	private static Activity nextQuestion(Dialog dialog, Activity quiz) throws Exception {
		dialog.findViewById(R.id.new_game).performClick();
		return next(quiz);
	}

	@After
	public void tearDown() {
		stopWatching();
	}

	@Test
	public void wordQuizRoundEndsWithTheScore() throws Exception {
		Activity quiz = startGame(DrawerMenuItem.GAMES_WORDQUIZ);
		// The action bar's counter shows the first of ten questions.
		assertEquals("1/10", ((TextView) ((android.support.v7.app.AppCompatActivity) quiz).getSupportActionBar().getCustomView().findViewById(R.id.game_counter)).getText().toString());
		String first = WORDS[drawn(1)];
		// "QQ" is a wrong answer, so the dialog shows the expected word; the other nine are
		// answered right, which gives 9 of 10.
		Dialog dialog = answer(quiz, "QQ");
		assertEquals(first, text(dialog, R.id.answer));
		for (int question = 2; question <= 10; question++) {
			quiz = nextQuestion(dialog, quiz);
			// Each question's intent lists the round's indexes; question n reads entry n - 1.
			ArrayList<Integer> indexes = quiz.getIntent().getIntegerArrayListExtra("indexes");
			// The word is typed in lower case, so a right answer must not depend on case; a right
			// answer leaves the answer field empty.
			dialog = answer(quiz, WORDS[indexes.get(question - 1)].toLowerCase());
			assertEquals("", text(dialog, R.id.answer));
		}
		// After the tenth answer the button opens the result dialog instead of a new question.
		dialog.findViewById(R.id.new_game).performClick();
		Dialog result = dialog();
		assertEquals("9 of 10 correct", text(result, R.id.resultview));
		// The result list has one row for each of the ten questions.
		assertEquals(10, ((ViewGroup) result.findViewById(R.id.listresults)).getChildCount());
	}

	@Test
	public void pictureQuizRightThenWrong() throws Exception {
		Activity quiz = startGame(DrawerMenuItem.GAMES_PICTUREQUIZ);
		Dialog dialog = answer(quiz, PICTURES[drawn(1) - 1]);
		assertEquals("", text(dialog, R.id.answer));
		quiz = nextQuestion(dialog, quiz);
		// The second question's intent carries its number.
		assertEquals(2, quiz.getIntent().getIntExtra("numberofquestion", 0));
		dialog = answer(quiz, "QQ");
		assertEquals(PICTURES[drawn(2) - 1], text(dialog, R.id.answer));
	}

	@Test
	public void hangmanMissThenSolve() throws Exception {
		Activity game = startGame(DrawerMenuItem.GAMES_HUNGMAN);
		EditText edit = (EditText) game.findViewById(R.id.testedit);
		ViewGroup cells = (ViewGroup) game.findViewById(R.id.question_layout);
		TextView usedChars = (TextView) game.findViewById(R.id.usedchars);
		// Q is in none of the hangman words, so it is a miss. It shows in the used letters as "
		// Q", with a leading space.
		edit.append("q");
		assertEquals(" Q", usedChars.getText().toString());
		// guess the letters of the first word that fits what the board shows, until it is solved
		while (dialog() == null) {
			String used = usedChars.getText().toString();
			for (String word : HANGMAN) {
				String w = word.toUpperCase();
				boolean fits = w.length() == cells.getChildCount();
				for (int i = 0; fits && i < w.length(); i++) {
					String shown = ((TextView) cells.getChildAt(i).findViewById(R.id.cell_text_view)).getText().toString();
					fits = shown.isEmpty() ? !used.contains(w.substring(i, i + 1)) : shown.equals(w.substring(i, i + 1));
				}
				if (fits) {
					for (int i = 0; i < w.length(); i++) {
						if (((TextView) cells.getChildAt(i).findViewById(R.id.cell_text_view)).getText().length() == 0) {
							edit.append(w.substring(i, i + 1).toLowerCase());
							break;
						}
					}
					break;
				}
			}
		}
		assertEquals("", text(dialog(), R.id.answer));
		// The leading space makes split start with an empty string, so " Q" splits into 2 parts,
		// and at most 6 parts means at most 5 letters were typed.
		assertTrue(usedChars.getText().toString().split(" ").length <= 6);
	}
}
