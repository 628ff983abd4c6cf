/*
 * Base adapter for a dictionary word list at a fixed word path, with room for one extra
 * search-result row. Rows come from the dictionary through CountedAdapter, after the dictionary
 * has been moved back to this adapter's path. When a search result is set, its row sits at
 * getSearchResultIndex and later dictionary rows shift down by one. goUp moves one level toward
 * the root and recounts the rows.
 */
package com.evrivo.core.adapter;

import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.SearchResult;
import com.evrivo.core.WordItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class SearchResultAdapter extends CountedAdapter {

    private List<Integer> wordPath;
    private int itemCount;
    private ArrayList<WordItem> items;
    private SearchResult searchResult;

    public SearchResultAdapter(ActionBarActivity activity, Dictionary dict, int page, int count, boolean expanded) {
        this(activity, dict, page, count);
        setActive(expanded);
    }

    public SearchResultAdapter(ActionBarActivity activity, Dictionary dict, int page, int count) {
        super(activity, dict, page);
        // The path is kept so each read can move the dictionary back to it when another view has
        // moved it elsewhere.
        wordPath = dict.getWordPath();
        itemCount = count;
        viewType = ViewType.SIMPLE_DICT;
    }

    @Override
    public WordItem getWordItem(int position) {
        WordItem item = null;
        if (items != null) {
            item = items.get(position);
        } else {
            dictionary.selectList(count);
            Dictionary d = dictionary;
            // Another view may have moved the shared dictionary, so it is reset to the root and
            // walked to this adapter's path again.
            if (d.getWordPath() != null && !d.getWordPath().equals(wordPath)) {
                d.toRoot();
                d.setPath(wordPath);
            }
            // The row shift applies in two cases. One is a search result with the extra row
            // enabled and a non-empty result. The other is any search result with the extra row
            // disabled.
            boolean checkCounter = hasSearchResult()
                    && BrandSpecs.getInstance().isExtraRowEnabled()
                    && searchResult.items.length > 0;
            boolean checkOffset = !hasSearchResult() || BrandSpecs.getInstance().isExtraRowEnabled() ? false: true;

            // The search result occupies an extra row; later rows shift by one
            if (checkCounter || checkOffset) {
            	// For example, with offset 3 and exists true the result row is 4, and row 6 then
            	// reads dictionary row 5.
            	int searchPosition = getSearchResultIndex();
                if (position == searchPosition) {
                    return dictionary.fetchResult(searchResult);
                } else {
                	if (position > searchPosition) {
                		position--;
                	}
                }
            }
            item = super.getWordItem(position);
        }
        return item;
    }

    @Override
    public void bindView(int position, ItemViewHolder vh, WordItem item) {
        BrandSpecs.getInstance().bindItemView(vh, item, getSectionHeader(), dictionary);
    }

    public void setSearchResult(SearchResult value) {
        searchResult = value;
        notifyDataSetChanged();
    }

    /** {@inheritDoc} */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean hasSearchResult() {
        return searchResult != null;
    }

    @Override
    public View newItemView() {
        return inflater.inflate(R.layout.list_dict_item, null);
    }

    /**
     * Returns -1 without a search result. Otherwise it returns the offset, plus one when the
     * result exists, so that case lands just after the offset row.
     */
    public int getSearchResultIndex() {
        int index = -1;
        if (searchResult != null) {
            index = searchResult.offset;
            if (searchResult.exists) ++index;
        }
        return index;
    }

    /**
     * True when the list shows a level below the root of its dictionary list.
     */
    public boolean isNested() {
        return !wordPath.isEmpty();
    }

    /**
     * The row of a nested list that leads back to the level above: the first.
     */
    public int getBackPosition() {
        return 0;
    }

    /**
     * Shows the level above the current one.
     */
    public void goUp() {
        // Needs a nested list, meaning a non-empty path. The last path step is dropped and the row
        // count is read again at the new level.
        wordPath.remove(wordPath.size() - 1);
        dictionary.setPath(wordPath);
        itemCount = dictionary.getWordCount();
        notifyDataSetChanged();
    }

    public void clearSearchResult() {
        if (hasSearchResult()) {
            searchResult = null;
            notifyDataSetChanged();
        }
    }

    /** {@inheritDoc} */
    @Override
    public int getCount() {
        int size;
        if (items != null) {
            size = items.size();
        } else {
            // One row is added for the search result when one is set.
            size = itemCount + (searchResult != null ? 1 : 0);
        }
        return size;
    }

    /** {@inheritDoc} */
    @Override
    public Object getItem(int position) {
        return getWordItem(position);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled(int position) {
        dictionary.selectList(count);
        LinkedList<Integer> crtPath = dictionary.getWordPath();
        if (crtPath != null && !crtPath.equals(wordPath)) {
            dictionary.toRoot();
            dictionary.setPath(wordPath);
        }
        if (hasSearchResult()) {
            int searchPosition = getSearchResultIndex();
            // The search result row is always enabled. Later positions are shifted back by one to
            // address dictionary rows.
            if (position == searchPosition) {
                return true;
            } else if (position > searchPosition) {
                position--;
            }
        }
        // A dictionary row is enabled when it has an item and either has entries below it or has
        // an article.
        int indexCount = dictionary.getCountAt(position);
        boolean selectable = dictionary.hasArticle(position);
        return dictionary.getItem(position) != null && (indexCount > 0 || selectable);
    }
}
