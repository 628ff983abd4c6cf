/*
 * Builds the start screen in code from the product's game components and tracks the chosen
 * language code in one field. The counts for that language are read from SpellStatistics on every
 * resume and every language change. The play, chosen-words and statistics buttons all read the
 * field at tap time and pass it on as the language extra.
 */
package com.torvibex.container.spell_game;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.Component;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Language;
import com.evrivo.core.storage.SpellStatistics;

/**
 * Start screen of the spelling game: one button per game language of the product, the number of
 * words played and marked in that language, and the ways on to a round or to the statistics.
 */
public class SpellGameStartActivityCat extends ActionBarActivity {
    /**
     * The language code shared by all the buttons; it is null only when the product has no game
     * and no language extra came in.
     */
    private String language;
    private TextView countView;
    private Button selectedButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.drawer_spelling_game);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout languages = new LinearLayout(this);
        for (Component game : LaunchApplication.getCurrentProduct().getItemsOfType(Component.ComponentType.GAME)) {
            final Language gameLanguage = Language.fromCode(game.getLanguage());
            // The first game's language is the default.
            if (language == null) {
                language = gameLanguage.code;
            }
            Button button = new Button(this);
            button.setText(gameLanguage.code.toUpperCase());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setLanguage turns the id back into a code and also refreshes the counts.
                    setLanguage(gameLanguage.getId());
                }
            });
            languages.addView(button);
        }
        // An incoming language extra overrides the default, even when no game button exists.
        if (getIntent().hasExtra("language")) {
            language = getIntent().getStringExtra("language");
        }
        countView = new TextView(this);
        Button playButton = addButton(layout, R.string.spell_play, false);
        selectedButton = addButton(layout, R.string.spell_play_selected, true);
        Button statisticsButton = new Button(this);
        statisticsButton.setText(R.string.spell_statistics);
        statisticsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SpellGameStartActivityCat.this, StatisticsActivity.class).putExtra("language", language));
            }
        });
        // Inserted at positions 0 and 1, so the order is languages, counts, play, play chosen,
        // statistics.
        layout.addView(languages, 0);
        layout.addView(countView, 1);
        layout.addView(statisticsButton);
        setContentView(layout);
        // Without a language the play button stays disabled; the chosen-words button is set by
        // showCounts instead.
        playButton.setEnabled(language != null);
    }

    private Button addButton(LinearLayout layout, int textId, final boolean selected) {
        Button button = new Button(this);
        button.setText(textId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selected tells the round whether to draw its word from the marked words.
                startActivity(new Intent(SpellGameStartActivityCat.this, SpellingGameStartActivity.class)
                        .putExtra("language", language)
                        .putExtra("selected", selected));
            }
        });
        layout.addView(button);
        return button;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again after a round or the statistics screen, so the counts shown are current.
        showCounts();
    }

    public void setLanguage(int languageId) {
        language = Language.fromId(languageId).code;
        showCounts();
    }

    private void showCounts() {
        int words = 0;
        int selected = 0;
        if (language != null) {
            // Opened and closed on every refresh; with no language, both counts stay 0.
            SpellStatistics statistics = new SpellStatistics(this).open();
            words = statistics.countWords(language);
            selected = statistics.countSelected(language);
            statistics.close();
        }
        countView.setText(getString(R.string.spell_words_count, words, selected));
        // The round of the marked words needs at least one marked word.
        selectedButton.setEnabled(selected > 0);
    }
}
