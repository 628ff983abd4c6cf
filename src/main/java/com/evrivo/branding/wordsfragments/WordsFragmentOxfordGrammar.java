/*
 * Switches the word list between headword search and a contents view, each bound to a list id
 * taken from the settings' mode ids, at index 0 and index 1. setSearchType selects that list id in
 * the product theme, and in contents mode it loads the first entry whose count is above zero.
 * tryOpenDictionary maps an incoming dictionary id back to a mode, so a followed link or a ready
 * word switches mode before the parent handles it. In headword mode the class runs its own search
 * and adjusts editability and translate arguments of items while the input has text.
 * updateSearchHint swaps the input field for a title view in contents mode.
 */
package com.evrivo.branding.wordsfragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torvibex.container.catalog.Product2;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.dictionary.WordsFragmentThesaurus;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.TranslateArgs;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.DictionaryAdapter;
import com.evrivo.input.SearchType;
import com.evrivo.translation.ArticleHtmlBuilder;

public class WordsFragmentOxfordGrammar extends WordsFragmentThesaurus {
	/**
	 * Found by the resource name "mode_title" in onCreateView; updateSearchHint uses it in both
	 * branches.
	 */
	private View modeTitleView;

	private void tryOpenDictionary(int dictIndex) {
		Dictionary dictionary = getDictionary();
		// indexOf gives -1 for an id that is not a mode id; that case, like any position past 1,
		// leaves the mode unchanged.
		int modeIndex = dictionary.getSettings().getModeIds().indexOf(dictIndex);

		switch (modeIndex) {
			case 0:
				setSearchType(SearchType.HEADWORD);
				break;
			case 1:
				setSearchType(SearchType.CONTENTS);
				break;
			default:
				break;
		}
	}

	private void selectFirstNonEmpty (Dictionary dictionary) {
		// Loads the first index with a count above zero; for counts [0, 0, 4] item 2 is loaded,
		// and nothing is loaded if every count is zero or the list is empty.
		for (int i = 0; i < dictionary.getWordCount(); ++i) {
			if (dictionary.getCountAt(i) > 0) {
				loadWordItem(i, false, true, true);
				break;
			}
		}
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		modeTitleView = root.findViewById(getResources().getIdentifier("mode_title", "id", getActivity().getPackageName()));
		return root;
	}

	@Override
	protected void setSearchType (SearchType type) {
		boolean fts = type == SearchType.CONTENTS;
		Dictionary dictionary = getDictionary();
		// CONTENTS needs at least two mode ids and every other type uses the first; the list id is
		// selected before the parent switches the type.
		int flag = dictionary.getSettings().getModeIds().get(fts ? 1 : 0);
		activity.productTheme.selectListId(flag);
		super.setSearchType(type);
		if (fts) {
			selectFirstNonEmpty(dictionary);
		}
	}

	@Override
	public void onTranslationResult (ArticleHtmlBuilder.ArticleLinks.ArticleLink link) {
		tryOpenDictionary(link.listId);
		super.onTranslationResult(link);
	}

	@Override
	protected void setSearchText (CharSequence text, boolean forceImmediate) {
		// Only headword mode is handled here; other modes go to the parent.
		if (searchType == SearchType.HEADWORD) {
			cancelPendingSearch();

			String query = text.toString().trim();
			SearchSettings.setUserInput(activity, query);
			SearchSettings.saveState(activity);

			// A shown suggestion resets the dictionary's search once, and the flag is then
			// cleared.
			if (showingSuggestion) {
				getDictionary().resetSearch();
				showingSuggestion = false;
			}

			onQueryPrepared(query);
			if (isWildcardQuery(query)) {
				startSearch(SearchType.WILDCARD, query);
			} else {
				showResultsView();
				if (TextUtils.isEmpty(query)) {
					// showResults() runs while the arguments are evaluated, so any adapter swap
					// happens before the search starts, and its result tells startSearch whether
					// one occurred.
					startSearch(query, showResults(), SearchSettings.takePendingResult(), forceImmediate);
				}
				else {
					startSearch(SearchType.OXFORD_GRAMMAR, query);
				}
			}
		} else {
			super.setSearchText(text, forceImmediate);
		}
	}

	@Override
	protected void installTouchListener () {
		// On tablets, touching the input re-applies the text only while the list shows the
		// SIMPLE_DICT view; the cast requires a DictionaryAdapter or null.
		if (DeviceUtils2.isTablet()) {
			inputField.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch (View v, MotionEvent event) {
					DictionaryAdapter adapter = (DictionaryAdapter) wordList.getAdapter();
					if (adapter != null && adapter.getViewType() == DictionaryAdapter.ViewType.SIMPLE_DICT) {
						applySearchText(inputField.getText());
					}
					return false;
				}
			});
		}
	}

	@Override
	protected void updateSearchHint () {
		searchButton.setImageResource(searchType.iconRes);

		// Contents mode hides the input and clear button and shows the title; otherwise the clear
		// button appears only for non-empty text, and the method layout is hidden only when
		// availableTypes is set and shown only when it has entries.
		switch (searchType) {
			case CONTENTS:
				inputField.setVisibility(View.GONE);
				clearButton.setVisibility(View.GONE);
				modeTitleView.setVisibility(View.VISIBLE);
				if (availableTypes != null) {
					methodLayout.setVisibility(View.GONE);
				}
				break;
			default:
				inputField.setVisibility(View.VISIBLE);
				clearButton.setVisibility(inputField.getText().length() > 0 ? View.VISIBLE : View.GONE);
				modeTitleView.setVisibility(View.GONE);
				if (availableTypes != null && !availableTypes.isEmpty()) {
					methodLayout.setVisibility(View.VISIBLE);
				}
				super.updateSearchHint();
				break;
		}
	}

	@Override
	protected boolean initialize() {
		boolean top = super.initialize();
		// The first non-empty entry is loaded only after the parent reports success in contents
		// mode.
		if (top && searchType == SearchType.CONTENTS) {
			selectFirstNonEmpty(getDictionary());
		}
		return top;
	}

	@Override
	protected void toggleSearchType(Product2 product) {
		searchTypeLayout.setVisibility(View.GONE);
		// HEADWORD becomes CONTENTS, and any other type becomes HEADWORD; the product is then
		// passed to the inherited enterFulltextMode.
		setSearchType(searchType.equals(SearchType.HEADWORD)
				? SearchType.CONTENTS : SearchType.HEADWORD);
		enterFulltextMode(product);
	}

	@Override
	public void onWordReady (WordItem wordItem) {
		tryOpenDictionary(wordItem.getDictionaryId());
		// When crumbs have a path and the head crumb's item is editable, the crumbs advance and
		// are marked pending before the parent handles the word; crumbs must exist here.
		if (crumbs.hasPath() && crumbs.peekQueue().first.isEditable()) {
			crumbs.advance();
			crumbs.pending = true;
		}
		super.onWordReady(wordItem);
		prepareWordItem(wordItem);
	}

	@Override
	protected void showWordItem (WordItem wordItem, boolean saveState) {
		if (searchType == SearchType.HEADWORD) {
			// In headword mode the item is resolved and prepared before the parent shows it.
			wordItem = getDictionary().resolveWordItem(wordItem);
			wordItem = prepareWordItem(wordItem);
		}
		super.showWordItem(wordItem, saveState);
	}

	@Override
	protected WordItem prepareWordItem(WordItem wordItem) {
		boolean result = false;
		String input = inputField.getText().toString().trim();
		if (searchType == SearchType.HEADWORD) {
			result = isWildcardQuery(input);
		}
		// The wildcard case is headword mode with a wildcard input; fts is headword mode with any
		// non-empty input, and either one takes the custom branch.
		boolean fts = searchType == SearchType.HEADWORD && !TextUtils.isEmpty(input);
		if (result || fts) {
			// Under a crumb path the item is read-only with an undefined search type; otherwise it
			// is editable only once loaded, and it is marked WILDCARD only for wildcard input.
			if (crumbs.hasPath()) {
				wordItem.setEditable(false);
				wordItem.getTranslateArgs().setSearchType(TranslateArgs.SearchType.UNDEFINED);
			} else {
				wordItem.setEditable(wordItem.isLoaded());
				wordItem.getTranslateArgs().setSearchType(
						result ? TranslateArgs.SearchType.WILDCARD : TranslateArgs.SearchType.UNDEFINED);
			}
			// fts is reused to hold the running-heads flag, which sets both running heads and
			// swiping.
			fts = BrandSpecs.getInstance().isRunningHeadsEnabled();
			wordItem.getTranslateArgs().setShowRunningHeads(fts);
			wordItem.getTranslateArgs().setSwipeAllow(fts);
		} else {
			wordItem = super.prepareWordItem(wordItem);
		}
		return wordItem;
	}

	@Override
	protected void showNotFound (String query) {
		// A query found in the dictionary (hasWord) shows the results view instead of the empty state.
		if (!getDictionary().hasWord(query)) {
			super.showNotFound(query);
		} else {
			showResultsView();
		}
	}
}
