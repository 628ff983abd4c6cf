package com.torvibex.container.spell_game;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.DialogFactory;
import com.torvibex.container.engine.WordQuiz;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.DictionarySet;
import com.evrivo.core.storage.SpellStatistics;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One round of the spelling game: a word of the language ("language" extra) is played as sound and
 * the player types it. With the "selected" extra the word comes from the words marked in the
 * statistics, otherwise from the game base, weighted by the statistics. The answer is counted in
 * the statistics and shown in the win/lose dialog.
 */
public class SpellingGameStartActivity extends ActionBarActivity {
    /**
     * Set while a download error dialog of the game base is shown, so only one is shown at a time.
     */
    public static boolean errorDialogShown;

    private String language;
    private boolean selectedWords;
    private WordQuiz quiz;
    private String word;
    private int soundIndex = -1;
    private int wordId = -1;
    private EditText answerField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language = getIntent().getStringExtra("language");
        selectedWords = getIntent().getBooleanExtra("selected", false);
        getSupportActionBar().setTitle(R.string.drawer_spelling_game);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button playButton = new Button(this);
        playButton.setText(R.string.spell_play_sound);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playWord();
            }
        });
        answerField = new EditText(this);
        answerField.setSingleLine(true);
        Button checkButton = new Button(this);
        checkButton.setText(R.string.spell_check);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAnswer(answerField.getText().toString());
            }
        });
        layout.addView(playButton);
        layout.addView(answerField);
        layout.addView(checkButton);
        setContentView(layout);

        startGame();
    }

    /**
     * Draws the word of this round and plays it; without a game base for the language the
     * download of the missing sounds is offered.
     */
    public void startGame() {
        // Marked words get a WordQuiz of their own, closed in onDestroy. Otherwise the session's
        // game for the language is used.
        quiz = selectedWords ? new WordQuiz(language, this, true) : findGame(language);
        // quiz is set to null here so that playWord and onDestroy leave it alone.
        if (quiz == null || quiz.getEngine() == null) {
            quiz = null;
            new DialogFactory.MissSoundDialog(this, language).show();
            return;
        }
        ArrayList<Pair<String, Integer>> words = quiz.generateWords(this, new ArrayList<Integer>(Collections.singletonList(1)), selectedWords);
        // When none of the marked words is found, the round has no word to play.
        if (words.isEmpty()) {
            // word stays null, so checkAnswer returns false and records nothing.
            return;
        }
        // first is the word text, second its sound index.
        word = words.get(0).first;
        soundIndex = words.get(0).second;
        // Read from the engine right after the draw and stored with the answer in the statistics.
        wordId = quiz.getEngine().getCurrentGlobalIndex();
        // Clears the answer typed for the previous word.
        answerField.setText("");
        playWord();
    }

    /**
     * The first session game whose language matches, or null when there is none.
     */
    public static WordQuiz findGame(String language) {
        DictionarySet dictionaries = LaunchApplication.getInstance().getOrCreateSession().getDictionaries();
        for (WordQuiz game : dictionaries.getGames()) {
            if (game.getLanguage().equals(language)) {
                return game;
            }
        }
        return null;
    }

    private void playWord() {
        // soundIndex stays -1 until a word is drawn.
        if (quiz != null && soundIndex != -1) {
            quiz.getEngine().playSoundByIndexDefault(soundIndex);
        }
    }

    /**
     * A right answer is the word as written, letter case aside.
     */
    public boolean checkAnswer(String answer) {
        if (word == null) {
            return false;
        }
        // The answer is trimmed and compared by the engine, ignoring case; for example, " Haus "
        // matches "haus".
        boolean right = quiz.getEngine().compareStringsIgnoreCase(answer.trim(), word) == 0;
        SpellStatistics statistics = new SpellStatistics(this).open();
        // Every check is recorded, so checking the same word twice records it twice.
        statistics.recordWord(word, right, language, wordId);
        statistics.close();
        // The list id for the language is taken from the first dictionary of the session.
        int listId = LaunchApplication.getInstance().getOrCreateSession().getDictionaries().getFirstDictionary().getListIdForLanguage(language);
        new DialogFactory.WinLoseDialog(this, listId, word, right).show();
        return right;
    }

    @Override
    public void onBackPressed() {
        // Leaving asks for confirmation in a dialog instead of closing at once.
        new DialogFactory.ExitSpellGameDialog(this).show();
    }

    @Override
    protected void onDestroy() {
        // Only a quiz opened here is closed; the games of the session stay open.
        if (quiz != null && selectedWords) {
            quiz.close();
        }
        super.onDestroy();
    }
}
