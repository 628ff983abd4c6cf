/*
 * Keeps the word list in full-text mode, with the search-type selector hidden and the search
 * button disabled, and handles links tapped in a shown article by moving the list and its
 * breadcrumbs to the linked entry. onTranslationResult creates the breadcrumb state on first use,
 * runs navigateToResult and hides tabs when that swapped the list adapter. navigateToResult checks
 * the link's index path and then does one of three things: replays the whole path into the crumbs,
 * only shows the dictionary, or opens the linked word through tabs or under a rebuilt parent path.
 * Dictionaries listed in the settings' hidden indexes get crumb lists instead of grouped results,
 * and their items are made read-only.
 */
package com.evrivo.branding.wordsfragments;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.ThemeHelper;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsFragmentThesaurus;
import com.torvibex.dictionary.WordsFragmentVerbtabellen;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.CountedAdapter;
import com.evrivo.core.adapter.DictionaryAdapter;
import com.evrivo.core.adapter.SearchResultAdapter;
import com.evrivo.input.SearchType;
import com.evrivo.translation.ArticleHtmlBuilder;

import java.util.LinkedList;

public class WordsFragmentGrammar extends WordsFragmentThesaurus {

	/**
	 * Resolves the link's list id to a dictionary entered with -1 and turns the entry id into a
	 * list of indexes, one per level; for a non-path link with list [3, 7], path [3] must be valid
	 * and 7 must be below getWordCount().
	 */
	private void navigateToResult(ArticleHtmlBuilder.ArticleLinks.ArticleLink link) {
		Dictionary dictionary = activity.engineController.getDictionaryById(link.listId).enterFolder(-1);
		// Links that are not PATH need a non-empty list, since subList(0, size - 1) and getLast()
		// throw on an empty one.
		LinkedList<Integer> entry = dictionary.getIndexList(link.entryId);

		// a path link must be valid as a whole; other links need a valid parent path and a last index inside the list
		boolean valid = link.kind == ArticleHtmlBuilder.ArticleLinks.LinkType.PATH
				? dictionary.isValidPath(entry)
				: dictionary.isValidPath(entry.subList(0, entry.size() - 1)) && entry.getLast() < dictionary.getWordCount();

		// An invalid link returns here before the crumbs or the dictionary position change.
		if (!valid) {
			return;
		}

		// Each index is read at the current level before enterFolder descends, so the order inside
		// the loop must stay as it is; crumbs end up holding one entry per level, each with the
		// path reached at that point.
		if (link.kind == ArticleHtmlBuilder.ArticleLinks.LinkType.PATH) {
			dictionary.toRoot();
			crumbs.clearAll();

			for (int id : entry) {
				crumbs.enqueue(dictionary.getWordItem(null, id, false, false), null);
				dictionary.enterFolder(id);
				crumbs.setPath(dictionary.getWordPath());
			}
			applyCrumbAdapter(dictionary);
			selectFirstIfNeeded();
		} else if (link.kind != ArticleHtmlBuilder.ArticleLinks.LinkType.ARTICLE
				&& link.kind != ArticleHtmlBuilder.ArticleLinks.LinkType.SCROLL) {
			applyCrumbAdapter(dictionary);
		} else {
			// The last index is the target word; the list that remains is its parent folder path.
			int checkId = entry.removeLast();
			if (showTabs(entry)) {
				openWord(dictionary, checkId, link.label);
				// After openWord, the dictionary is moved back to the path held by the crumbs so
				// both agree.
				dictionary.setPath(crumbs.getPath());
			} else {
				// Without tabs, the crumbs are rebuilt as in the PATH case, but only down to the
				// parent folder.
				dictionary.toRoot();
				crumbs.clearAll();
				for (int id : entry) {
					crumbs.enqueue(dictionary.getWordItem(null, id, false, false), null);
					dictionary.enterFolder(id);
					crumbs.setPath(dictionary.getWordPath());
				}
				applyCrumbAdapter(dictionary);

				// The item of the first queued crumb is prepared and takes the part of speech of
				// the current dictionary's item at its current position.
				WordItem item = crumbs.getQueue().getFirst().first;
				prepareWordItem(item);
				item.setPartOfSpeech(activity.engineController.getCurrentDictionary().getItem(activity.engineController.getCurrentDictionary().getCurrentPosition()).getPartOfSpeech());
				refreshBreadCrumbs();
				// Only ARTICLE links whose target has no article set this; SCROLL links always
				// pass false, and the value fills both flags.
				boolean noArticle = link.kind == ArticleHtmlBuilder.ArticleLinks.LinkType.ARTICLE && !dictionary.hasArticle(checkId);
				loadWordItem(checkId, true,
						noArticle,
						noArticle,
						TextUtils.isEmpty(link.label) ? null : new WordItem.WordItemTransform() {
					@Override
					public WordItem transform(WordItem source) {
						return source.withTranscription(link.label);
					}
				} );
			}
		}
	}

	@Override
	protected void enterFulltextMode (Product2 product) {
		searchType = SearchType.FULLTEXT;
		updateSearchHint();
	}

	@Override
	protected void refreshWordItem (WordItem wordItem, boolean add) {
		if (activity.translationFragment != null && wordItem != null && !wordItem.isLoaded()) {
			showWordItem(wordItem, false);
		}
	}

	@Override
	public void onTranslationResult (ArticleHtmlBuilder.ArticleLinks.ArticleLink link) {
		// The adapter is captured before navigation so a swap can be detected afterwards; the
		// crumb state wraps it only when it is a CountedAdapter.
		ListAdapter adapter = wordList.getAdapter();
		if (crumbs == null) {
			crumbs = new WordsFragmentVerbtabellen.TabBar.TabState(wordList,
					adapter instanceof CountedAdapter ? (CountedAdapter) adapter : null);
		}
		navigateToResult(link);
		if (adapter != wordList.getAdapter()) {
			hideTabs();
		}
	}

	@Override
	protected void setSearchText(CharSequence text, boolean forceImmediate) {
		String query = text.toString().trim();

		// An empty or blank query cancels a waiting search and restores the plain list, loading
		// item 0 only if the list has items and the first one is not loaded.
		if (TextUtils.isEmpty(query)) {
			cancelPendingSearch();
			SearchSettings.setUserInput(activity, query);
			SearchSettings.saveState(activity);
			showResults();
			showResultsView();
			loadWordItem(0, true, true, wordList.getCount() > 0 && !((WordItem) wordList.getItemAt(0)).isLoaded());
		} else {
			// Non-blank text goes to the parent untrimmed.
			super.setSearchText(text, forceImmediate);
		}
	}

	@Override
	protected void setupSearchPanel () {
		// The product is fetched only to be handed on; enterFulltextMode here ignores it.
		Product2 product = LaunchApplication.getCurrentProduct();
		searchTypeLayout.setVisibility(View.GONE);
		searchButton.setEnabled(false);
		enterFulltextMode(product);
	}

	@Override
	protected void installTouchListener () {
		// On tablets, touching the input field re-runs the current text unless the list already
		// shows the FTS view; returning false leaves the normal touch handling in place, and the
		// cast requires a DictionaryAdapter or null.
		if (DeviceUtils2.isTablet()) {
			inputField.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch (View v, MotionEvent event) {
					DictionaryAdapter adapter = (DictionaryAdapter) wordList.getAdapter();
					if (adapter != null && adapter.getViewType() != DictionaryAdapter.ViewType.FTS) {
						applySearchText(inputField.getText());
					}
					return false;
				}
			});
		}
	}

	@Override
	protected void updateSearchHint () {
		// The icon and hint stay fixed whatever searchType holds.
		searchButton.setImageResource(SearchType.HEADWORD.iconRes);
		inputField.setHint(R.string.search_hint);
	}

	@Override
	protected boolean showResults () {
		// The adapter is replaced only when the list lacks a SearchResultAdapter; the dictionary path
		// is cleared first so the new adapter starts at the root.
		boolean result = !(wordList.getAdapter() instanceof SearchResultAdapter);

		if (result) {
			getDictionary().toRoot();
			wordList.setAdapter(createAdapter(activity, getDictionary()));
		}
		// True only when a new adapter was installed.
		return result;
	}

	@Override
	protected int getLayoutId () {
		return DeviceUtils2.isTablet() ?
				R.layout.words_view_grammar_tablet : R.layout.words_view_grammar;
	}

	@Override
	protected Drawable getSearchBackground () {
		// A brand theme sets a solid background from its color; without one the parent's
		// background is used.
		ThemeHelper theme = BrandSpecs.getInstance().getThemeHelper();
		return theme != null ? new ColorDrawable(getResources().getColor(theme.getBackgroundColor()))
				: super.getSearchBackground();
	}

	@Override
	protected void groupSearchResults(Dictionary top) {
		int index = top.getCurrentListId();
		// A list id found in the hidden indexes is shown as a plain crumb list rather than grouped
		// by the parent.
		if (top.getSettings().getHiddenIndexes().contains(index)) {
			applyCrumbAdapter(top);
		} else {
			super.groupSearchResults(top);
		}
	}

	@Override
	protected WordItem prepareWordItem(WordItem wordItem) {
		// The parent prepares the item first; items from hidden dictionaries then become
		// read-only, and swiping is allowed only when sound is enabled.
		wordItem = super.prepareWordItem(wordItem);
		if (getDictionary().getSettings().getHiddenIndexes().contains(wordItem.getDictionaryId())) {
			wordItem.setEditable(false);
			wordItem.getTranslateArgs().setSwipeAllow(BrandSpecs.getInstance().isSoundEnabled());
		}
		return wordItem;
	}
}
