/*
 * Adds bread-crumb navigation into nested dictionary folders on top of the dictionary word list.
 * One TabState, adapterHolder, holds the list host, the current adapter, a queue of crumbs pairing
 * a WordItem with the list state saved when it was entered, and a stack of folder paths. Entering
 * a folder enqueues the item with the current list state and pushes its path; going back dequeues
 * and pops, rebuilds the adapter from the dictionary and restores the saved list state. The crumb
 * bar shows the queue as text, and tapping it or pressing Back goes up one level, showing the
 * search view again once no crumbs remain. Article links from the translation pane rebuild the
 * whole crumb chain from the dictionary, while links into thesaurus lists start a separate
 * activity.
 */
package com.torvibex.dictionary;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.WissenwertesActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.ClipboardUtils;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.ResourceUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionarySnapshot;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.DictionaryAdapter;
import com.evrivo.core.adapter.WordListAdapter;
import com.evrivo.core.adapter.CountedAdapter;
import com.evrivo.core.adapter.SelectionHost;
import com.evrivo.input.SearchType;
import com.evrivo.translation.ArticleHtmlBuilder;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Dictionary word list with bread crumb navigation.
 */
public class WordsFragmentCald extends WordsFragmentDictionary {
    /**
     * Created on the first createAdapter call and then reused; handleKeyDown and
     * isNavigationEnabled allow it to be null, the other methods expect it to exist.
     */
    private WordsFragmentVerbtabellen.TabBar.TabState adapterHolder;
    protected TextView breadCrumbsText;
    private View searchView;
    protected View breadCrumbsView;
    protected View breadCrumbsClickArea;

    /**
     * Each crumb is inserted at the front, so the text runs in reverse iteration order: crumbs A,
     * B, C give "C / B / A", and only the last one iterated gets no " / " before it.
     */
    private void showBreadCrumbs(WordsFragmentVerbtabellen.TabBar.TabState tab) {
        breadCrumbsView.setVisibility(tab.hasPath() ? View.VISIBLE : View.GONE);
        if (tab.hasPath()) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            int idx = 0;
            for (Pair crumb : tab.queue) {
                CharSequence part = BrandSpecs.getInstance().getItemText((WordItem) crumb.first, getActivity(), (Dictionary) null);
                builder.insert(0, ++idx == tab.queue.size() ? part : TextUtils.concat(" / ", part));
            }
            breadCrumbsText.setText(builder);
        }
    }

    /**
     * Tabs show only at the top level, where the path is empty.
     */
    private boolean showTabs(List<Integer> wordPath) {
        return wordPath.isEmpty();
    }

    /**
     * Pops every crumb and keeps the real list id of the last one dequeued; the loop always runs
     * at least once here, so the initial value is never used in the check below.
     */
    private void rebuildResults() {
        if (adapterHolder != null && adapterHolder.hasPath()) {
            // unwind all crumbs
            Integer top = Integer.MIN_VALUE;
            while (adapterHolder.hasPath()) {
                adapterHolder.popPath();
                top = ((WordItem) adapterHolder.dequeue().first).getRealListId();
            }

            getDictionary().toRoot();
            refreshBreadCrumbs();

            // After returning to the root, the adapter is rebuilt only when that last crumb
            // belonged to a top-level list.
            if (activity.engineController.getDictionaryConfig().getTopLevelListIds().contains(top)) {
                recreateAdapter(getDictionary());
            }
        }
    }

    private void goBackOneCrumb() {
        popBreadCrumbs(false);
    }

    private void restoreSearchIfEmpty() {
        // With no crumbs left the screen is back at the top level, so the search view is shown.
        if (!adapterHolder.hasPath()) {
            // restore search page
            showSearchView();
        }
    }

    private void refreshBreadCrumbs() {
        showBreadCrumbs(adapterHolder);
    }

    private WordsFragmentVerbtabellen.TabBar.TabState buildBreadCrumbs(Dictionary dictionary, List<Integer> path) {

        WordsFragmentVerbtabellen.TabBar.TabState tabState;
        // When crumbs already exist they are built into a fresh TabState with no host or adapter,
        // so the current chain is left as it is.
        if (adapterHolder.hasPath()) {
            // do not corrupt current context
            tabState = new WordsFragmentVerbtabellen.TabBar.TabState(null, null);
        } else {
            tabState = adapterHolder;
        }

        dictionary.toRoot();
        for (Integer wordId : path) {
            int id = wordId;
            // A fresh TabState has no adapter, so its crumbs carry no saved list state.
            Parcelable currentState = tabState.adapter == null ? null : tabState.adapter.saveState();
            // Each path id adds one crumb with the item before entering it as a folder, and the
            // dictionary's resulting path is stored, so the chain matches the dictionary's
            // position after the loop.
            tabState.enqueue(dictionary.getWordItem(null, id, false, false), currentState);
            dictionary.enterFolder(id);
            tabState.setPath(dictionary.getWordPath());
        }

        // The list always shows the folder reached, while the crumbs go to the returned TabState,
        // which may be separate from adapterHolder.
        recreateAdapter(dictionary);
        return tabState;
    }

    private void groupSearchResults(Dictionary dictionary) {
        // Uses the one-argument createAdapter, the search adapter, instead of the headword adapter
        // that recreateAdapter installs.
        adapterHolder.listState = super.createAdapter(dictionary);
        adapterHolder.adapter.setAdapter(adapterHolder.listState);
        Log.d("shdd", hashCode() + "|\tWordsFragmentCald.recreateSearchAdapter" +
                " dict: " + DictionarySnapshot.capture(dictionary));
        refreshBreadCrumbs();
    }

    private void resolveWordItem(final WordItem wi, int position) {

        // The list state is saved with the crumb before the adapter is replaced, so going back can
        // restore the scroll position.
        adapterHolder.enqueue(wi, adapterHolder.adapter.saveState());

        int dicId = wi.isSearchResult() ? wi.getPosition() : wi.getPosition();
        int entryId = wi.isSearchResult() ? wi.getRealListId() : wi.getRealListId();
        // The dictionary is moved to the item's real list, enterFolder(-1) is applied, and the
        // path comes from pushPath with the item's path ids and its position, so the crumb stack
        // and the dictionary step down together.
        recreateAdapter(getDictionary().selectList(entryId).enterFolder(-1).setPath(adapterHolder.pushPath(wi.getPathIds(), dicId)));
        tryOpenDictionary(position);
        AppUtils.hideKeyboard(inputField);
    }

    private void popBreadCrumbs(boolean updateContent) {
        Pair crumb = adapterHolder.dequeue();
        // Null for crumbs that were enqueued without a list state, as in applyTranslationAction.
        Parcelable prevState = (Parcelable) crumb.second;
        int entryId = ((WordItem) crumb.first).getRealListId();
        Dictionary dictionary = getDictionary().selectList(entryId).enterFolder(-1).setPath(adapterHolder.popPath());
        // Crumbs taken from search results are rebuilt from the search dictionary, other crumbs
        // from the dictionary moved to the popped path.
        if (((WordItem) crumb.first).isSearchResult()) {
            groupSearchResults(activity.engineController.getDictionaryConfig().getSearchDictionary().selectList(entryId));
        } else {
            recreateAdapter(dictionary);
        }
        if (prevState != null) {
            // Restored after the adapter is rebuilt, since rebuilding resets the list.
            adapterHolder.adapter.restoreState(prevState);
        }

        // On tablets, or when asked, the checked row is shown again in the pane; with no checked
        // row and no saved state the list scrolls to the crumb's own item.
        if (updateContent || DeviceUtils2.isTablet()) {
            int selection = adapterHolder.adapter.getCheckedPosition();
            if (-1 != selection) {
                loadWordItem(selection, false, false, true);
            } else if (prevState == null) {
                adapterHolder.adapter.setSelection(((WordItem) crumb.first).getPosition());
            }
        }
    }

    private void recreateAdapter(Dictionary dictionary) {
        // Installs the two-argument headword adapter and redraws the crumbs.
        adapterHolder.listState = super.createAdapter((ActionBarActivity) getActivity(), dictionary);
        adapterHolder.adapter.setAdapter(adapterHolder.listState);
        Log.d("shdd", hashCode() + "|\tWordsFragmentCald.recreateAdapter " +
                " dict: " + DictionarySnapshot.capture(dictionary));
        refreshBreadCrumbs();

        if (SearchType.HEADWORD.equals(searchType)) {
            // The headword search may move the dictionary, so its position is captured first and
            // restored after the search.
            DictionarySnapshot snapshot = DictionarySnapshot.capture(dictionary);
            // Only at the top level does the list follow the typed text; inside a folder the
            // folder's contents are shown.
            if (!adapterHolder.hasPath()) {
                searchHeadword(inputField.getText().toString().trim(), dictionary);
            }
            snapshot.restore();
        }
    }

    private void tryOpenDictionary(int position) {
        // Opens the row in the pane only when a pane exists and the item is not loaded; the
        // pending search is cancelled first so its results do not replace the list.
        if (activity.translationFragment != null && !adapterHolder.listState.getWordItem(position).isLoaded()) {
            cancelPendingSearch();
            loadWordItem(position, true, true, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBarActivity activity = (ActionBarActivity) getActivity();
        if (activity != null && activity.getSupportActionBar() != null) {
            // The title is set again on each resume, and the subtitle cleared.
            activity.getSupportActionBar()
                    .setTitle(ResourceUtils.getStringByName("words_activity_title"));
            activity.getSupportActionBar().setSubtitle(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // These views are looked up by resource name at runtime, so the layout must define ids
        // with exactly these names.
        searchView = rootView.findViewById(getResources().getIdentifier("search_view", "id", getActivity().getPackageName()));
        breadCrumbsView = rootView.findViewById(getResources().getIdentifier("bread_crumbs_view", "id", getActivity().getPackageName()));
        breadCrumbsView.setVisibility(View.GONE);

        breadCrumbsClickArea = rootView.findViewById(getResources().getIdentifier("bread_crumbs_view_clickable", "id", getActivity().getPackageName()));
        breadCrumbsClickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap without crumbs does nothing.
                if (adapterHolder.hasPath()) {
                    popBreadCrumbs(true);
                    restoreSearchIfEmpty();
                }
            }
        });

        breadCrumbsText = (TextView) rootView.findViewById(getResources().getIdentifier("bread_crumbs_text", "id", getActivity().getPackageName()));
        FontManager.applyFont(breadCrumbsText);
        return rootView;
    }

    @Override
    protected CountedAdapter createAdapter(ActionBarActivity activity, Dictionary dictionary) {
        DictionarySnapshot.capture(dictionary).toString();
        if (adapterHolder == null) {
            // The first call wraps wordList in a new holder; later calls only replace listState
            // and leave installing it to the caller.
            adapterHolder = new WordsFragmentVerbtabellen.TabBar.TabState(wordList, super.createAdapter(activity, dictionary));
        } else {
            adapterHolder.listState = super.createAdapter(activity, dictionary);
        }
        Log.d("shdd", hashCode() + "|\tWordsFragmentCald.createHeadwordAdapter" +
                " dict: " + DictionarySnapshot.capture(dictionary));
        return adapterHolder.listState;
    }

    @Override
    protected CountedAdapter createAdapter(Dictionary dictionary) {
        if (adapterHolder == null) {
            adapterHolder = new WordsFragmentVerbtabellen.TabBar.TabState(wordList, super.createAdapter(dictionary));
        } else {
            adapterHolder.listState = super.createAdapter(dictionary);
        }
        Log.d("shdd", hashCode() + "|\tWordsFragmentCald.createSearchAdapter" +
                " dict: " + DictionarySnapshot.capture(dictionary));
        return adapterHolder.listState;
    }

    @Override
    protected void refreshWordItem(WordItem wordItem, boolean animate) {
        // Nothing happens without an item or a translation pane.
        if (wordItem == null || activity.translationFragment == null) return;

        if (wordItem.isLoaded()) {
            // Loaded items are resolved through the dictionary before opening; items with a linked
            // entry have their entry cleared first, all others open unchanged.
            openWord(getDictionary().resolveWordItem(wordItem), false);
        } else if (wordItem.getLinkedEntry() != null) {
            wordItem.setEntry(null);
            openWord(wordItem, false);
        } else {
            openWord(wordItem, false);
        }
    }

    @Override
    public void onTranslationResult(final ArticleHtmlBuilder.ArticleLinks.ArticleLink articleLink) {
        // Links into thesaurus lists open a separate screen; all other links navigate within this
        // list.
        if (activity.engineController.getDictionaryConfig().getThesaurusListIds().contains(articleLink.listId)) {
            WissenwertesActivity.startForPath(activity, activity.getMode(), getThesaurusMode(), articleLink);
        } else {

            Dictionary dictionary = getDictionary();
            WordItem wordItem = dictionary.getWordItemAt(articleLink.listId, articleLink.entryId);

            // PATH links only rebuild the crumbs; ARTICLE and SCROLL links also open the entry;
            // SMART_NAVIGATE_ARTICLE does so in headword mode only; any other kind is ignored.
            if (articleLink.kind == ArticleHtmlBuilder.ArticleLinks.LinkType.PATH) {
                applyTranslationAction(articleLink, dictionary);
                refreshBreadCrumbs();
            } else {
                if (articleLink.kind == ArticleHtmlBuilder.ArticleLinks.LinkType.ARTICLE
                        || articleLink.kind == ArticleHtmlBuilder.ArticleLinks.LinkType.SCROLL) {
                    if (SearchType.HEADWORD.equals(searchType)) {
                        // The query is cleared so the list does not follow the old text after
                        // jumping to the link.
                        setQueryText("");
                        applyTranslationAction(articleLink, dictionary);
                        refreshBreadCrumbs();
                        // The last element of the path to the entry is taken as its position in
                        // the folder just entered.
                        int dictEntryId = (Integer) dictionary.getPathTo(articleLink.listId, articleLink.entryId).removeLast();
                        // Loads the row expanded and checked, refreshing the pane only on tablets,
                        // and gives it the link's label as transcription when the label is not
                        // empty.
                        loadWordItem(dictEntryId, true, true, DeviceUtils2.isTablet(), new WordItem.WordItemTransform() {
                            @Override
                            public WordItem transform(WordItem original) {
                                if (!TextUtils.isEmpty(articleLink.label)) {
                                    original.withTranscription(articleLink.label);
                                }
                                return original;
                            }
                        });
                    } else {
                        openWord(wordItem, false);
                    }

                } else {
                    if (ArticleHtmlBuilder.ArticleLinks.LinkType.SMART_NAVIGATE_ARTICLE.equals(articleLink.kind)) {
                        if (SearchType.HEADWORD.equals(searchType)) {
                            applyTranslationAction(articleLink, dictionary);
                            refreshBreadCrumbs();
                            int dictEntryId = (Integer) dictionary.getPathTo(articleLink.listId, articleLink.entryId).removeLast();
                            loadWordItem(dictEntryId, true, true, DeviceUtils2.isTablet());
                        }
                    }
                }
            }
        }
    }

    protected void applyTranslationAction(ArticleHtmlBuilder.ArticleLinks.ArticleLink articleLink, Dictionary dictionary) {
        // Each step back rebuilds the adapter, so the chain is fully unwound before the link's
        // chain is built.
        while (adapterHolder.hasPath()) {
            goBackOneCrumb();
        }

        LinkedList<Integer> path = null;
        for (WordItem item : dictionary.getPathItems(articleLink.listId, articleLink.entryId)) {
            // Crumbs built from a link carry no saved list state, so going back from them does not
            // restore a scroll position.
            adapterHolder.enqueue(item, null);
            path = adapterHolder.pushPath(item.getPathIds(), item.getPosition());
        }
        dictionary.selectList(articleLink.listId).toRoot();
        // With no path items, path stays null and the dictionary stays at the list root.
        if (path != null) dictionary.setPath(path);

        adapterHolder.listState = createAdapter(activity, dictionary);
        adapterHolder.adapter.setAdapter(adapterHolder.listState);
    }

    @Override
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        boolean overloaded = false;
        // Back is taken over only when there are crumbs to pop and the navigation drawer is
        // closed; otherwise false lets the caller handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK && adapterHolder != null && adapterHolder.hasPath() &&
                !activity.getController().isDrawerOpen()) {

            popBreadCrumbs(true);
            restoreSearchIfEmpty();
            overloaded = true;
        }
        return overloaded;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        if (item.getItemId() == ResourceUtils.getIdResourceId("smart_thesaurus")) {
            WissenwertesActivity.start(activity, activity.getMode(), getThesaurusMode());
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public boolean shouldOpen(WordItem wordItem, String path) {
        // Phones always open; tablets open only when the pane exists and agrees.
        return !DeviceUtils2.isTablet() || (activity.translationFragment != null
                && activity.translationFragment.shouldOpen(wordItem, path));
    }

    @Override
    protected boolean initialize() {
        int dictionaryId = 0;

        Dictionary dictionary = getDictionary();
        WordItem explodeWord = null;
        LinkedList<Integer> path = dictionary.getWordPath();
        // A saved word path means the fragment was left inside a folder; the dictionary goes back
        // to the root before the search is prepared.
        if (path != null && path.size() > 0) {
            dictionary.toRoot();
            prepareSearch(LaunchApplication.getInstance());

            if (SearchType.HEADWORD.equals(searchType)) {
                // Only in headword mode is the first folder on the saved path entered again, and
                // the active list index becomes the position passed to resolveWordItem.
                explodeWord = dictionary.getWordItem(null, path.getFirst(), false);
                dictionaryId = SearchSettings.getActiveListIndex();
                SearchSettings.setActiveListIndex(dictionaryId);
            }
        }

        boolean initialized = super.initialize();
        if (explodeWord != null) {
            // Existing crumbs are dropped so the saved folder is entered from the top level.
            adapterHolder.clearAll();
            resolveWordItem(explodeWord, dictionaryId);
        }

        return initialized;
    }

    @Override
    protected int getLayoutId() {
        // Tablets and phones use different layouts, both resolved by resource name.
        return DeviceUtils2.isTablet() ? getResources().getIdentifier("cald_words_view_dictionary_tablet", "layout", getActivity().getPackageName()) : getResources().getIdentifier("cald_words_view_dictionary", "layout", getActivity().getPackageName());
    }

    protected int getThesaurusMode() {
        // Passed to the thesaurus activity from the menu and from thesaurus links; subclasses can
        // choose another mode.
        return 1;
    }

    @Override
    protected SelectionHost.ItemClickListener createItemClickListener() {
        return new SelectionHost.ItemClickListener() {
            @Override
            public void onItemClick(SelectionHost parent, View view, int position, long id) {
                DictionaryAdapter dicAdapter = wordList.getAdapter() instanceof DictionaryAdapter
                        ? (DictionaryAdapter) wordList.getAdapter() : null;
                WordItem wordItem = (WordItem) parent.getAdapter().getItem(position);
                // When the adapter is sorted for spelling search in full-text or headword mode, a
                // tap copies the headword into the input field instead of opening it.
                if (wordItem != null && (dicAdapter != null && com.evrivo.core.SearchType.SpellingSearch.equals(dicAdapter.getSortMode()))
                        && EnumSet.of(SearchType.FULLTEXT, SearchType.HEADWORD).contains(searchType)) {
                    ClipboardUtils.setText(inputField, wordItem.getHeadword());
                    AppUtils.hideKeyboard(inputField);
                } else if (wordItem != null && wordItem.isLoaded()) {
                    rememberWord(wordItem);

                    // Inside a folder the tapped row is deselected before entering it, so no row
                    // stays marked in the next level.
                    if (adapterHolder.hasPath()) {
                        wordItem.setSelected(false);
                    }
                    resolveWordItem(wordItem, 0);
                } else if (wordItem != null && wordItem.isReference()) {
                    // Reference items have their entry cleared before opening; both they and plain
                    // entries are then marked checked without expanding or refreshing the pane.
                    wordItem.setEntry(null);
                    openWord(wordItem, true);
                    loadWordItem(position, false, true, false);
                } else {
                    openWord(wordItem, true);
                    loadWordItem(position, false, true, false);
                }
            }
        };
    }

    @Override
    protected boolean isNavigationEnabled() {
        // Inside a folder navigation is off, except in full-text search.
        return super.isNavigationEnabled() && (SearchType.FULLTEXT.equals(searchType)
                || adapterHolder == null || !adapterHolder.hasPath());
    }

    @Override
    protected boolean isAutoCompleteEnabled() {
        return false;
    }

    @Override
    protected boolean isSearchBarHidden() {
        return false;
    }

    @Override
    public void onWordReady(WordItem wordItem) {

        LinkedList<Integer> path = wordItem.getPathIds();

        Dictionary dictionary = getDictionary();
        // An empty path while crumbs exist goes back one level; otherwise the crumbs are rebuilt
        // from the item's path and shown.
        if (showTabs(path) && adapterHolder.hasPath()) {
            // hide bread crumbs
            goBackOneCrumb();
        } else {
            dictionary.selectList(wordItem.getRealListId());
            showBreadCrumbs(buildBreadCrumbs(dictionary, path));
        }

        // The item's row is then loaded expanded and checked, without refreshing the pane.
        loadWordItem(wordItem.getPosition(), true, true, false);
    }

    @Override
    protected void onQueryPrepared(String query) {
        // A new query drops all crumbs, so results always show from the top level.
        rebuildResults();
    }

    protected void setQueryText(String entryText) {
        SearchSettings.setUserInput(activity, entryText);
        SearchSettings.saveState(activity);
        // The watcher is detached while the text is set, so this programmatic change does not
        // start a search.
        inputField.removeTextChangedListener(textWatcher);
        inputField.setText(entryText);
        updateClearButton(entryText);
        inputField.addTextChangedListener(textWatcher);
        selectInputText();
    }

    @Override
    protected void rememberWord(String query) {
        // The query is looked up from the root list so the index matches the top-level adapter.
        Dictionary dictionary = getDictionary();
        dictionary.toRoot();
        int dicId = dictionary.findIndex(query);
        WordItem queryEntry = null;
        if (getWordAdapter() != null && getWordAdapter() instanceof WordListAdapter) {
            WordListAdapter adapter = (WordListAdapter) getWordAdapter();
            if (adapter.hasIndex()) {
                queryEntry = adapter.getWordItem(dicId);
                // From an indexed word list adapter only references count, replaced by their
                // linked item; any other item becomes null and falls back to the dictionary lookup
                // below.
                queryEntry = queryEntry.isReference() ? queryEntry.getLinkedItem() : null;
            }
        }

        if (queryEntry == null) {
            queryEntry = dictionary.getWordItemAt(dictionary.getCurrentListId(), dicId);
        }
        // A valid item found at the top level is entered if it is a folder or opened otherwise; in
        // every other case only the keyboard is hidden.
        if (WordItem.isValidItem(queryEntry) && !adapterHolder.hasPath()) {
            if (queryEntry.isLoaded()) {
                AppUtils.hideKeyboard(inputField);
                resolveWordItem(queryEntry, 0);
            } else {
                openWord(queryEntry, true);
            }
        } else {
            AppUtils.hideKeyboard(inputField);
        }
    }
}
