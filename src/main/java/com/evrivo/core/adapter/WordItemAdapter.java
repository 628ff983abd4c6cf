/*
 * Search-style word adapter with view type WILDCARD_SIMILAR_ANAGRAM that can take a snapshot of
 * its first count entries. When loadItems is requested, those entries are fetched once and cached.
 * After that the cache size is the count, and cached positions are served from the list; every
 * other position falls back to CountedAdapter.
 */
package com.evrivo.core.adapter;

import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import java.util.ArrayList;

public abstract class WordItemAdapter extends CountedAdapter {
    private int count2;
    private ArrayList<WordItem> items;

    public WordItemAdapter(ActionBarActivity activity, Dictionary dictionary, int sectionHeader, int count, boolean loadItems, boolean isTabAdapter) {
        super(activity, dictionary, sectionHeader);

        this.viewType = DictionaryAdapter.ViewType.WILDCARD_SIMILAR_ANAGRAM;
        setActive(isTabAdapter);

        this.count2 = count;

        if (loadItems) {
            loadItems();
        }

    }

    private WordItemAdapter loadItems() {

        if (items == null) {
            // Runs only once, because a non-null list means the snapshot exists. While the loop
            // fills the list, getWordItem(i) finds i at or past the current size, so each entry is
            // read from the superclass and not from the cache.
            items = new ArrayList<WordItem>(count2);
            for (int i = 0; i < count2; i++) {
                items.add(getWordItem(i));
            }
        }

        return this;

    }

    @Override
    public WordItem getWordItem(int position) {
        return items != null && position < items.size() ?
                items.get(position): super.getWordItem(position);
    }

    @Override
    public void bindView(int position, ItemViewHolder holder, WordItem item) {
        BrandSpecs.getInstance().bindItemView(holder, item, getSectionHeader(), dictionary);
    }

    @Override
    public View newItemView() {
        return inflater.inflate(R.layout.list_item_search, null);
    }

    @Override
    public int getCount() {
        // Before any snapshot exists, the count passed to the constructor is reported.
        return items != null ? items.size() : count2;
    }

    @Override
    public Object getItem(int position) {
        return getWordItem(position);
    }

}
