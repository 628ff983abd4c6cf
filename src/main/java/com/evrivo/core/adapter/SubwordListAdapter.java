/*
 * Search-result adapter for lists whose rows can open to show sub-words. Each bind may attach a
 * highlight set to the item. It then shows an expand or collapse icon on the right, depending on
 * the dictionary's flag value at that position, and hides the icon for any other value. Every row
 * is enabled, and the count follows the dictionary.
 */
package com.evrivo.core.adapter;

import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionarySnapshot;
import com.evrivo.core.WordItem;
import com.evrivo.jni.engine.SearchConstants;

import java.util.HashSet;

public abstract class SubwordListAdapter extends SearchResultAdapter {

	public SubwordListAdapter(final ActionBarActivity context, final Dictionary dict, int listIndex, int startIndex, boolean scrollToElement) {
		super(context, dict, listIndex, startIndex, scrollToElement);
		viewType = DictionaryAdapter.ViewType.CUSTOM_LIST;
	}

	protected HashSet<String> highlightSet;

	@Override public void bindView(final int position, final ItemViewHolder holder, final WordItem item) {
		// An empty or unset highlight set leaves the item's synonyms as they are.
		if (highlightSet != null && !highlightSet.isEmpty())
			item.setSynonyms(highlightSet);

		super.bindView(position, holder, item);

		if (holder.rightIconView != null) {
			final int state = getDictionary().getFlags(position);
			if (SearchConstants.FlagModes.midValue == state) {
				holder.rightIconView.setVisibility(View.VISIBLE);
				holder.rightIconView.setImageResource(R.drawable.list_sub_words_item_expand);
			} else if (SearchConstants.FlagModes.maxValue == state) {
				holder.rightIconView.setVisibility(View.VISIBLE);
				holder.rightIconView.setImageResource(R.drawable.list_sub_words_item_collapse);
			} else {
				holder.rightIconView.setVisibility(View.GONE);
			}
		}
	}

	@Override public void setHighlightedWords(final HashSet<String> set) {
		highlightSet = set;
	}

	@Override public boolean isEnabled(final int position) {
		return true;
	}

	/**
	 * Throws IllegalStateException with a snapshot of the dictionary when the flag lies outside
	 * the FlagModes range, so callers only ever receive a valid state.
	 */
	public int getSubwordState(final int position) {
		final int state = getDictionary().getFlags(position);
		if (!SearchConstants.FlagModes.inRange(state)) {
			throw new IllegalStateException("Error while 'checkSubwordsState' for position [" + position + "]; Dictionary : " + DictionarySnapshot.capture(getDictionary()).toString());
		}
		return state;
	}

	public boolean hasSubwords(final int position) {
		return getDictionary().isFolder(position);
	}

	@Override public int getCount() {
		return dictionary.getWordCount();
	}
}
