/*
 * Shows one language's spelling rows in a ListView through WordListAdapter, backed by a
 * SpellStatistics store opened in onCreate and closed in onDestroy. Item taps toggle a word's mark
 * in the store and redraw the list. Menu items re-sort the adapter or open the clear dialog, and
 * getWordAt maps a row back to its dictionary item.
 */
package com.torvibex.container.spell_game;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.DialogFactory;
import com.torvibex.container.evrivo_games.GameValidator;
import com.torvibex.container.util.ToastUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.WordItem;
import com.evrivo.core.storage.FavoritesStore;
import com.evrivo.core.storage.SpellStatistics;

/**
 * The spelling statistics of one language ("language" extra): every word played with its score.
 * A tap marks or unmarks the word for the game of the chosen words.
 */
public class StatisticsActivity extends ActionBarActivity {
    private static final int MENU_SORT_ALPHABET = 1;
    private static final int MENU_SORT_SCORE = 2;
    private static final int MENU_CLEAR = 3;

    private String language;
    private SpellStatistics statistics;
    /**
     * Opened only when the product has more than games; it stays null otherwise and is passed to
     * the adapter as is.
     */
    private FavoritesStore favorites;
    private WordListAdapter adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language = getIntent().getStringExtra("language");
        listView = new ListView(this);
        setContentView(listView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.drawer_spelling_game);

        statistics = new SpellStatistics(this).open();
        if (!LaunchApplication.getCurrentProduct().hasOnlyGames()) {
            favorites = (FavoritesStore) new FavoritesStore(getApplicationContext()).open();
        }
        // A language with no rows gets no adapter.
        if (statistics.countWords(language) > 0) {
            // Rows start in alphabetical order.
            adapter = new WordListAdapter(this, statistics, favorites, language, SpellStatistics.SortOrder.ALPHABET);
            listView.setAdapter(adapter);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no adapter the list has no items, so this listener cannot fire while
                // adapter is null.
                WordStat stat = adapter.getItem(position);
                // The store returns the word's new mark state, which replaces the cached flag
                // before the list redraws.
                stat.selected = statistics.recordWordResult(stat.word, language, stat.id);
                adapter.notifyDataSetChanged();
                // The toast reflects the new state for the SPELLING list.
                ToastUtils.showWordListToast(StatisticsActivity.this, stat.selected, ResultsFragment.ToggleTarget.SPELLING);
            }
        });
    }

    /**
     * The dictionary item of the word shown at position.
     */
    public WordItem getWordAt(int position, boolean active) {
        // Looks the word up by the text of the row at position, in the game dictionary of this
        // language; the active flag is passed through.
        return GameValidator.getDictionary(language).getWordItem(adapter.getItem(position).word, -1, false, active);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SORT_ALPHABET, Menu.NONE, R.string.order_alphabet_asc);
        menu.add(Menu.NONE, MENU_SORT_SCORE, Menu.NONE, R.string.spell_sort_score);
        menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, R.string.spell_clear_statistics);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SORT_ALPHABET:
            case MENU_SORT_SCORE:
                // Without an adapter there is nothing to sort, but the item is still reported as
                // handled.
                if (adapter != null) {
                    adapter.sortBy(item.getItemId() == MENU_SORT_SCORE ? SpellStatistics.SortOrder.SCORE : SpellStatistics.SortOrder.ALPHABET);
                }
                return true;
            case MENU_CLEAR:
                // The dialog gets the list view and the language to act on.
                new DialogFactory.ClearStatisticsDialog(this, listView, language).show();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the store opened in onCreate; favorites are released only when they were opened.
        statistics.close();
        if (favorites != null) {
            favorites.release();
        }
        super.onDestroy();
    }
}
