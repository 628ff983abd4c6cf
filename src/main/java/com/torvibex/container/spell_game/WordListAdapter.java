/*
 * Shows a spelling-game word list with each word's accuracy percentage and a selection marker,
 * built from the statistics rows of one language. The public constructor queries those rows, reads
 * them all into WordStat objects, closes the cursor and sorts the list with a WordComparator
 * before ArrayAdapter receives it. getView reuses row views through a ViewHolder tag and binds
 * each row. Outside games-only products, binding also asks the owning StatisticsActivity for the
 * matching WordItem to show secondary text and a favorites highlight. The activity and language
 * sit in static fields shared by every adapter and comparator, so the most recently created
 * adapter's values apply.
 */
package com.torvibex.container.spell_game;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.evrivo_games.GameValidator;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.DictionaryLoader;
import com.evrivo.core.WordItem;
import com.evrivo.core.storage.FavoritesStore;
import com.evrivo.core.storage.SpellStatistics;
import com.evrivo.core.storage.WordListStore;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WordListAdapter extends ArrayAdapter<WordStat> {
    /**
     * Static so the static comparator can reach it; newComparator assigns it before the super
     * constructor runs, because a games-only WordComparator opens its engine with it.
     */
    private static StatisticsActivity activity;
    private LayoutInflater inflater;
    private SpellStatistics.SortOrder sortOrder;
    private static String language;
    private SpellStatistics wordStore;
    private FavoritesStore highlighter;

    private WordListAdapter(StatisticsActivity activity, FavoritesStore highlighter, SpellStatistics wordStore,
                            String language, SpellStatistics.SortOrder sortOrder, Cursor dataCursor, WordComparator comparator) {
        // loadItems runs as an argument to super, before any field of this instance is set, so it
        // can rely only on its parameters and static state.
        super(activity, R.layout.spell_game_settings_worditem, loadItems(dataCursor, comparator));
        this.activity = activity;
        this.wordStore = wordStore;
        this.sortOrder = sortOrder;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.highlighter = highlighter;
        this.language = language;
    }

    WordListAdapter(StatisticsActivity activity,
                    SpellStatistics wordStore, FavoritesStore highlighter, String language, SpellStatistics.SortOrder sortOrder) {
        // The query selects rows whose language column equals the given code; for example "de"
        // produces the clause language="de".
        this(activity, highlighter, wordStore, language, sortOrder, wordStore.queryRows("language=\"" + language + "\"", null),
                newComparator(activity, sortOrder, language));
    }

    private static WordComparator newComparator(StatisticsActivity owner, SpellStatistics.SortOrder sortOrder,
                                                String language) {
        // This assignment must come before the comparator is built, since the comparator
        // constructor may read the static activity.
        WordListAdapter.activity = owner;
        return new WordComparator(sortOrder, language);
    }

    /**
     * Walks the cursor from first row to last; an empty cursor makes moveToFirst return false, so
     * an empty list is sorted and returned.
     */
    private static ArrayList<WordStat> loadItems(Cursor dataCursor, Comparator<WordStat> comparator) {
        ArrayList<WordStat> items = new ArrayList<WordStat>();
        if (dataCursor.moveToFirst()) {
            do {
                WordStat item = SpellStatistics.readRow(dataCursor);
                items.add(item);
            } while (dataCursor.moveToNext());
        }
        // The cursor is closed here even when empty, so the adapter owns it and callers cannot
        // reuse it afterwards.
        dataCursor.close();
        Collections.sort(items, comparator);
        return items;
    }

    /**
     * Fills a recycled or new row from the WordStat at this position, using the holder that
     * getView stored as the view's tag.
     */
    private void bindView(View view, Context context, int position) {
        WordStat item = getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.word.setText(WordListStore.decodeFirst(item.word));
        // percent lies between 0 and 100, so a value of 75 shows as "75%"; the doubled percent
        // sign is the format escape.
        holder.accuracy.setText(String.format("%d%%", item.percent));
        holder.accuracy.setTextColor(AppUtils.ScoreColors.getScoreColor(context, item.percent));
        // INVISIBLE rather than GONE keeps the marker's space, so unselected rows stay aligned
        // with selected ones.
        holder.marker.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);

        if(!LaunchApplication.getCurrentProduct().hasOnlyGames()) {
            // The adapter position is passed unchanged to the activity, so the lookup uses the
            // same index as the displayed row.
            WordItem wordItem = activity.getWordAt(position, false);
            String secondary = wordItem.getSecondary();
            // GONE collapses the secondary line entirely when the word has no secondary form.
            holder.secondary.setVisibility(secondary == null ? View.GONE : View.VISIBLE);
            if (secondary != null)
                holder.secondary.setText(secondary.toLowerCase());

            // Without a favorites store the row background is left untouched.
            if (highlighter != null) {
                // Starting from transparent clears the highlight on a recycled row that previously
                // showed a favorite.
                int bgId = android.R.color.transparent;
                if (highlighter.containsWord(wordItem))
                    bgId = R.color.list_item_active;

                view.setBackgroundColor(activity.getResources().getColor(bgId));
            }
        }
    }

    /**
     * ArrayAdapter.sort reorders the items in place; a fresh comparator is built for each call, so
     * its engine is fetched again using the static language.
     */
    public void sortBy(SpellStatistics.SortOrder order) {
        super.sort(new WordComparator(order, language));
    }

    /**
     * Returns true for an empty list, because the loop never finds an unselected item.
     */
    public boolean allSelected() {
        for (int i = 0; i < getCount(); i++)
            if (!getItem(i).selected)
                return false;
        return true;
    }

    /**
     * Returns a new list, but it holds the same WordStat objects, so changing their selected flag
     * also changes what the adapter shows.
     */
    public ArrayList<WordStat> getItems() {
        ArrayList<WordStat> res = new ArrayList<WordStat>();
        for (int i = 0; i < getCount(); i++)
            res.add(getItem(i));
        return res;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View res;
        if (convertView == null) {
            res = inflater.inflate(R.layout.spell_game_settings_worditem, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.word = (TextView) res.findViewById(R.id.word_name);
            holder.accuracy = (TextView) res.findViewById(R.id.word_accuracy);
            holder.secondary = (TextView) res.findViewById(R.id.word_name_secondary);
            holder.marker = (ImageView) res.findViewById(R.id.select_marker);

            // The holder is stored as the tag so bindView and later reuses can find the child
            // views without calling findViewById again.
            res.setTag(holder);
            bindView(res, activity, position);
        } else {
            res = convertView;
            bindView(res, activity, position);
        }

        return res;
    }

    /**
     * Implements the raw Comparator; compare casts both arguments to WordStat, so it must only be
     * used on lists of WordStat.
     */
    private static class WordComparator implements Comparator{
        private SpellStatistics.SortOrder order;
        private String language;
        private JNIEngine engine;

        WordComparator(SpellStatistics.SortOrder order, String language) {
            // The engine for alphabetical comparison comes from the game validator for this
            // language unless the product has only games; in that case a dictionary engine is
            // opened directly.
            if (!LaunchApplication.getCurrentProduct().hasOnlyGames()) {
                GameValidator wc = GameValidator.forLanguage(language);
                engine = wc.getEngine();
            } else {
                // Any failure while opening the engine is only printed, and construction still
                // completes.
                try {
                    engine = DictionaryLoader.openEngine(activity, language);
                    // Word list 0 becomes the engine's current list before it is used for
                    // comparisons.
                    engine.setCurrentWordlist(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.order = order;
            this.language = language;
        }

        public int compareItems(WordStat a, WordStat b) {
            int res;
            switch (order) {
                case ALPHABET:
                    res = compareAlphabet(a, b);
                    break;
                case SCORE:
                    res = compareScore(a, b);
                    break;
                default:
                    // Any sort order other than ALPHABET or SCORE is rejected when comparing, not
                    // when the comparator is constructed.
                    throw new IllegalStateException("Unsupported order type");
            }
            return res;
        }

        /**
         * Compares the brand's sort keys for both words through the engine, ignoring case.
         */
        private int compareAlphabet(WordStat a, WordStat b) {
            return engine.compareStringsIgnoreCase(
                    BrandSpecs.getInstance().getSortKey(0, a.word),
                    BrandSpecs.getInstance().getSortKey(0, b.word));
        }

        private int compareScore(WordStat a, WordStat b) {
            // Orders by ascending accuracy: 40 against 90 gives -50, so lower scores come first;
            // with both values between 0 and 100 the subtraction cannot overflow.
            return a.percent - b.percent;
        }

        @Override
        public int compare(Object object, Object object2) {
            return compareItems((WordStat) object, (WordStat) object2);
        }
    }

    private static class ViewHolder {
        TextView word;
        TextView accuracy;
        TextView secondary;
        ImageView marker;
    }
}
