/*
 * Shows a picture dictionary as a reorderable grid inside a vertical scroll view, with the search
 * bar always hidden. Searches are driven only by a pending result taken from SearchSettings. The
 * entered text is ignored, and the matching word is looked up by dictionary index. The list state
 * is saved in onStop and restored in onStart, and in low memory the adapter is dropped on stop.
 */
package com.evrivo.branding.wordsfragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.AppUtils;
import com.draritia.bildwoerterbuch.view.ReorderGridLayout;
import com.evrivo.branding.PictureDictionaryBranding;
import com.evrivo.core.Dictionary;
import com.evrivo.core.ResultListener;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.CountedAdapter;
import com.evrivo.core.adapter.DictionaryAdapter;
import com.evrivo.core.adapter.SearchResultAdapter;

public class SecondWordsFragmentPONSPictureDictionary extends WordsFragmentPONSPictureDictionary {
	private Parcelable listState;

	/**
	 * Writes one fixed set of values into the first three rows and two columns, whatever adapter
	 * is active.
	 */
	public static void fillSpanTable(int[][] spans) {
		spans[0][0] = 4;
		spans[0][1] = 6;
		spans[1][0] = 2;
		spans[1][1] = 3;
		spans[2][0] = 3;
		spans[2][1] = 4;		
	}

	@Override
	protected View createPictureView(Context context, AttributeSet atts) {
		ReorderGridLayout content = new ReorderGridLayout(context, atts);
		ScrollView sw = new ScrollView(context);
		content.setBackgroundResource(com.langenscheidt.german.phrasebooks.R.color.empty_space_fill_color);
		sw.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		sw.setBackgroundResource(com.langenscheidt.german.phrasebooks.R.color.empty_space_fill_color);
		return sw;
	}

	@Override
	protected CountedAdapter createAdapter(ActionBarActivity activity, Dictionary dictionary) {
		int dictionaryIndex = dictionary.getCurrentListId();
		// The hierarchy path is applied before the word count is read from the dictionary.
		this.activity.applyHierarchyPath(dictionary);
		int productIndex = dictionary.getWordCount();
		return new SearchResultAdapter(activity, dictionary, dictionaryIndex, productIndex, false) {
			// Captured when the adapter is created, so bindItem uses the list view's context from
			// that moment; every row is built by createDelayedItemView instead of the superclass
			// binding.
			private Context context = wordList.getView().getContext();
			@Override
			public View bindItem(int position, WordItem item, View view) {
				return createDelayedItemView(context, position, item);
			}

			@Override
			public ResultListener getSectionHeader() {
				return SecondWordsFragmentPONSPictureDictionary.this;
			}
		};
	}

	@Override
	protected void setSearchText(CharSequence sequence, boolean gestureInput) {
		// The sequence argument is not used. A search starts only when a pending result index is
		// waiting and the activity is attached; the query is the word stored at that index.
		cancelPendingSearch();
		Integer pendingResult = SearchSettings.takePendingResult();
		if (activity != null && pendingResult != null) {
			Dictionary dictionary = activity.productTheme.getCurrentDictionary();
			int dictionaryIndex = pendingResult.intValue();
			String query = dictionary.getWord(dictionaryIndex);
			startSearch(query, true, dictionaryIndex, false);
		}
	}

	@Override
	protected void computeColumnCounts(int[][] stateMatrix) {
		fillSpanTable(stateMatrix);
	}

	@Override
	protected void requestInputFocus() {
		super.requestInputFocus();
		// Hides the support-library search bar after the superclass takes focus.
		if (activity != null) {
			View searchBar = activity.findViewById(android.support.v7.appcompat.R.id.search_bar);
			if (searchBar != null) {
				searchBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected boolean isSearchBarHidden() {
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// listState is null until the first onStop stores it.
		wordList.restoreState(listState);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		listState = wordList.saveState();
		// The state is saved before the adapter may be cleared, so onStart can restore the
		// position once an adapter is set again.
		if (AppUtils.isLowMemory()) {
			wordList.setAdapter((DictionaryAdapter) null);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		PictureDictionaryBranding.scheduleAfterDraw(wordList);
		super.onConfigurationChanged(newConfig);
	}
}
