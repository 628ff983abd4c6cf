/*
 * Shows a collocation dictionary that switches between headword search and full-text collocation
 * search. Full-text work goes through CollocationSearchHelper, which finds the headword full-text
 * list and collects words matching the user input; these matches are highlighted in custom-list
 * results and articles. Path links rebuild the breadcrumb trail one level at a time. Item clicks
 * expand or collapse rows, copy a headword into the input, open a reference crumb or show the
 * article. Searches are posted after a delay that follows hiding the keyboard.
 */
package com.evrivo.branding.wordsfragments;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.ProductLauncher;
import com.torvibex.container.catalog.FeatureFlag;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.ClipboardUtils;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsFragmentThesaurus;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.ResultListener;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.CountedAdapter;
import com.evrivo.core.adapter.DictionaryAdapter;
import com.evrivo.core.adapter.SelectionHost;
import com.evrivo.core.adapter.SubwordListAdapter;
import com.evrivo.core.adapter.WordItemAdapter;
import com.evrivo.input.SearchType;
import com.evrivo.jni.engine.SearchConstants;
import com.evrivo.translation.ArticleHtmlBuilder;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.HashSet;
import java.util.LinkedList;

public class WordsFragmentCollocations extends WordsFragmentThesaurus
{
	/**
	 * The helper reads getDictionary() on every call, so it can only be used once a dictionary is
	 * loaded.
	 */
	private CollocationSearchHelper collocationSearch = new CollocationSearchHelper();


	@Override
	protected int getLayoutId()
	{
		return DeviceUtils2.isTablet() ? R.layout.words_view_collocations_tablet : R.layout.words_view_collocations;
	}


	@Override
	protected CountedAdapter createAdapter(Dictionary dictionary)
	{
		return new WordItemAdapter(activity, dictionary, dictionary.getCurrentListId(), dictionary.getWordCount(), true,
				isExpandable()) {
			@Override
			public ResultListener getSectionHeader() {
				return WordsFragmentCollocations.this;
			}
		};
	}


	/**
	 * In a custom list, the item is shown only if it is not a boundary row and its dictionary has
	 * an article for its global id. In a simple list, references are first resolved through the
	 * current dictionary. Other view types show nothing.
	 */
	@Override
	protected void refreshWordItem(WordItem item, boolean handled) {
		if (activity.translationFragment != null && item != null) {
			SubwordListAdapter c2;
			if (DictionaryAdapter.ViewType.CUSTOM_LIST.equals(getWordAdapter().getViewType())) {
				c2 = null;
				if (DictionaryAdapter.ViewType.CUSTOM_LIST.equals(getWordAdapter().getViewType())) {
					c2 = (SubwordListAdapter) wordList.getAdapter();
				}
				if ((c2 == null || !SearchConstants.FlagModes.isBoundary(c2.getDictionary().getFlags(item.getGlobalId())))) {
					if (c2 != null && c2.getDictionary().hasArticle(item.getGlobalId())) {
						showWordItem(item, false);
					}
				}
			}
			else if (DictionaryAdapter.ViewType.SIMPLE_DICT.equals(getWordAdapter().getViewType())) {
				if (item.isReference()) {
					showWordItem(activity.engineController.getCurrentDictionary().resolveWordItem(item), false);
				}
				else {
					showWordItem(item,false);
				}
			}
		}
	}

	@Override
	protected void startSearch(final SearchType searchType, final String headword)
	{
		// The callback handles the not-found case. For a non-empty collocation full-text search,
		// the headword full-text list is checked, and the list is shown if it holds the word. The
		// progress view is hidden only on that branch.
		startSearch(searchType, headword, new Runnable() {
			@Override
			public void run() {
				if (SearchType.COLLOCATIONS_FTS.equals(searchType) && !TextUtils.isEmpty(headword)) {
					int index = collocationSearch.findHeadwordFtsListId();
					if (getDictionary().selectList(index).hasWord(headword)) {
						wordList.getView().setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}
					else {
						showNotFound(headword);
					}
					progressView.setVisibility(View.GONE);
				}
				else {
					showNotFound(headword);
				}
			}
		});
	}

	@Override
	protected void updateAdapter(SearchType type, Dictionary dict) {
		DictionaryAdapter adapter = null;

		// Custom lists get a subword adapter that highlights collocations of the saved user input.
		// Other lists use createAdapter.
		if (JNIEngine.eWordListType.CUSTOM.equals(dict.getHeader().getListType())) {
			adapter = new SubwordListAdapter(activity, dict, dict.getCurrentListId(), dict.getWordCount(), isExpandable()) {
				@Override
				public ResultListener getSectionHeader() {
					return WordsFragmentCollocations.this;
				}
			};
			adapter.setHighlightedWords(collocationSearch.findCollocations(SearchSettings.getUserInput(activity)));
		}
		else {
			adapter = createAdapter(dict);
		}

		wordList.setAdapter(adapter);
	}


	@Override
	public void onTranslationResult(ArticleHtmlBuilder.ArticleLinks.ArticleLink link)
	{
		// PATH links need their whole index path to be valid. Other links need the parent path to
		// be valid and a last index below the word count; for example, path [3, 7] with 10 words
		// checks [3] and then 7 < 10. An empty path makes subList or getLast throw.
		Dictionary dict = activity.engineController.getDictionaryById(link.listId).enterFolder(-1);
		LinkedList<Integer> path = dict.getIndexList(link.entryId);
		boolean processLink = (link.kind == ArticleHtmlBuilder.ArticleLinks.LinkType.PATH)
								? dict.isValidPath(path)
								: dict.isValidPath(path.subList(0, path.size() - 1)) && path.getLast() < dict.getWordCount();

		if (processLink) {
			if (link.kind == ArticleHtmlBuilder.ArticleLinks.LinkType.PATH) {
				// rebuild breadcrumbs
				dict.toRoot();
				crumbs.clearAll();
				for (int position: path) {
					crumbs.enqueue(dict.getWordItem(null, position, false, false),
							null);
					dict.enterFolder(position);
					crumbs.setPath(dict.getWordPath());
				}
				applyCrumbAdapter(dict);
				refreshBreadCrumbs();
			}
			else {
				activity.translationFragment.openLink(link);
			}
		}
	}

	/**
	 * Acts only for a real back press on a custom list that has a first row. If that row's subword
	 * state is minValue and index 0 has an article, the article is loaded. Otherwise the
	 * translation pane returns to its main view.
	 */
	@Override
	protected void onBackNavigation(boolean onBackPressed) {
		if (onBackPressed) {
			DictionaryAdapter cadapter = getWordAdapter();
			if (cadapter.getWordItem(0) != null && DictionaryAdapter.ViewType.CUSTOM_LIST.equals(cadapter.getViewType())) {
				int index = ((SubwordListAdapter) cadapter).getSubwordState(0);
				boolean isWord = cadapter.getDictionary().hasArticle(0);

				if (SearchConstants.FlagModes.minValue == index && isWord) {
					loadWordItem(0, false, false, true);
				}
				else if (activity.translationFragment != null) {
					activity.translationFragment.returnToMain();
				}
			}
		}
	}


	@Override
	protected SelectionHost.ItemClickListener createItemClickListener() {
		return new SelectionHost.ItemClickListener() {
			@Override
			public void onItemClick(SelectionHost host, View view, int pos, long id) {
				// Branches are tried in order: custom list, then wildcard rows in collocation
				// full-text search, then spelling-sorted full-text rows, then references, and
				// finally plain items.
				DictionaryAdapter cadapter = getWordAdapter();
				WordItem item = cadapter.getWordItem(pos);

				if (item != null) {
					if (DictionaryAdapter.ViewType.CUSTOM_LIST.equals(cadapter.getViewType())) {
						int index = ((SubwordListAdapter)cadapter).getSubwordState(pos);
						boolean isWord = cadapter.getDictionary().hasArticle(pos);

						// Rows in state minValue open only when they have an article. Any other
						// state toggles expansion instead.
						if (SearchConstants.FlagModes.minValue == index) {
							if (isWord) {
								showWordItem(item,true);
								loadWordItem(pos,false, true, false);
							}
						}
						else {
							cadapter.getDictionary().toggleItem(pos);
							cadapter.notifyDataSetChanged();

							AppUtils.hideKeyboard(inputField);
						}
					}
					else if (SearchType.COLLOCATIONS_FTS == searchType
							&& DictionaryAdapter.ViewType.WILDCARD_SIMILAR_ANAGRAM == cadapter.getViewType()) {
						ClipboardUtils.setText(inputField, item.getHeadword());
						AppUtils.hideKeyboard(inputField);
					}
					else if (DictionaryAdapter.ViewType.FTS.equals(cadapter.getViewType())
							&& com.evrivo.core.SearchType.SpellingSearch.equals(cadapter.getSortMode())) {
						ClipboardUtils.setText(inputField, item.getHeadword());
						AppUtils.hideKeyboard(inputField);
					}
					else if(item.isReference()){
						prepareWordItem(item);
						if(crumbs.hasPath()){
							item.setEditable(false);
						}

						openCrumb(item);
					}
					else {
						showWordItem(item,true);
						loadWordItem(pos,false, true, false);
					}
				}
			}
		};
	}


	@Override
	protected boolean isExpandable() {
		return false;
	}


	@Override
	protected boolean isSelectable() {
		return false;
	}


	@Override
	protected void toggleSearchType(final Product2 product) {
		searchTypeLayout.setVisibility(View.GONE);

		if (searchType.equals(SearchType.HEADWORD)) {
			if (LaunchApplication.isDemoMode() && !FeatureFlag.isDemoFtsAllowed(product)) {
				com.torvibex.container.dialogs.DialogFactory.showDialog((FragmentActivity) activity, (CharSequence) getString(
						R.string.full_search_buy), getString(R.string.in_app_buy), createOpenBookRunnable(product));
			} else {
				setSearchType(SearchType.COLLOCATIONS_FTS);
			}
		}
		else {
			setSearchType(SearchType.HEADWORD);
		}

		enterFulltextMode(product);
	}


	@Override
	protected HashSet<String> getHighlightWords(WordItem item) {
		if (BrandSpecs.getInstance().isQueryCheckEnabled() && isSingleWord(SearchSettings.getUserInput(activity))) {
			return new HashSet<String>();
		}
		else if (BrandSpecs.getInstance().isWordSearchable(getDictionary(), SearchSettings.getUserInput(activity), item)) {
			return null;
		}
		else if (getDictionary().getDictionarySet().getLists(JNIEngine.eWordListType.DICTIONARY).contains(Integer.valueOf(item.getRealListId()))) {
			return new HashSet<String>();
		}
		else {
			return collocationSearch.findCollocations(SearchSettings.getUserInput(activity));
		}
	}

	@Override
	protected void search(final String text) {
		// The keyboard is hidden at once. The superclass search runs later on this thread's
		// looper, after the delay for the current search type.
		AppUtils.hideKeyboard(inputField);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				WordsFragmentCollocations.super.search(text);
			}
		}, getSearchDelay(searchType));
	}


	private Runnable createOpenBookRunnable(final Product2 p) {
		return new Runnable() {
			@Override
			public void run() {
				ProductLauncher.openProduct(activity, p);
			}
		};
	}

	class CollocationSearchHelper {
		/**
		 * Returns the first full-text list whose search type is headword. A dictionary without one
		 * throws IllegalStateException.
		 */
		private int findHeadwordFtsListId() {
			for (int i : getDictionary().getDictionarySet().getLists(JNIEngine.eWordListType.FULL_SEARCH_TEXT)) {
				if (getDictionary().getWordListHeader(i).getFullTextSearchType() == JNIEngine.FullTextSearchType.FullTextSearchHeadword) {
					return i;
				}
			}
			throw new IllegalStateException("Cant find headword fts list in Collocations");
		}

		private HashSet<String> findCollocations(String input) {
			Dictionary dictionary = getDictionary();
			int index = findHeadwordFtsListId();

			HashSet<String> either = new HashSet<String>();

			// Collects matches into the set, passing true when the list is not sorted, and then
			// keeps only those that filterMatches accepts for the input.
			dictionary.searchFullText(input, index,
					!dictionary.isSortedList(index), either);

			return dictionary.filterMatches(input, either);
		}
	}
}
