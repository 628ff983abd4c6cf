/*
 * Subclass of SortedWordAdapter that hands its cursor and sort order to the parent unchanged and
 * changes only how rows are made and bound. Row content is filled by BrandSpecs, using this
 * adapter's section header and dictionary.
 */
package com.evrivo.core.adapter;

import android.database.Cursor;
import android.view.View;

import com.torvibex.ActionBarActivity;
import com.torvibex.dictionary.FavoritesActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

public class FavoritesAdapter extends SortedWordAdapter {
	
	public FavoritesAdapter(ActionBarActivity context, Dictionary dict, Cursor c, FavoritesActivity.SortOrder dateSort) {
		super(context, dict, c, dateSort);
	}
	
	/**
	 * The passed view is not reused: every row view comes from createDelayedItemView, built with
	 * the inflater's context.
	 */
	@Override
	public View bindItem(int position, WordItem item, View view) {
		return createDelayedItemView(inflater.getContext(), position, item);
	}

	@Override
	public void bindView(int position, ItemViewHolder vh, WordItem item) {
		BrandSpecs.getInstance().bindItemView(vh, item, getSectionHeader(), dictionary);
	}

}
