/*
 * Shows a browsable list of info topics from the hosting activity: folder rows open nested lists,
 * and word rows open their article in the tablet pane or in a separate translation screen. Each
 * folder is a SearchEntry whose Breadcrumbs record the path ids of the list on screen and a stack
 * of opened items with their scroll states. navigateToItem pushes onto that history and goBack
 * pops it, and each rebuilds the adapter. onResume builds the state once, then replays a pending
 * path link or a link saved in shared preferences through onTranslationResult, unless a purchase
 * has marked the data changed.
 */
package com.torvibex.container;

import com.torvibex.container.util.AppUtils;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.DictionaryUtils;
import com.torvibex.dictionary.TranslationFragment;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.HexCodec;
import com.evrivo.core.ResultListener;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.core.adapter.SelectionHost;
import com.evrivo.core.adapter.WordListAdapter;
import com.evrivo.translation.ArticleHtmlBuilder.ArticleLinks.ArticleLink;

import java.util.ArrayList;
import java.util.LinkedList;

public class WissenwertesFragment extends Fragment
        implements ResultListener, CoreController.TranslationListener {

    /**
     * One top-level folder: its root item plus the navigation history inside it; findEntry
     * compares the item by reference, so only the instance created in initState matches.
     */
    protected static class SearchEntry {
        private WordItem item;
        protected Breadcrumbs history;

        protected SearchEntry(WordItem item) {
            this.item = item;
            this.history = new Breadcrumbs();
        }
    }

    /**
     * Navigation state read by every method: adapter is the top-level list that goBack returns to,
     * entries are the folder roots, currentEntry is null while the top level is shown, and
     * savedPosition is the top-level scroll state taken when a folder was entered.
     */
    protected static class FragmentState {
        WordListAdapter adapter;
        protected final LinkedList<SearchEntry> entries =
                new LinkedList<SearchEntry>();
        protected SearchEntry currentEntry;
        private Parcelable savedPosition;
        /**
         * Matches by reference, not equals, and returns null for anything that is not a folder
         * root, which makes the contains check in navigateToItem false because entries never holds
         * null.
         */
        private SearchEntry findEntry(WordItem item) {
            for (SearchEntry entry : entries) {
                if (entry.item == item) {
                    return entry;
                }
            }
            return null;
        }
    }

    /**
     * Both fields stay null until first use; hasPath is null-safe, but peekItem and popItem need
     * an earlier pushItem, and popPath needs hasPath to be true.
     */
    protected static class Breadcrumbs {
        protected LinkedList<Integer> pathIds;
        protected LinkedList<Pair<WordItem, Parcelable>> itemStack;

        private Breadcrumbs() {
        }

        /**
         * Replaces rather than appends: the new path is a copy of the item's own path ids plus its
         * position, e.g. ids [4, 1] and position 7 give [4, 1, 7], and the item's list is left
         * untouched.
         */
        protected LinkedList<Integer> extendPath(LinkedList<Integer> ids, int itemId) {
            pathIds = new LinkedList<Integer>(ids);
            pathIds.add(itemId);
            return pathIds;
        }

        /**
         * Adds at the front, so the most recently opened item comes first; a null state makes
         * goBack scroll to the item's position instead of restoring a saved scroll state.
         */
        protected void pushItem(WordItem item, Parcelable state) {
            if (itemStack == null) {
                itemStack = new LinkedList<Pair<WordItem, Parcelable>>();
            }
            itemStack.addFirst(new Pair<WordItem, Parcelable>(item, state));
        }

        protected boolean hasPath() {
            return (pathIds != null) && !pathIds.isEmpty();
        }

        /**
         * Trims the last id in place and returns the same list, which becomes the parent path for
         * the new adapter; when one id is left the list empties and hasPath turns false.
         */
        LinkedList<Integer> popPath() {
            pathIds.remove(pathIds.size() - 1);
            return pathIds;
        }

        protected Pair<WordItem, Parcelable> peekItem() {
            return itemStack.getFirst();
        }

        Pair<WordItem, Parcelable> popItem() {
            return itemStack.removeFirst();
        }
    }

    protected WordListAdapter adapter;

    protected WissenwertesActivity activity;

    /**
     * Any completed purchase marks the data as changed, so later onResume calls skip replaying the
     * saved path.
     */
    private PurchaseManager.PurchaseListener dataListener = new PurchaseManager.PurchaseListener() {

        @Override
        public void onPurchased(Product2 product) {
            dataChanged = true;
        }
    };
    private Handler handler = new Handler();

    protected FragmentState state;
    /**
     * True when the root is a single entry rather than the top-level list, set either by the brand
     * setting or because there is only one folder; back then only unwinds sub-levels.
     */
    private boolean singleEntryMode;
    protected View breadCrumbsView;

    private boolean initialized;
    protected SelectionHost listView;
    private boolean dataChanged = false;

    private void initList() {
        setupListeners();
        initState();
    }

    private void setupListeners() {
        listView.setChoiceMode(DeviceUtils2.isTablet() ? 1 : 0);
        if (activity.translationFragment != null) {
            // Keeps the list's checked row in step with the items the pane moves to.
            final TranslationFragment.NavigationHost host =
                    new TranslationFragment.NavigationHost() {
                        @Override
                        public void onItemSelected(WordItem item) {
                            listView.updateSelection(item);
                        }

                        @Override
                        public void onItemOpened(WordItem item) {
                        }
                    };
            activity.translationFragment.setHost(host);
        }

        listView.setItemClickListener(new SelectionHost.ItemClickListener() {

            @Override
            public void onItemClick(SelectionHost parent, View view,
                    int position, long id) {
                WordItem item = (WordItem) parent.getAdapter().getItem(
                        position);
                // Folder rows (loaded items) clear any checked row because they replace the list.
                // Word rows that the default dictionary can search get checked first. In both
                // cases openItem then decides between navigating and showing the article.
                if (item.isLoaded()) {
                    listView.clearChoices();
                    adapter.notifyDataSetChanged();
                } else if (canOpenItem(item)) {
                    highlightItem(item, position, false, false);
                }
                item.setSelected(false);
                openItem(item, true);
            }
        });
    }

    /**
     * At the top level nothing is open. In single-entry mode the entry is the root, so back is
     * allowed only while a sub-level exists.
     */
    private boolean canGoBack() {
        return (state.currentEntry != null)
                && (!singleEntryMode || state.currentEntry.history.hasPath());
    }

    private void updateFastScroll() {
        final ViewGroup vg = listView.getViewGroup();
        // Fast scroll applies only when the wrapped view is an AbsListView, and is enabled only
        // for lists the adapter reports as large.
        if (vg instanceof AbsListView) {
            ((AbsListView) vg).setFastScrollEnabled(adapter.isLarge());
        }
    }

    /**
     * Shows only the headword of the most recently opened item and hides the bar at an entry's
     * root; itemStack is non-null whenever hasPath is true because every path extension follows a
     * push.
     */
    private void updateBreadCrumbsSimple() {
        if ((state.currentEntry != null)
                && state.currentEntry.history.hasPath()) {
            final Pair<WordItem, Parcelable> p = state.currentEntry.history.itemStack
                    .getFirst();
            final TextView crumbsView = (TextView) breadCrumbsView
                    .findViewById(R.id.bread_crumbs_text);
            crumbsView.setText(p.first.getHeadword());
            breadCrumbsView.findViewById(R.id.bread_crumbs_view_clickable)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleBackKey(KeyEvent.KEYCODE_BACK, null);
                }
            });
            breadCrumbsView.setVisibility(View.VISIBLE);
        } else {
            breadCrumbsView.setVisibility(View.GONE);
        }
    }

    /**
     * Private preferences file holding the saved article links, one key per getStateKey value.
     */
    private SharedPreferences getPrefs() {
        return activity.getSharedPreferences("AdditionalHierarchyState",
                Context.MODE_PRIVATE);
    }

    private boolean canOpenItem(WordItem item) {
        return DictionaryUtils.isWordSearchable(item, activity.evrivoState.getDefaultDictionary());
    }

    // Builds the list on the first call and restores the saved path unless the data changed.
    @Override
    public void onResume() {
        super.onResume();
        if (!initialized) {
            initList();
            initialized = true;
        }
        if (!dataChanged) {
            restoreState();
        }
    }

    // Detaches this fragment from the core controller and the purchase notifications.
    @Override
    public void onDestroy() {
        if ((activity.evrivoState != null)
                && (activity.evrivoState.getListener() == WissenwertesFragment.this)) {
            activity.evrivoState.setListener(null);
        }
        PurchaseManager.getInstance().removeListener(dataListener);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rv = inflater.inflate(getLayoutId(), null);
        breadCrumbsView = rv.findViewById(R.id.bread_crumbs_view);
        listView = SelectionHost.wrap(rv.findViewById(R.id.list));
        setupBanner();
        return rv;
    }

    /**
     * Checks the row only for word items and optionally scrolls to it. When a pane is present it
     * also shows the article there. Returns the item unchanged.
     */
    WordItem highlightItem(WordItem item, int position, boolean openSearch,
            boolean showTranslation) {
        if (!item.isLoaded()) {
            listView.setItemChecked(position, true);
        }
        if (openSearch) {
            listView.setSelection(position);
        }
        if (showTranslation && (activity.translationFragment != null)) {
            item.setSelected(false);
            openItem(item, false);
        }
        return item;
    }

    /**
     * Wraps the dictionary's current list and word count; all navigation code builds its
     * replacement adapters through here, so subclasses can override it.
     */
    protected WordListAdapter createAdapter(ActionBarActivity context,
            Dictionary dictionary, boolean suppressFadeIn) {
        final Dictionary actualDict = dictionary;
        return new WordListAdapter(context, this, actualDict, actualDict.getCurrentListId(),
                actualDict.getWordCount(), suppressFadeIn, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a WissenwertesActivity, whose items, helper and
        // translationFragment are read throughout.
        this.activity = (WissenwertesActivity) activity;
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so a purchase at any point in the fragment's
        // lifetime marks the data changed.
        PurchaseManager.getInstance().addListener(dataListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.back_forward, menu);
    }

    /**
     * Entering a top-level folder saves the top-level scroll state and shows the folder's list.
     * Entering a sub-folder pushes the current scroll state and extends the path. Afterwards the
     * first word goes to the pane and the crumbs are redrawn.
     */
    protected void navigateToItem(WordItem item) {
        // findEntry returns null for anything that is not a root, so this branch is taken only for
        // the exact folder instances made in initState.
        if (state.entries.contains(state.findEntry(item))) {
            state.currentEntry = state.findEntry(item);
            state.savedPosition = listView.saveState();
            adapter = createAdapter(activity,
                    activity.helper.selectList(item.getDictionaryId())
                    .enterFolder(-1), true);
            listView.setAdapter(adapter);
        } else {
            // Pushed before the adapter is replaced, because saveState reads the scroll state of
            // the list still on screen.
            state.currentEntry.history.pushItem(item, listView.saveState());
            final LinkedList<Integer> path = state.currentEntry.history
                    .extendPath(item.getPathIds(), item.getPosition());
            adapter = createAdapter(
                    activity,
                    activity.helper.selectList(adapter.count)
                    .enterFolder(-1).setPath(path), true);
            listView.setAdapter(adapter);
        }
        updateFastScroll();
        showFirstItem(false);
        refreshBreadCrumbs();
    }

    /**
     * Loaded items are folders and navigate. Any other item opens as an article, in the tablet
     * pane or in a new screen, and a copy of the item is passed.
     */
    protected void openItem(WordItem item, boolean doNavigate) {
        if (item != null) {
            if (item.isLoaded()) {
                navigateToItem(item);
            } else {
                final Bundle args = new Bundle();
                final Bundle flags = new Bundle();
                // Items that the brand does not treat as collapsible get no article actions.
                if (!BrandSpecs.getInstance().isCollapsible(item)) {
                    flags.putBoolean("flag_no_actions", true);
                }
                // Inside a folder the title is the folder's headword; at the top level it is the
                // item's own headword.
                flags.putString("flag_title",
                                state.currentEntry == null
                                ? item.getHeadword()
                                                : state.currentEntry.item.getHeadword());
                flags.putBoolean("flag_no_swipe_no_running_heads", true);
                args.putBundle("flags", flags);
                if (DeviceUtils2.isTablet()) {
                    activity.translationFragment.applyArguments(AppUtils
                            .buildItemBundleWith(item.copy(), args));
                } else {
                    AppUtils.startTranslation(activity, AppUtils
                            .buildItemBundleWith(item.copy(), args));
                }
            }
        }
    }

    @Override
    public void onResult(final ItemViewHolder result) {
        // Deferred through the handler, so onEntryClicked runs after this callback has returned
        // rather than inside it.
        handler.post(new Runnable() {
            public void run() {
                activity.evrivoState.onEntryClicked(result);
            }
        });
    }

    @Override
    public void onTranslationResult(ArticleLink link) {
        // Links into an additional info list are rebuilt here; any other link goes to the drawer
        // as a pending path and this screen closes.
        if (activity.evrivoState.getDictionaries().getAdditionalInfoLists().contains(link.listId)) {
            // There is nothing to rebuild before initState or while the top level is shown.
            if ((state == null) || (state.currentEntry == null)) {
                return;
            }
            // Unwinds to the entry root first, so the new path starts from there.
            while (state.currentEntry.history.hasPath()) {
                goBack();
            }
            // Saved after unwinding, because an overriding goBack may rewrite or clear the saved
            // link on each step.
            saveState(link);
            final Dictionary dict = activity.evrivoState.getDefaultDictionary();
            LinkedList<Integer> path = null;
            // Each ancestor on the link's path is pushed with no scroll state, so going back
            // scrolls to that ancestor's position; the last extended path is the one the new
            // adapter shows.
            for (WordItem item : dict.getPathItems(link.listId, link.entryId)) {
                state.currentEntry.history.pushItem(item, null);
                path = state.currentEntry.history.extendPath(
                        item.getPathIds(), item.getPosition());
            }
            adapter = createAdapter(activity, activity.helper
                    .selectList(adapter.count).enterFolder(-1)
                    .setPath(path), true);
            listView.setAdapter(adapter);
            final WordItem lastItem = dict.getWordItemAt(link.listId, link.entryId);
            // A folder target only shows its first item. A word target takes the link label as its
            // transcription and is then checked, scrolled to and shown.
            if (lastItem.isLoaded()) {
                showFirstItem(true);
            } else {
                lastItem.withTranscription(link.label);
                showItem(true, lastItem, lastItem.getPosition(), true);
            }
            refreshBreadCrumbs();
        } else {
            NavDrawerController.PendingAction.setPending(NavDrawerController.PendingAction.OPEN_PATH,
                    link);
            this.activity.finish();
        }
    }

    /**
     * Needs at least one row in the adapter, and acts only when a pane exists. A word in row 0 is
     * checked and shown; a folder there clears the pane when expand is set.
     */
    protected void showFirstItem(boolean expand) {
        if (activity.translationFragment != null) {
            if (!adapter.getWordItem(0).isLoaded()) {
                highlightItem(adapter.getWordItem(0), 0, false, true);
            } else {
                if (expand) {
                    activity.translationFragment.clearTranslation();
                }
            }
        }
    }

    /**
     * Returns false outside a sub-level or entry, so the caller handles back itself.
     */
    protected boolean handleBackKey(int keyCode, KeyEvent event) {
        if ((keyCode != KeyEvent.KEYCODE_BACK) || !canGoBack()) {
            return false;
        }
        goBack();
        return true;
    }

    @Override
    public boolean shouldOpen(WordItem item, String text) {
        return !DeviceUtils2.isTablet()
                || ((activity.translationFragment != null) && activity.translationFragment
                        .shouldOpen(item, text));
    }

    /**
     * Precondition: currentEntry is non-null. Without a sub-level this leaves the folder and
     * restores the top-level adapter and scroll state. Otherwise the parent path is rebuilt, and
     * the popped item's saved scroll state, or its position when none was saved, is restored.
     */
    protected void goBack() {
        if (!state.currentEntry.history.hasPath()) {
            adapter = state.adapter;
            listView.setAdapter(adapter);
            listView.restoreState(state.savedPosition);
            state.currentEntry = null;
        } else {
            adapter = createAdapter(
                    activity,
                    activity.helper.selectList(adapter.count)
                    .enterFolder(-1)
                    .setPath(state.currentEntry.history.popPath()),
                    true);
            listView.setAdapter(adapter);
            final Pair<WordItem, Parcelable> p = state.currentEntry.history
                    .popItem();
            if (p.second != null) {
                listView.restoreState(p.second);
            } else if (p.first != null) {
                listView.setSelection(p.first.getPosition());
            }
        }
        updateFastScroll();
        refreshBreadCrumbs();
    }

    /**
     * Joins the entry root and each opened headword, oldest first. With the stack [B, A] the loop
     * yields " / A / B", and prepending the root R gives "R / A / B".
     */
    protected void updateBreadCrumbsPath() {
        if (state.currentEntry != null) {
            final StringBuilder crumbs = new StringBuilder();
            if (state.currentEntry.history.hasPath()) {
                for (Pair<WordItem, Parcelable> p : state.currentEntry.history.itemStack) {
                    crumbs.insert(0, " / "
                            + p.first.getHeadword());
                }
            }
            crumbs.insert(0, state.currentEntry.item.getHeadword());
            final TextView crumbsView = (TextView) breadCrumbsView
                    .findViewById(R.id.bread_crumbs_text);
            crumbsView.setText(crumbs);
            breadCrumbsView.setVisibility(View.VISIBLE);
            final View backButton = breadCrumbsView
                    .findViewById(R.id.bread_crumbs_view_clickable);
            // At the root the arrow is INVISIBLE rather than GONE, so it keeps its space in the
            // layout.
            if (canGoBack()) {
                backButton.setClickable(true);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleBackKey(KeyEvent.KEYCODE_BACK, null);
                    }
                });
                breadCrumbsView.findViewById(R.id.bread_crumbs_back)
                .setVisibility(View.VISIBLE);
            } else {
                backButton.setClickable(false);
                breadCrumbsView.findViewById(R.id.bread_crumbs_back)
                .setVisibility(View.INVISIBLE);
            }
        } else {
            breadCrumbsView.setVisibility(View.GONE);
        }
    }

    protected void refreshBreadCrumbs() {
        // The brand setting picks either the single-headword bar or the full path bar.
        if (!BrandSpecs.getInstance().usesPathBreadCrumbs()) {
            updateBreadCrumbsSimple();
        } else {
            updateBreadCrumbsPath();
        }
    }

    @Override
    public boolean isAutoPlay() {
        return false;
    }

    /**
     * Preference key for the saved link; a subclass can append to it to keep separate slots.
     */
    protected String getStateKey() {
        return "state";
    }

    /**
     * The base class never persists, so loadSavedState returns null and saveState does nothing
     * unless this is overridden.
     */
    protected boolean usesSavedState() {
        return false;
    }

    /**
     * Reads the hex string under the state key and resolves its bytes to an article link in the
     * default dictionary; any exception is printed and treated as no saved state.
     */
    protected ArticleLink loadSavedState() {
        if (usesSavedState()) {
            final SharedPreferences prefs = getPrefs();
            try {
                final byte[] data = HexCodec.decode(prefs.getString(
                        getStateKey(), null));
                return DictionaryUtils.findArticle(
                        activity.evrivoState.getDefaultDictionary(), data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Runs whatever usesSavedState returns; commit writes synchronously.
     */
    protected void clearSavedState() {
        final SharedPreferences prefs = getPrefs();
        prefs.edit().remove(getStateKey()).commit();
    }

    protected int getLayoutId() {
        return R.layout.wissenwertes_view;
    }

    /**
     * Word items are checked and shown, and enableGhosting decides whether the list also scrolls
     * to them. Folders only clear the pane when expand is set.
     */
    private void showItem(boolean expand, final WordItem item, int index,
            boolean enableGhosting) {
        if (!item.isLoaded()) {
            highlightItem(item, index, enableGhosting, true);
        } else {
            if ((activity.translationFragment != null) && expand) {
                activity.translationFragment.clearTranslation();
            }
        }
    }

    @Override
    public void onWordReady(WordItem item) {
    }

    /**
     * Stores the link's article bytes as hex text, replacing any earlier link under the same key.
     */
    protected void saveState(ArticleLink link) {
        if (usesSavedState()) {
            final SharedPreferences prefs = getPrefs();
            final String data = HexCodec.encode(DictionaryUtils.getArticleBytes(
                    activity.evrivoState.getDefaultDictionary(), link));
            prefs.edit().putString(getStateKey(), data).commit();
        }
    }

    /**
     * A pending path from the drawer takes priority over the saved link, and either one is
     * replayed through onTranslationResult. This fragment becomes the core controller's listener
     * only when a pane exists, and onDestroy undoes that.
     */
    void restoreState() {
        if (NavDrawerController.PendingAction.isPending(NavDrawerController.PendingAction.OPEN_PATH)) {
            onTranslationResult((ArticleLink) NavDrawerController.PendingAction.takePending()
                    .second);
        } else {
            ArticleLink link = loadSavedState();
            if (link != null) {
                onTranslationResult(link);
            }
        }
        if (activity.translationFragment != null) {
            activity.evrivoState.setListener(this);
        }
    }

    /**
     * Without path crumbs, the list of the activity item at indexOffset is the root, and a
     * synthetic loaded entry titled with that item stands for it. With path crumbs, the top level
     * starts as an empty adapter sized to the items. Every activity item is then appended: folders
     * as entries, others as the first word of their dictionary under the item's title.
     */
    protected void initState() {
        state = new FragmentState();
        if (!BrandSpecs.getInstance().usesPathBreadCrumbs()) {
            final WissenwertesActivity.WissenwertesItem item = activity.items.get(activity.indexOffset);
            final Dictionary dict = activity.helper.selectList(item.listIndex)
                    .enterFolder(-1).setPath(new ArrayList<Integer>());
            state.adapter = adapter = new WordListAdapter(activity,
                    this, dict, dict.getCurrentListId(), dict.getWordCount(), true, false);
            state.currentEntry = new SearchEntry(new WordItem()
                    .withLoaded(true).withDictId(dict.getCurrentListId())
                    .setHeadword(item.title));
            singleEntryMode = true;
        } else {
            state.adapter = adapter = new WordListAdapter(activity, this,
                    null, -1, activity.items.size(), false, false);
        }
        for (WissenwertesActivity.WissenwertesItem item : activity.items) {
            if (item.isFolder) {
                final SearchEntry entry = new SearchEntry(new WordItem()
                        .withLoaded(true).withDictId(item.listIndex)
                        .setHeadword(item.title));
                state.entries.add(entry);
                adapter.addItem(entry.item);
            } else {
                final WordItem word =
                        activity.evrivoState.getDictionaryById(item.listIndex)
                        .getWordItem(null, 0, false, false).withBookmarked(false)
                        .setHeadword(item.title);
                adapter.addItem(word);
            }
        }

        listView.setAdapter(adapter);

        // A lone folder with nothing else skips the top level and opens directly as the root.
        if ((activity.items.size() == 1) && (adapter.getCount() == 1)
                && !state.entries.isEmpty()) {
            singleEntryMode = true;
            navigateToItem(state.entries.getFirst().item);
        } else {
            showFirstItem(true);
        }
    }

    // Reapplies the themed backgrounds each time the fragment becomes visible.
    @Override
    public void onStart() {
        super.onStart();
        setupBanner();
    }

    /**
     * Without a theme helper the default backgrounds stay.
     */
    private void setupBanner() {
        final ThemeHelper themeHolder = BrandSpecs.getInstance().getThemeHelper();
        if (themeHolder != null) {
            themeHolder.applyBackground(breadCrumbsView);
            themeHolder.applyCachedBackground(true, listView.getView());
        }
    }

}
