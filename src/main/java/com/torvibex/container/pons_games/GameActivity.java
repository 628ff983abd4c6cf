/*
 * Runs one word game. It reads the game's settings from the launching intent, loads word entries
 * once through GameDataLoader, draws a random round of questions from them and hands the round to
 * a fragment whose class name comes from the intent. setupActionBar must run before
 * buildQuestions, because it creates the answer lists and reads the languages and sample type that
 * buildQuestions uses. The questionPairs, translates, prefixes and wayTranslations lists grow
 * together, one row per question, so index i means the same question in each. New Game rebuilds
 * the round from the cached entries and replaces the fragment.
 */
package com.torvibex.container.pons_games;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.dialogs.GameHelpDialog;
import com.torvibex.container.engine.EntryRecord;
import com.torvibex.container.engine.WordEntry;
import com.torvibex.container.pons_games.game_settings.GameDataLoader;
import com.torvibex.container.pons_games.game_settings.SettingsGamesActivity;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;

public class GameActivity extends ActionBarActivity implements
        AdapterView.OnItemSelectedListener {
	
	private static final String TAG = GameActivity.class.getSimpleName();

	/**
	 * One flag per question: false when the pair was built as (title, translation), true when it
	 * was built as (translation, title).
	 */
	private ArrayList<Boolean> wayTranslations;
	/**
	 * The whole translation list of the entry behind each question, at the same index as its pair.
	 */
	private ArrayList<ArrayList<String>> translates;
	/**
	 * The entry note for each question; isAlreadyAsked appends it to both sides of the pair at the
	 * same index when it checks for duplicates.
	 */
	private ArrayList<String> prefixes;
	/**
	 * The second element of each pair is shown as the question and the first is the expected
	 * answer; every buildQuestions call clears the list and fills it again.
	 */
	private List<Pair<String, String>> questionPairs = new LinkedList<Pair<String, String>>();
	private String targetLang;
	private String sourceLang;
	private String gameLanguage;
	/**
	 * Null until the first buildQuestions call loads it; later rounds reuse the same list.
	 */
	private List<EntryRecord> wordEntries;

	/**
	 * Read from the intent extras. 0 builds every pair as (title, translation), 1 picks the
	 * direction for each question by coin flip, and any other value builds (translation, title).
	 */
	private int sampleType;
	/**
	 * Chooses the single question passed to the fragment and makes the direction coin flip; entry
	 * and translation indices come from Math.random instead.
	 */
	private Random random = new Random();
	/**
	 * Reassigned each time the options menu is inflated, which exposes the New Game item outside
	 * this activity.
	 */
	public static MenuItem newGameItem;

	/**
	 * Set to SlideLeft when the user leaves through back or home.
	 */
	public static SettingsGamesActivity.TransitionType transitionType;

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
        hideKeyboard();
        return super.onMenuOpened(featureId, menu);
	}

	/**
	 * Builds the game fragment's arguments and swaps the fragment in. One pair drawn at random
	 * becomes the single question and answer, and the parallel arrays carry the whole round.
	 * questionPairs must not be empty, because Random.nextInt(0) throws IllegalArgumentException.
	 */
	private void showGameFragment() {

		Pair<String, String> item = questionPairs.get(random.nextInt(questionPairs.size()));

		Bundle bundle = new Bundle();
		bundle.putString("question", item.second);
		bundle.putString("answer", item.first);

		// Both arrays have the same length: question i is the second element of pair i, and answer
		// i is the first.
		String[] questions = new String[questionPairs.size()];
		String[] answers = new String[questionPairs.size()];
		for (int i = 0; i < questionPairs.size(); i++) {
			questions[i] = questionPairs.get(i).second;
			answers[i] = questionPairs.get(i).first;
		}
		bundle.putSerializable("questions", questions);
		bundle.putSerializable("answers", answers);
		bundle.putSerializable("translates", translates);
		bundle.putSerializable("prefixes", prefixes);
		bundle.putSerializable("waytranslations", wayTranslations);

        String gameClassName = getIntent().getExtras().getString("gameClass");
        Fragment fragment = null;
        try {
            // newInstance needs an accessible no-argument constructor. Any of the caught failures
            // leaves fragment null.
            fragment = (Fragment)Class.forName(gameClassName).newInstance();
        } catch (ClassCastException | InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Turns every caught reflection failure into an IllegalArgumentException rather than going
        // on without a fragment.
        if (fragment == null){
            throw new IllegalArgumentException("fragment class name not found");
        }

        fragment.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // replace removes the fragment the container already held, so a New Game round discards
        // the previous game's fragment.
        transaction.replace(R.id.fragment_pons_game, fragment).commit();

	}

	/**
	 * Reports whether the entry's title plus note equals either side of some existing pair plus
	 * that row's note, so it depends on prefixes and questionPairs having the same length.
	 * Example: with the row ("Haus", "house") and prefix "das", an entry titled "Haus" with note
	 * "das" matches, because both sides give "Hausdas".
	 */
	private boolean isAlreadyAsked(WordEntry wordEntry) {
		for (int j = 0; j < prefixes.size(); j++) {
			if ((questionPairs.get(j).first + prefixes.get(j)).equals((wordEntry.getTitle() + wordEntry.getNote()))
					|| (questionPairs.get(j).second + prefixes.get(j)).equals((wordEntry.getTitle() + wordEntry
							.getNote()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the three lists that buildQuestions clears and reads targetLang, sourceLang and
	 * sampleType, so it has to run first.
	 */
	private void setupActionBar() {
		wayTranslations = new ArrayList<Boolean>();
		translates = new ArrayList<ArrayList<String>>();
		prefixes = new ArrayList<String>();
		// Game titles in curgamenum order; YouWinFragment keeps the same order. An index outside 0
		// to 4 throws ArrayIndexOutOfBoundsException.
		String listOfWords[] = { getResources().getString(R.string.memory),
				getResources().getString(R.string.word_combinator), getResources().getString(R.string.snake),
				getResources().getString(R.string.alphabet_soup), getResources().getString(R.string.profi_test) };

		int numsamples = getIntent().getExtras().getInt("curgamenum");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(listOfWords[numsamples]);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setIcon(R.drawable.ic_arrow_back_white);

		targetLang = getIntent().getExtras().getString("changedLangTo");
		sourceLang = getIntent().getExtras().getString("changedLangFrom");
		sampleType = getIntent().getExtras().getInt("typeofsample");

	}

	private void buildQuestions() {
		
		if (wordEntries == null) {// first call: load the entries
			// Loads two JSON arrays for this product and language pair, then turns them into the
			// selected entries.
			Pair<JSONArray, JSONArray> bases = GameDataLoader.loadArrays(gameLanguage, targetLang, sourceLang);
			wordEntries = GameDataLoader.loadSelectedEntries(bases.first, bases.second, targetLang, sourceLang);
		}// otherwise reuse the already loaded entries

		// All four lists are cleared together so their indices stay aligned for the new round.
		questionPairs.clear();
		wayTranslations.clear();
		translates.clear();
		prefixes.clear();

		int amount_of_questions;
		// Round size is 6 questions on phones and 12 on tablets.
		if (!DeviceUtils2.isTablet()) {
			amount_of_questions = 6;
		} else {
			amount_of_questions = 12;
		}

		// With more entries than questions, entries are drawn at random until the round is full,
		// and a rejected draw adds nothing, so the loop simply draws again. With the same number
		// of entries or fewer, each entry is used once in list order, so the round can be shorter
		// than amount_of_questions.
		if (wordEntries.size() > amount_of_questions) {
			while (questionPairs.size() < amount_of_questions) {
				int offset = wordEntries.size();
				double addKey = Math.random() * offset;
				// Truncation maps [0, size) to indices 0 to size-1. For 40 entries, a draw of
				// 0.999 gives 39.96, so the index is 39.
				int index = (int) addKey;

				if (sampleType == 0) {
					boolean was = false;
					// An entry is skipped only when one of its (title, translation) pairs is
					// already present and isAlreadyAsked also matches its title plus note. This
					// branch checks only that orientation because it never builds reversed pairs.
					for (int i = 0; i < ((WordEntry) wordEntries.get(index)).getTranslations().size(); i++) {
						if (questionPairs.contains(new Pair<String, String>(wordEntries.get(index).getTitle(),
								((WordEntry) wordEntries.get(index)).getTranslations().get(i)))) {
							if (isAlreadyAsked((WordEntry) wordEntries.get(index))) {
								was = true;
							}
						}
					}

					if (!was) {
						// Picks one translation at random for the pair. get(ind) needs at least
						// one translation, since Math.random times zero still gives index 0.
						int off = ((WordEntry) wordEntries.get(index)).getTranslations().size();
						double k = Math.random() * off;
						int ind = (int) k;
						questionPairs.add(new Pair<>(wordEntries.get(index).getTitle(), ((WordEntry) wordEntries
								.get(index)).getTranslations().get((int) ind)));
						// The casts require every entry to be a WordEntry and getTranslations to
						// return an ArrayList.
						translates.add((ArrayList<String>) ((WordEntry) wordEntries.get(index)).getTranslations());
						wayTranslations.add(false);
						prefixes.add(((WordEntry) wordEntries.get(index)).getNote());
					}
				} else if (sampleType == 1) {
					// Coin flip per draw: 0 builds a (title, translation) pair flagged false, 1
					// builds a (translation, title) pair flagged true. Both halves check both
					// orientations because earlier draws may have added either.
					if (random.nextInt(2) == 0) {
						boolean was = false;
						for (int i = 0; i < ((WordEntry) wordEntries.get(index)).getTranslations().size(); i++) {
							if (questionPairs.contains(new Pair<String, String>(wordEntries.get(index).getTitle(),
									((WordEntry) wordEntries.get(index)).getTranslations().get(i)))) {
								if (isAlreadyAsked((WordEntry) wordEntries.get(index))) {
									was = true;
								}
							}
							if (questionPairs.contains(new Pair<String, String>(
									((WordEntry) wordEntries.get(index)).getTranslations().get(i),
									wordEntries.get(index).getTitle()))) {
								if (isAlreadyAsked((WordEntry) wordEntries.get(index))) {
									was = true;
								}
							}
						}

						if (!was) {
							int off = ((WordEntry) wordEntries.get(index)).getTranslations().size();
							double k = Math.random() * off;
							int ind = (int) k;
							questionPairs.add(new Pair<>(wordEntries.get(index).getTitle(), ((WordEntry) wordEntries
									.get(index)).getTranslations().get((int) ind)));
							translates.add((ArrayList<String>) ((WordEntry) wordEntries.get(index)).getTranslations());
							wayTranslations.add(false);
							prefixes.add(((WordEntry) wordEntries.get(index)).getNote());
						}
					} else {
						boolean was = false;
						for (int i = 0; i < ((WordEntry) wordEntries.get(index)).getTranslations().size(); i++) {
							if (questionPairs.contains(new Pair<String, String>(wordEntries.get(index).getTitle(),
									((WordEntry) wordEntries.get(index)).getTranslations().get(i)))) {
								if (isAlreadyAsked((WordEntry) wordEntries.get(index))) {
									was = true;
								}
							}
							if (questionPairs.contains(new Pair<String, String>(
									((WordEntry) wordEntries.get(index)).getTranslations().get(i),
									wordEntries.get(index).getTitle()))) {
								if (isAlreadyAsked((WordEntry) wordEntries.get(index))) {
									was = true;
								}
							}
						}

						if (!was) {
							int off = ((WordEntry) wordEntries.get(index)).getTranslations().size();
							double k = Math.random() * off;
							int ind = (int) k;
							questionPairs.add(new Pair<>(((WordEntry) wordEntries.get(index)).getTranslations()
									.get((int) ind), wordEntries.get(index).getTitle()));

							translates.add((ArrayList<String>) ((WordEntry) wordEntries.get(index)).getTranslations());
							wayTranslations.add(true);
							prefixes.add(((WordEntry) wordEntries.get(index)).getNote());
						}
					}

				} else {
					// Values of sampleType other than 0 and 1 build only reversed pairs but still
					// check both orientations.
					boolean was = false;
					for (int i = 0; i < ((WordEntry) wordEntries.get(index)).getTranslations().size(); i++) {
						if (questionPairs.contains(new Pair<String, String>(wordEntries.get(index).getTitle(),
								((WordEntry) wordEntries.get(index)).getTranslations().get(i)))) {
							if (isAlreadyAsked((WordEntry) wordEntries.get(index))) {
								was = true;
							}
						}
						if (questionPairs.contains(new Pair<String, String>(
								((WordEntry) wordEntries.get(index)).getTranslations().get(i),
								wordEntries.get(index).getTitle()))) {
							if (isAlreadyAsked((WordEntry) wordEntries.get(index))) {
								was = true;
							}
						}
					}

					if (!was) {
						int off = ((WordEntry) wordEntries.get(index)).getTranslations().size();
						double k = Math.random() * off;
						int ind = (int) k;
						questionPairs.add(new Pair<>(
								((WordEntry) wordEntries.get(index)).getTranslations().get((int) ind), wordEntries.get(index)
										.getTitle()));

						translates.add((ArrayList<String>) ((WordEntry) wordEntries.get(index)).getTranslations());
						wayTranslations.add(true);
						prefixes.add(((WordEntry) wordEntries.get(index)).getNote());
					}
				}
			}
		} else {
			// Each entry becomes one question under the same direction rules as above, with no
			// duplicate check.
			for (EntryRecord entry : wordEntries) {
				if (sampleType == 0) {
					int off = ((WordEntry) entry).getTranslations().size();
					double k = Math.random() * off;
					int ind = (int) k;
					questionPairs.add(new Pair<>(entry.getTitle(), ((WordEntry) entry).getTranslations().get(ind)));
					translates.add((ArrayList<String>) ((WordEntry) entry).getTranslations());
					wayTranslations.add(false);
					prefixes.add(((WordEntry) entry).getNote());

				} else if (sampleType == 1) {
					int off = ((WordEntry) entry).getTranslations().size();
					double k = Math.random() * off;
					int ind = (int) k;
					// The translation index is chosen before the coin flip here, so either
					// direction uses the same random translation.
					if (random.nextInt(2) == 0) {
						questionPairs.add(new Pair<>(entry.getTitle(), ((WordEntry) entry).getTranslations().get(ind)));
						translates.add((ArrayList<String>) ((WordEntry) entry).getTranslations());
						wayTranslations.add(false);
						prefixes.add(((WordEntry) entry).getNote());
					} else {
						questionPairs.add(new Pair<>(((WordEntry) entry).getTranslations().get(ind), entry.getTitle()));
						ArrayList<String> answers_of_question = new ArrayList<>();
						answers_of_question.add(entry.getTitle());
						translates.add((ArrayList<String>) ((WordEntry) entry).getTranslations());
						wayTranslations.add(true);
						prefixes.add(((WordEntry) entry).getNote());
					}
				} else {
					int off = ((WordEntry) entry).getTranslations().size();
					double k = Math.random() * off;
					int ind = (int) k;
					questionPairs.add(new Pair<>(((WordEntry) entry).getTranslations().get(ind), entry.getTitle()));
					translates.add((ArrayList<String>) ((WordEntry) entry).getTranslations());
					wayTranslations.add(true);
					prefixes.add(((WordEntry) entry).getNote());
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_layout_spell);

		getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Product code passed to GameDataLoader when the entries are first loaded.
		gameLanguage = (LaunchApplication.getCurrentProduct()).code;

		setupActionBar();
		buildQuestions();

		// After recreation, the fragment manager restores the earlier game fragment with its saved
		// arguments, so no new one is added; buildQuestions still refills this activity's lists
		// with a new random round.
		if (savedInstanceState == null) {
			showGameFragment();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_help:
            hideKeyboard();
            showHelpDialog();
			return true;
		case R.id.action_new_game:
			// Rebuilds from the cached entries, then replaces the running fragment with a fresh
			// instance.
			buildQuestions();
			showGameFragment();
			return true;
		case android.R.id.home:
            onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		newGameItem = menu.findItem(R.id.action_new_game);
		return super.onCreateOptionsMenu(menu);
	}

	private void showHelpDialog() {

		final GameHelpDialog.GameHelpDialogBuilder builder = new GameHelpDialog.GameHelpDialogBuilder();
        // Help content is chosen by the same curgamenum index that picks the title.
        builder.setIndex(getIntent().getExtras().getInt("curgamenum"));
        builder.setMessage(getString(R.string.help_games_title));
        builder.setButtons(new CommonDialogFragment.DialogButton[]{CommonDialogFragment.DialogButton.OK});

        new GameHelpDialog().showWithType(this, builder, DialogTag.GAMES_HELP, null);
	}

    private void hideKeyboard(){
        try {
            InputMethodManager inputManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus()
                    .getWindowToken(), 0);
        } catch (Exception e) {
            // no focused view or no input method service
        }
    }

    @Override
	public void onBackPressed() {
        // overridePendingTransition right after finish sets the slide-right animation for this
        // exit.
        finish();
		hideKeyboard();
		transitionType = SettingsGamesActivity.TransitionType.SlideLeft;
        overridePendingTransition(R.anim.settings_slide_right_in, R.anim.settings_slide_right_out);

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

}
