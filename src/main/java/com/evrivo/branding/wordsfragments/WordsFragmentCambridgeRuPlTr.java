/*
 * Runs dictionary lookups from the input field and shows a breadcrumb panel while a result list
 * other than the plain dictionary list is on screen. Before a new search replaces the list, its
 * scroll and selection state is saved in verbTables. Going back, by the back key or by tapping the
 * panel, hides the panel, puts the simple dictionary adapter back, takes one saved state and
 * searches the current input again. Results arrive through updateAdapter, which swaps in a subword
 * adapter or a "did you mean" list and shows the panel. verbTables is built in createAdapter if
 * that runs first, and onCreateView replaces it once the superclass view exists.
 */
package com.evrivo.branding.wordsfragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.WissenwertesActivity;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.AppUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsFragment;
import com.torvibex.dictionary.WordsFragmentCald;
import com.torvibex.dictionary.WordsFragmentVerbtabellen;
import com.evrivo.core.Dictionary;
import com.evrivo.core.ResultListener;
import com.evrivo.core.SearchResult;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.CountedAdapter;
import com.evrivo.core.adapter.DictionaryAdapter;
import com.evrivo.core.adapter.SearchResultAdapter;
import com.evrivo.core.adapter.ResultAdapter;
import com.evrivo.core.adapter.ResultList;
import com.evrivo.core.adapter.SelectionHost;
import com.evrivo.core.adapter.SubwordListAdapter;
import com.evrivo.input.SearchType;
import com.evrivo.jni.engine.SearchConstants;
import com.evrivo.translation.ArticleHtmlBuilder;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WordsFragmentCambridgeRuPlTr extends WordsFragmentCald {

    /**
     * Only searches text with at least one non-space character, and sends it trimmed: "  dom "
     * searches "dom", while "   " or null does nothing. When setFocus is false, the search is
     * started and then cancelPendingSearch is called at once.
     */
    private void lookupWord(String word, boolean setFocus) {
        if (!TextUtils.isEmpty(word) && TextUtils.getTrimmedLength(word) > 0) {
            startSearch(SearchType.BY_DICTIONARY_FOR_SEARCH_LIST, word.trim());

            if (!setFocus) {
                cancelPendingSearch();
            }
        }
    }

    /**
     * GONE removes the panel from layout. The text is written only when the panel is shown, so a
     * hidden panel keeps its last text.
     */
    private void setPanelText(boolean showCrumbsPanel, CharSequence text) {
        breadCrumbsView.setVisibility(showCrumbsPanel ? View.VISIBLE : View.GONE);
        if (showCrumbsPanel) {
            breadCrumbsText.setText(text);
        }
    }

    /**
     * Holds the adapter created by createAdapter in listState, plus a queue of saved list states
     * that goBackOneCrumb takes from and rebuildResults adds to.
     */
    private WordsFragmentVerbtabellen.TabBar.TabState verbTables;

    /**
     * Saves the list's current state before a search replaces it, so that goBackOneCrumb can
     * restore it later.
     */
    private void rebuildResults() {
        verbTables.enqueue(null, wordList.saveState());
    }

    /**
     * The pending search is cancelled first so that a late result cannot swap the adapter back
     * after this restores it. The adapter is replaced only when it is missing or not SIMPLE_DICT,
     * so an existing simple list keeps its state.
     */
    private void goBackOneCrumb() {
        cancelPendingSearch();

        setPanelText(false, "");

        // restore regular dictionary adapter
        DictionaryAdapter adapter = (DictionaryAdapter) wordList.getAdapter();

        if (adapter == null || adapter.getViewType() != DictionaryAdapter.ViewType.SIMPLE_DICT) {
            wordList.setAdapter(createAdapter(activity, activity.engineController.getCurrentDictionary()));
        }

        // With an empty queue, the new adapter is shown at its default position.
        if (!verbTables.getQueue().isEmpty()) {
            wordList.restoreState((Parcelable) verbTables.dequeue().second);
        }

        showResultsView();
    }

    /**
     * Runs the trimmed input text again against the current dictionary, so the restored list
     * matches the field.
     */
    private void restoreSearchIfEmpty() {
        Dictionary dict = activity.engineController.getCurrentDictionary();
        searchHeadword(inputField.getText().toString().trim(), dict);
    }

    /**
     * Crumb mode is on while the panel is visible or any saved state is queued. The null check
     * covers calls made before verbTables exists.
     */
    private boolean refreshBreadCrumbs() {
        return breadCrumbsView.getVisibility() == View.VISIBLE ||
                (verbTables != null && !verbTables.getQueue().isEmpty());
    }

    /**
     * Every row is enabled, and section header callbacks go to this fragment.
     */
    private CountedAdapter createWordList(ActionBarActivity host, Dictionary dict) {
        return new SearchResultAdapter(host, dict, dict.getCurrentListId(), dict.getWordCount(),
                isSelectable()) {
            @Override
            public ResultListener getSectionHeader() {
                return WordsFragmentCambridgeRuPlTr.this;
            }

            @Override
            public boolean isEnabled(int i) {
                return true;
            }
        };
    }

    /**
     * Always searches with setFocus true, so the search is not cancelled right after it starts.
     */
    private void setInputText(String s) {
        lookupWord(s, true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Takes a cross-reference left pending by the navigation drawer and opens it as an ARTICLE
        // link, using the entry's dictionary id and global id.
        if (NavDrawerController.PendingAction.isPending(NavDrawerController.PendingAction.OPEN_CROSS_REF)) {
            WordsFragment.WordEntry entry = (WordsFragment.WordEntry) NavDrawerController.PendingAction.takePending().second;
            onTranslationResult(new ArticleHtmlBuilder.ArticleLinks.ArticleLink(ArticleHtmlBuilder.ArticleLinks.LinkType.ARTICLE,
                    entry.item.getDictionaryId(), entry.item.getGlobalId(), null));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // A tap goes back one level and then searches the current input again.
        breadCrumbsClickArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                goBackOneCrumb();
                restoreSearchIfEmpty();
            }
        });
        verbTables = new WordsFragmentVerbtabellen.TabBar.TabState(wordList, null);

        return view;
    }


    /**
     * Keeps the adapter in verbTables.listState, creating the holder if onCreateView has not yet
     * done so.
     */
    @Override
    protected CountedAdapter createAdapter(ActionBarActivity host, Dictionary dict) {
        if (verbTables == null) {
            verbTables = new WordsFragmentVerbtabellen.TabBar.TabState(wordList, createWordList(host, dict));
        }
        else {
            verbTables.listState = createWordList(host, dict);
        }

        return verbTables.listState;
    }

    /**
     * The item is shown only when it was not already handled and a translation pane exists. In a
     * custom list, rows whose flags mark a boundary are also skipped.
     */
    @Override
    protected void refreshWordItem(WordItem item, boolean handled) {
        if (!handled && activity.translationFragment != null && item != null) {
            SubwordListAdapter c2 = null;

            if (DictionaryAdapter.ViewType.CUSTOM_LIST.equals(getWordAdapter().getViewType())) {
                c2 = (SubwordListAdapter) wordList.getAdapter();
            }
            if (c2 == null || !SearchConstants.FlagModes.isBoundary(c2.getDictionary().getFlags(item.getGlobalId()))) {
                showWordItem(item, false);
            }
        }
    }

    @Override
    protected void updateAdapter(SearchType s, Dictionary d) {
        DictionaryAdapter adapter;
        // Custom word lists get a non-expandable subword adapter. Any other list becomes a single
        // "did you mean" group, whose count is the word count plus one, filled from the current
        // input and sorted for spelling search. Both paths show the panel with empty text.
        if (JNIEngine.eWordListType.CUSTOM.equals(d.getHeader().getListType())) {
            adapter = new SubwordListAdapter(activity, d, d.getCurrentListId(), d.getWordCount(), isExpandable()) {
                @Override
                public ResultListener getSectionHeader() {
                    return WordsFragmentCambridgeRuPlTr.this;
                }
            };
            setPanelText(true, "");
        } else {
            List<ResultList> resultList = new ArrayList<ResultList>(1);
            String headword = inputField.getText().toString();

            resultList.add(new ResultList(getString(R.string.search_did_mean), d.getWordCount() + 1, d.getCurrentListId(), headword, Collections.emptySet()));
            ResultAdapter resultAdapter = createResultAdapter(d, resultList);
            resultAdapter.setSortMode(com.evrivo.core.SearchType.SpellingSearch);
            adapter = resultAdapter;
            setPanelText(true, "");
        }

        wordList.setAdapter(adapter);
    }

    /**
     * Passes a callback that shows the not-found view with no text.
     */
    @Override
    protected void startSearch(SearchType s, final String headword) {
        startSearch(s, headword, new Runnable() {
            @Override
            public void run() {
                showNotFound(null);
            }
        });
    }

    @Override
    public void onTranslationResult(ArticleHtmlBuilder.ArticleLinks.ArticleLink link) {
        // Links into a thesaurus list open in a separate activity. All other links resolve to a
        // word item in the current dictionary.
        if (activity.engineController.getDictionaryConfig().getThesaurusListIds().contains(link.listId)) {
            WissenwertesActivity.startForPath(activity, activity.getMode(), getThesaurusMode(), link);
        }
        else {
            WordItem target = getDictionary().getWordItemAt(link.listId, link.entryId);
            // A non-empty link label is applied to the target as its transcription.
            if (!TextUtils.isEmpty(link.label)) {
                target.withTranscription(link.label);
            }

            // The headword has to be stored before showWordItem, which may change the current
            // target.
            setQueryText(target.getHeadword()); // store headword before loading target
            // Links that come from a cross-reference show the article without searching its
            // headword in the list.
            if (!ArticleHtmlBuilder.ArticleLinks.LinkType.ARTICLE_FROM_CROSS_REF.equals(link.kind)) {
                lookupWord(target.getHeadword(), false);
            }
            // Clears any search result attached to the target before it is shown.
            target.setEntry((SearchResult) null);
            showWordItem(target, false);
        }
    }

    @Override
    protected void setSearchText(CharSequence text, boolean hidePopups) {
        // The trimmed input is always saved to settings. The superclass update runs only outside
        // crumb mode.
        String s = text.toString().trim();
        SearchSettings.setUserInput(activity, s);
        SearchSettings.saveState(activity);

        if (!refreshBreadCrumbs()) {
            super.setSearchText(text, hidePopups);
        }
    }

    @Override
    protected void onBackNavigation(boolean onBackPressed) {
        // Acts only for a real back press on a custom list that has a first row. If that row's
        // subword state is minValue and index 0 has an article, the article is loaded. Otherwise
        // the translation pane returns to its main view.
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
    protected boolean handleKeyDown(int keyCode, KeyEvent event)
    {
        boolean backPressed = false;

        // Back is consumed only in crumb mode with the drawer closed. Returning false leaves the
        // key to other handlers.
        if (KeyEvent.KEYCODE_BACK == keyCode && refreshBreadCrumbs() && !activity.getController().isDrawerOpen()) {
            goBackOneCrumb();
            restoreSearchIfEmpty();
            backPressed = true;
        }

        return backPressed;
    }

    /**
     * Always returns true. For a non-deleted item it closes the translation pane, puts source in
     * the query and searches it without focus.
     */
    @Override
    public boolean shouldOpen(WordItem item, String source) {
        if (item != null && !item.isDeleted()) {
            if (activity.translationFragment != null) {
                activity.translationFragment.setOpen(false);
            }

            setQueryText(source);
            lookupWord(source, false);
        }

        return true;
    }

    @Override
    protected void setupSearchPanel() {
        // The search button hides the keyboard and searches the raw field text. The search-type
        // selector is hidden, and full-text mode is entered for the current product.
        final Product2 p = LaunchApplication.getCurrentProduct();

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                AppUtils.hideKeyboard(inputField);
                search(inputField.getText().toString());
            }
        });
        searchTypeLayout.setVisibility(View.GONE);

        enterFulltextMode(p);
    }


    @Override
    protected int getHeaderHeight() {
        return 0;
    }


    @Override
    protected int getArticleTopOffset() {
        return 0;
    }


    @Override
    protected SelectionHost.ItemClickListener createItemClickListener() {
        return new SelectionHost.ItemClickListener() {
            // A row is the back row only in a nested simple-dictionary list, at the adapter's back
            // position, and only when the item has a reference.
            private boolean isBackItem(int pos, DictionaryAdapter cadapter, WordItem item) {
                boolean back = false;

                if (DictionaryAdapter.ViewType.SIMPLE_DICT.equals(cadapter.getViewType())) {
                    SearchResultAdapter pickDict = (SearchResultAdapter) cadapter;
                    if (pickDict.isNested() && pos == pickDict.getBackPosition() && item.getReference() != null) {
                        back = true;
                    }
                }
                return back;
            }

            // Moves a nested simple-dictionary adapter up one level. It returns false and changes
            // nothing for any other adapter.
            private boolean goBack(DictionaryAdapter cadapter) {
                boolean success = false;

                if (DictionaryAdapter.ViewType.SIMPLE_DICT.equals(cadapter.getViewType())) {
                    SearchResultAdapter pickDict = (SearchResultAdapter) cadapter;
                    if (pickDict.isNested()) {
                        pickDict.goUp();
                        success = true;
                    }
                }
                return success;
            }

            @Override
            public void onItemClick(SelectionHost host, View view, int pos, long id) {
                DictionaryAdapter cadapter = getWordAdapter();
                WordItem item = cadapter.getWordItem(pos);

                if (item != null) {
                    // In a custom list, a row in state minValue opens its article. Any other row
                    // toggles its expansion and redraws the list.
                    if (DictionaryAdapter.ViewType.CUSTOM_LIST.equals(cadapter.getViewType())) {
                        int index = ((SubwordListAdapter)cadapter).getSubwordState(pos);

                        if (SearchConstants.FlagModes.minValue == index) {
                            showWordItem(item, true);
                            loadWordItem(pos, false, true, false);
                        }
                        else {
                            cadapter.getDictionary().toggleItem(pos);
                            cadapter.notifyDataSetChanged();

                            com.torvibex.container.util.AppUtils.hideKeyboard(inputField);
                        }
                    }
                    else {
                        String headword = item.getHeadword();

                        // Back row: the list goes up one level, the current state is saved and the
                        // headword is searched again.
                        if (isBackItem(pos, cadapter, item)) { // going back one level

                            setQueryText(headword);
                            goBack(cadapter);
                            cadapter.notifyDataSetChanged();
                            rebuildResults();
                            setInputText(headword);
                            AppUtils.hideKeyboard(inputField);
                        }
                        else {
                            // Full-text rows only set the query text. Other rows save the list
                            // state first so that back can return to it.
                            if (DictionaryAdapter.ViewType.FTS.equals(cadapter.getViewType())) {
                                setQueryText(headword);
                            }
                            else {
                                rebuildResults();
                            }

                            setInputText(headword);
                            AppUtils.hideKeyboard(inputField);
                        }
                    }
                }
            }
        };
    }


    @Override
    protected boolean isExpandable() {
        return false;
    }


    /**
     * State is saved only when the queue is empty. So two searches in a row queue one state, and a
     * single back returns to the list that was shown before the first search.
     */
    @Override
    protected void search(final String text) {
        if (!TextUtils.isEmpty(text)) {
            if (verbTables.getQueue().isEmpty()) {
                rebuildResults();
            }

            setInputText(text);
        }
    }

    @Override
    protected void showNotFound(String text) {
        // The list and progress views are hidden and the empty view is shown without its buyc
        // child. The panel stays visible, so the user can still go back.
        wordList.getView().setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.findViewById(R.id.buyc).setVisibility(View.GONE);

        setPanelText(true, "");
    }
}
