/*
 * Shows grouped search results as one flat list, in which each ResultList takes offset rows. The
 * first row of a group is a title built from its headword, and the rest come from the dictionary
 * list matchIndex. getCount sums the offsets, while getWordItem and isEnabled walk the groups,
 * subtracting each offset until the position falls inside one. Rows are bound through BrandSpecs,
 * with the listener passed as the section header.
 */
package com.evrivo.core.adapter;

import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.ResultListener;
import com.evrivo.core.WordItem;

import java.util.List;

/**
 * Groups of search results: each ResultList is a title row (its headword) followed by the words
 * of the list matchIndex, offset rows in all.
 */
public class ResultAdapter extends CountedAdapter {

    private final ResultListener listener;
    private final List<ResultList> results;

    public ResultAdapter(ActionBarActivity activity, ResultListener listener, Dictionary dict, List<ResultList> results) {
        super(activity, dict, dict.getCurrentListId());
        this.listener = listener;
        this.results = results;
        viewType = ViewType.FTS;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ResultList result : results) {
            count += result.offset;
        }
        return count;
    }

    @Override
    public WordItem getWordItem(int position) {
        for (ResultList result : results) {
            // Example: with offsets 3 and 2, position 4 is not below 3, so it becomes 1 in the
            // second group and gives that list's word 0.
            if (position < result.offset) {
                return position == 0 ? WordItem.newHeadwordItem(result.headword)
                        : dictionary.getWordItem(result.matchIndex, position - 1);
            }
            position -= result.offset;
        }
        // A position past the last row matches no group.
        return null;
    }

    /** Title rows can't be picked. */
    @Override
    public boolean isEnabled(int position) {
        for (ResultList result : results) {
            if (position < result.offset) {
                return position != 0;
            }
            position -= result.offset;
        }
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public ResultListener getSectionHeader() {
        return listener;
    }

    @Override
    public void bindView(int position, ItemViewHolder holder, WordItem item) {
        BrandSpecs.getInstance().bindItemView(holder, item, getSectionHeader(), dictionary);
    }

    @Override
    protected View newItemView() {
        return inflater.inflate(R.layout.list_item_search, null);
    }
}
