/*
 * Drives a word list that can be browsed as a folder tree, keeping the chain of opened folders in
 * crumbs along with each level's saved list state. Opening a folder pushes a crumb and installs a
 * fresh adapter through applyCrumbAdapter; this can happen from a tap, a typed query, an article
 * link or a ready word. The back key or a tap on the breadcrumb bar pops a crumb and restores the
 * previous list state. While any crumb exists, the search view is hidden and the crumb labels are
 * shown joined by slashes. crumbs is created by the first createAdapter call, and most methods
 * dereference it without a null check.
 */
package com.torvibex.dictionary;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.ClipboardUtils;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.ResourceUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.input.SearchType;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.CountedAdapter;
import com.evrivo.core.adapter.DictionaryAdapter;
import com.evrivo.core.adapter.SelectionHost;
import com.evrivo.translation.ArticleHtmlBuilder;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class WordsFragmentThesaurus extends WordsFragmentDictionary {
	/**
	 * Breadcrumb stack: the opened folder items with their parent list states, the current folder
	 * path, the list view (adapter) and the adapter installed in it (listState).
	 */
	protected WordsFragmentVerbtabellen.TabBar.TabState crumbs;

	protected View searchView;
	protected View breadCrumbsView;
	private View breadCrumbsClickable;

	private TextView breadCrumbsText;

	/**
	 * Shows the search view or the breadcrumb bar, never both. Each label is inserted at index 0,
	 * and only the last one iterated gets no separator. For a queue [A, B, C] the text grows " /
	 * A", then " / B / A", then "C / B / A".
	 */
	private void updateBreadCrumbs(final WordsFragmentVerbtabellen.TabBar.TabState tab) {
		searchView.setVisibility(tab.hasPath() ? View.GONE : View.VISIBLE);
		breadCrumbsView.setVisibility(tab.hasPath() ? View.VISIBLE : View.INVISIBLE);
		if (tab.hasPath()) {
			final SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
			int i = 0;

			// Crumbs are prepended, so the newest one ends up first
			for (Pair<WordItem, Parcelable> pair : tab.queue) {
				final CharSequence word = BrandSpecs.getInstance().getItemText(pair
						.first, getActivity(), (Dictionary) null);
				stringBuilder
						.insert(0,
								++i == tab.queue.size() ? word
										: TextUtils.concat(" / ", word));
			}
			breadCrumbsText.setText(stringBuilder);
		} else {
			breadCrumbsText.setText("");
		}
	}

	/**
	 * Leaves one folder level. The list is rebuilt from the popped path, and the list state saved
	 * when that level was entered is restored after the new adapter is set. On tablets it also
	 * reloads either the crumb's own item (when pending) or the row still checked, and skips the
	 * reload when that is -1.
	 */
	private void popCrumb() {
		final Pair<WordItem, Parcelable> pair = crumbs.dequeue();
		final Parcelable state = pair.second;

		final WordItem item = pair.first;
		final int dictId = item.getRealListId();
		final Dictionary dictionary = activity.engineController.getDictionaryById(dictId).enterFolder(-1)
				.setPath(crumbs.popPath());

		if (item.isReference())
			groupSearchResults(activity.engineController.getDictionaryById(dictId));
		else
			applyCrumbAdapter(dictionary);
		if (state != null)
			crumbs.adapter.restoreState(state);
		if (DeviceUtils2.isTablet()) {
			final int word;
			if (crumbs.pending) {
				word = item.getPosition();
			} else {
				word = crumbs.adapter.getCheckedPosition();
			}

			if (-1 != word)
				loadWordItem(word, crumbs.pending, false, true);

			crumbs.pending = false;
		}
	}

	/**
	 * Called after a pop so the search field returns once the last crumb is gone.
	 */
	private void restoreSearchIfEmpty() {
		if (!crumbs.hasPath())
			showSearchView();
	}

	/**
	 * Walks the dictionary from its root along path, pushing one crumb per index and updating the
	 * stored path after every step. An existing crumb chain is left untouched: the crumbs go into
	 * a new TabState instead. Either way the list adapter is replaced via applyCrumbAdapter.
	 */
	private WordsFragmentVerbtabellen.TabBar.TabState buildCrumbs(final Dictionary dictionary,
			final List<Integer> path) {
		final WordsFragmentVerbtabellen.TabBar.TabState tab = crumbs.hasPath()
				? new WordsFragmentVerbtabellen.TabBar.TabState(null, null) : crumbs;
		int word;

		dictionary.toRoot();
		for (Iterator<Integer> iterator = path.iterator(); iterator.hasNext(); tab
				.setPath(dictionary.getWordPath())) {
			word = iterator.next();
			// With no list attached there is no state to save, so the crumb stores null.
			final Parcelable listState = tab.adapter == null ? null
					: tab.adapter.saveState();

			tab.enqueue(dictionary.getWordItem(null, word, false, false), listState);
			dictionary.enterFolder(word);
		}

		applyCrumbAdapter(dictionary);
		return tab;
	}

	// LifeCycle

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// Breadcrumbs start invisible but still take up layout space until a path exists.
		final View view = super.onCreateView(inflater, container,
				savedInstanceState);

		searchView = view.findViewById(R.id.search_view);
		breadCrumbsView = view.findViewById(R.id.bread_crumbs_view);
		breadCrumbsView.setVisibility(View.INVISIBLE);

		breadCrumbsClickable = view
				.findViewById(R.id.bread_crumbs_view_clickable);
		breadCrumbsClickable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (crumbs.hasPath()) {
					popCrumb();
					restoreSearchIfEmpty();
				}
			}
		});

		breadCrumbsText = (TextView) view.findViewById(R.id.bread_crumbs_text);
		FontManager.applyFont(breadCrumbsText);

		return view;
	}

	// Adapter Stuff

	@Override
	protected CountedAdapter createAdapter(final ActionBarActivity activity,
			final Dictionary dictionary) {
		// The first adapter creates the crumb stack around wordList. Later calls only swap the
		// adapter, so existing crumbs survive.
		if (crumbs == null)
			crumbs = new WordsFragmentVerbtabellen.TabBar.TabState(wordList, super.createAdapter(activity,
					dictionary));
		else
			crumbs.listState = super.createAdapter(activity, dictionary);
		return crumbs.listState;
	}

	@Override
	protected CountedAdapter createAdapter(final Dictionary dictionary) {
		if (crumbs == null)
			crumbs = new WordsFragmentVerbtabellen.TabBar.TabState(wordList, super.createAdapter(dictionary));
		else
			crumbs.listState = super.createAdapter(dictionary);
		return crumbs.listState;
	}

	/**
	 * Opens a top-level word with an empty crumb stack. The article is fetched only when the
	 * dictionary does not already hold it, and a non-empty label is stamped onto the loaded item.
	 */
	protected void openWord(final Dictionary dictionary,
			final int wordId, final String label) {
		dictionary.getWordItem(null, wordId, false, false);

		crumbs.clearAll();
		applyCrumbAdapter(dictionary);
		final boolean fetch = !dictionary.hasArticle(wordId);
		loadWordItem(wordId, true, fetch, fetch,
				TextUtils.isEmpty(label) ? null : new WordItem.WordItemTransform() {
					@Override
					public WordItem transform(WordItem wordItem) {
						return wordItem.withLabel(label);
					}
				});
	}

	@Override
	protected void refreshWordItem(final WordItem wordItem, boolean refresh) {
		// Folder items are first resolved in the current dictionary; the refresh flag is not used.
		if (wordItem != null && activity.translationFragment != null) {
			if (wordItem.isFolder()) {
				showWordItem(activity.engineController.getCurrentDictionary().resolveWordItem(wordItem), false);
			} else {
				showWordItem(wordItem, false);
			}
		}
	}

	@Override
	public void onTranslationResult(
			final ArticleHtmlBuilder.ArticleLinks.ArticleLink link) {

		// Links into the main dictionary lists are handled by the parent class. Only other lists
		// are navigated here as a folder tree.
		if (activity.engineController.getDictionaries().getDictionaryLists().contains(link.listId)) {
			super.onTranslationResult(link);
			return;
		}

		final Dictionary dictionary = activity.engineController.getDictionaryById(link.listId).enterFolder(-1);
		final LinkedList<Integer> path = dictionary.getIndexList(link.entryId);

		boolean ok;

		// A PATH link must resolve completely. Other links only need their parent folders to
		// resolve and the final index to be inside that folder. Example: path [3, 7, 12] requires
		// [3, 7] to resolve and 12 < word count.
		if (link.kind == ArticleHtmlBuilder.ArticleLinks.LinkType.PATH) {
			ok = dictionary.goToPath(path);
		} else {
			ok = dictionary.goToPath(path.subList(0, path.size() - 1));
			ok = ok && path.getLast() < dictionary.getWordCount();
		}

		// Links that do not resolve are dropped silently.
		if (!ok)
			return;

		// PATH links rebuild the stack from the root with no saved list states, then show the
		// folder itself.
		if (link.kind == ArticleHtmlBuilder.ArticleLinks.LinkType.PATH) {
			dictionary.toRoot();
			crumbs.clearAll();

			for (Iterator<Integer> iterator = path.iterator(); iterator
					.hasNext(); crumbs.setPath(dictionary.getWordPath())) {
				final int item = iterator.next();
				crumbs.enqueue(dictionary.getWordItem(null,
						item, false, false), null);
				dictionary.enterFolder(item);
			}

			applyCrumbAdapter(dictionary);
			selectFirstIfNeeded();
		} else {
			if (link.kind == ArticleHtmlBuilder.ArticleLinks.LinkType.ARTICLE
					|| link.kind == ArticleHtmlBuilder.ArticleLinks.LinkType.SCROLL) {
				// The last index is the target word; what remains in path are its parent folders.
				final Integer word = path.removeLast();

				// A word with no parent folders is opened at top level. Otherwise crumbs are built
				// for its parents.
				if (showTabs(path)) {
					openWord(dictionary, word, link.label);
					dictionary.goToPath(crumbs.getPath());
				} else {
					final WordsFragmentVerbtabellen.TabBar.TabState state = buildCrumbs(dictionary, path);
					// First entry of the new crumb queue.
					final WordItem parent = state.getQueue().getFirst().first;
					final boolean fuzzy = BrandSpecs.getInstance().useWildcardSearch() && isWildcardQuery(inputField
								.getText().toString().trim());
					// For full-text, wildcard or anagram results (or a wildcard query when the
					// brand allows it), the parent takes its part of speech from the current
					// dictionary's current item.
					if (EnumSet.of(SearchType.FULLTEXT,
							SearchType.WILDCARD,
							SearchType.ANAGRAM).contains(searchType) || fuzzy) {
						prepareWordItem(parent);
						parent
								.setPartOfSpeech(activity.engineController.getCurrentDictionary().getItem(activity.engineController
										.getCurrentDictionary().getCurrentPosition()).getPartOfSpeech());
					}

					updateBreadCrumbs(state);

					// SCROLL links never fetch. ARTICLE links fetch only when the article is
					// missing.
					final boolean fetch = link.kind == ArticleHtmlBuilder.ArticleLinks.LinkType.ARTICLE &&
							!dictionary.hasArticle(word);
					loadWordItem(word, true, fetch, fetch, TextUtils
							.isEmpty(link.label) ? null : new WordItem.WordItemTransform() {
						@Override
						public WordItem transform(WordItem item) {
							return item.withLabel(link.label);
						}
					});
				}
			} else {
				applyCrumbAdapter(dictionary);
			}
		}
	}

	@Override
	protected boolean handleKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// When there are no crumbs to pop, this case falls through to default and the key is left
		// unhandled.
		case KeyEvent.KEYCODE_BACK:
			if (!activity.getController().isDrawerOpen() && crumbs != null && crumbs.hasPath()) {
				popCrumb();
				restoreSearchIfEmpty();
				return true;
			}
		default:
			return false;
		}
	}

	@Override
	public boolean shouldOpen(final WordItem item, final String query) {
		// On phones items always open. On tablets the translation fragment decides, and the answer
		// is false if that fragment is absent.
		return !DeviceUtils2.isTablet()
				|| activity.translationFragment != null
				&& activity.translationFragment.shouldOpen(item,
						query);
	}

	/**
	 * Treats an empty parent path as top level; subclasses may override it.
	 */
	protected boolean showTabs(final List<Integer> queue) {
		return queue.isEmpty();
	}

	protected void selectFirstIfNeeded() {
		// Auto-loads the first row only when it is a word, not a folder, and a translation pane
		// exists.
		if (activity.translationFragment != null && !crumbs.listState.getWordItem(0).isFolder())
			loadWordItem(0, true, true, true);
	}

	protected void refreshBreadCrumbs() {
		updateBreadCrumbs(crumbs);
	}

	@Override
	protected int getLayoutId() {
		return DeviceUtils2.isTablet() ? R.layout.words_view_olt_tablet
				: R.layout.words_view_olt;
	}

	protected Drawable getSearchBackground() {
		int resKey = ResourceUtils.getDrawableId("ab_background_down");

		return getResources().getDrawable(resKey);
	}

	@Override
	protected SelectionHost.ItemClickListener createItemClickListener() {
		return new SelectionHost.ItemClickListener() {
			@Override
			public void onItemClick(final SelectionHost list, final View view,
					final int position, final long id) {
				// In headword search with spelling sort, a tap copies the headword into the input
				// field instead of opening it.
				if (isPenReaderVisible())
					hidePenReader();
				final DictionaryAdapter dictAdapter = wordList.getAdapter() instanceof DictionaryAdapter ? (DictionaryAdapter) wordList
						.getAdapter()
						: null;
				final WordItem wordItem = (WordItem) list.getAdapter()
						.getItem(position);

				if (wordItem != null && searchType == SearchType.HEADWORD
						&& dictAdapter != null
						&& com.evrivo.core.SearchType.SpellingSearch.equals(dictAdapter.getSortMode())) {
					ClipboardUtils.setText(inputField,
							wordItem.getHeadword());
					AppUtils.hideKeyboard(inputField);
					return;
				}

				if (wordItem != null && wordItem.isFolder()) {
					prepareWordItem(wordItem);
					// Folders opened inside an existing crumb path are marked not editable.
					if (crumbs.hasPath())
						wordItem.setEditable(false);
					openCrumb(wordItem);
				} else {
					showWordItem(wordItem, true);
					loadWordItem(position, false, true, false);
				}
			}
		};
	}

	@Override
	protected boolean shouldHandleBack() {
		// Back is left to this fragment's crumb handling while any crumb exists.
		return super.shouldHandleBack() && (crumbs == null || !crumbs.hasPath());
	}

	/**
	 * Same as applyCrumbAdapter but uses the single-argument adapter factory.
	 */
	protected void groupSearchResults(Dictionary dictionary) {
		crumbs.listState = super.createAdapter(dictionary);
		crumbs.adapter.setAdapter(crumbs.listState);
		refreshBreadCrumbs();
	}

	@Override
	public void onWordReady(final WordItem item) {
		final LinkedList<Integer> path = item.getPathIds();
		final Dictionary dictionary = activity.engineController.getCurrentDictionary();
		// A top-level word with an open crumb chain pops one level. Otherwise crumbs are rebuilt
		// along the word's path in its own list.
		if (showTabs(path) && crumbs.hasPath()) {
			popCrumb();
		} else {
			dictionary.selectList(item.getRealListId());
			updateBreadCrumbs(buildCrumbs(dictionary, path));
		}

		loadWordItem(item.getPosition(), true, true, false);
	}

	/**
	 * Every folder change installs a new adapter in the crumb list and rewrites the breadcrumb
	 * text.
	 */
	protected void applyCrumbAdapter(final Dictionary dictionary) {
		crumbs.listState = super.createAdapter((ActionBarActivity) getActivity(), dictionary);
		crumbs.adapter.setAdapter(crumbs.listState);
		refreshBreadCrumbs();
	}

	@Override
	protected void rememberWord(final String query) {
		WordItem parent = null;

		// Known words must match a list row's headword, ignoring case, or nothing opens. Unknown
		// words are looked up directly when the brand allows unknown-word search.
		if (!BrandSpecs.getInstance().searchUnknownWords()
				|| !isUnknownWord(query)) {
			if (query != null) {
				int index = getDictionary().findIndex(query.trim());
				parent = getWordAdapter().getWordItem(index);
				if (parent != null && !query.trim().equalsIgnoreCase(parent.getHeadword()))
					parent = null;
			}
		} else {
			parent = getDictionary().getWordItem(query, -1, false);
		}

		// Folders open as crumbs with their row checked; words are shown directly.
		if (WordItem.isValid(parent)) {
			if (parent.isFolder()) {
				AppUtils.hideKeyboard(inputField);
				wordList.setItemChecked(parent.getPosition(), true);
				openCrumb(parent);
			} else {
				showWordItem(parent, true);
			}
		}
	}

	protected void openCrumb(final WordItem parent) {
		// The current list state is pushed with the folder so a later pop can restore the scroll
		// position and selection.
		final Parcelable state = crumbs.adapter.saveState();
		crumbs.enqueue(parent, state);

		// For reference items, both ids come from the referenced item instead.
		final int dictId = parent.isReference() ? parent.getReference().getPosition() : parent.getPosition();
		final int wordId = parent.isReference() ? parent.getReference().getRealListId() : parent.getRealListId();

		applyCrumbAdapter((activity.engineController.getDictionaryById(wordId)
				.enterFolder(-1)).setPath(crumbs.pushPath(parent.getPathIds(), dictId)));

		selectFirstIfNeeded();
		AppUtils.hideKeyboard(inputField);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getView() != null) {
			// The search frame is found by resource name and gets its background again after a
			// configuration change. API 16 and later use setBackground, older versions
			// setBackgroundDrawable.
			final int searchViewId = getResources().getIdentifier(
					"frame_search_view", "id", getActivity().getPackageName());
			final View searchView = getView().findViewById(searchViewId);
			if (searchView != null) {
				if (Build.VERSION.SDK_INT >= 16)
					searchView.setBackground(getSearchBackground());
				else
					searchView.setBackgroundDrawable(getSearchBackground());
			}
		}
	}
}
