/*
 * Shows word lists in tabs and lets the user walk into folder entries, keeping a back stack for
 * each tab. TabBar builds the tabs (one hidden tab for a single list, or a first list plus an
 * optional additional-info list), remembers the chosen tab by its title in SearchSettings, and
 * saves a tab's list state when switching away. Each TabState holds the current folder path as
 * index ids and a queue of entered folder items, each paired with the list state saved before
 * entering it. openWordItem pushes onto both, back (key or breadcrumb) pops them through
 * registerSettingsObserver, and onTranslationResult rebuilds both from a link.
 */
package com.torvibex.dictionary;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.DictionaryUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.CountedAdapter;
import com.evrivo.core.adapter.SelectionHost;
import com.evrivo.core.adapter.WordListAdapter;
import com.evrivo.translation.ArticleHtmlBuilder.ArticleLinks;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.Callable;

public class WordsFragmentVerbtabellen extends WordsFragment {

    /**
     * Created in initialize through setupTabs; most methods read tabs.currentTab, so initialize
     * must have run first.
     */
    private TabBar tabs;

    /**
     * Builds a list adapter over the dictionary's current list and folder, sized by its current
     * word count; every caller passes true for the transcription flag.
     */
    private WordListAdapter createAdapter(ActionBarActivity
                                                  actionBarActivity,
                                          Dictionary dictionary,
                                          boolean useTranscription) {
        return new WordListAdapter(actionBarActivity, this, dictionary,
                dictionary.getCurrentListId(), dictionary.getWordCount(),
                useTranscription, true);
    }

    /**
     * Replaces the current tab's list with a fresh adapter for currentDic and refreshes the
     * breadcrumbs; callers position currentDic on the wanted folder beforehand.
     */
    private void showDictionary(Dictionary currentDic) {
        tabs.currentTab.state.listState =
                createAdapter(activity, currentDic, true);
        tabs.currentTab.state.adapter
                .setAdapter(tabs.currentTab.state.listState);
        updateBreadCrumbs();
    }

    /**
     * Loads the first entry of the current list only when a translation fragment exists and that
     * entry is not an isLoaded item, the kind openWord enters as a folder.
     */
    private void refreshIfChanged() {
        if (activity.translationFragment == null) return;
        if (tabs.currentTab.state.listState
                .getWordItem(0).isLoaded())
            return;
        loadWordItem(0,
                true, true, true);
    }

    /**
     * Steps back one level: takes the newest queue entry's saved list state, drops the last path
     * id, reopens the dictionary at the shorter path, then restores that state. Restoring must
     * come after showDictionary, which installs a new adapter. Example: path [3, 7] becomes [3]
     * and the list state saved just before entry 7 was opened is restored.
     */
    private void registerSettingsObserver() {
        Parcelable savedState =
                tabs.currentTab.state.dequeue().second;
        showDictionary(activity.productTheme.selectAndGetDictionary(
                tabs.currentTab.state.listState.count)
                .enterFolder(-1)
                .setPath(tabs.currentTab.state.popPath()));
        if (savedState != null)
            tabs.currentTab.state.adapter
                    .restoreState(savedState);
    }

    /**
     * Breadcrumbs show only while the tab has a path. The queue is newest first, so each headword
     * is inserted at the front and the separator is left off the last one iterated; queue [C, B,
     * A] gives "A / B / C".
     */
    private void updateBreadCrumbs() {
        View breadCrumbView = getView()
                .findViewById(R.id.bread_crumbs_view);
        if (tabs.currentTab.state.hasPath()) {
            StringBuilder breadcrumbsText = new StringBuilder();
            int i = 0;
            for (Pair<WordItem, Parcelable> p :
                    tabs.currentTab.state.queue) {
                breadcrumbsText.insert(0,
                        (++i == tabs.currentTab.state.queue.size() ?
                                "" : " / ") +
                                p.first.getHeadword());
            }
            ((TextView) breadCrumbView.findViewById(
                    R.id.bread_crumbs_text)).setText(
                    breadcrumbsText);
            // Tapping the breadcrumb acts like the back key, going up one level.
            breadCrumbView.findViewById(
                    R.id.bread_crumbs_view_clickable)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleKeyDown(KeyEvent.KEYCODE_BACK, null);
                        }
                    });
            breadCrumbView.setVisibility(View.VISIBLE);
        } else
            breadCrumbView.setVisibility(View.GONE);
    }

    /**
     * When the brand gives a single list id, one tab with no icon or title is added and the strip
     * is hidden. Otherwise the first dictionary list gets a tab at its root, and if an
     * additional-info list exists a second tab is added and the strip shown. In every case the tab
     * whose title matches the saved setting is selected, falling back to the first.
     */
    private void setupTabs() {
        tabs = new TabBar(activity,
                (HorizontalScrollView) getView().findViewById(R.id.tabs),
                new TabBar.TabSelectionListener() {
                    // Runs on each forced switch: makes the target tab's dictionary current,
                    // reattaches its list and restores the state saved when it was left. A tab
                    // with no saved state, as on its first selection, loads its first entry
                    // instead. If a row is checked and the translation pane shows a word, the
                    // selection is synced to that word.
                    @Override
                    public void onTabChanged(TabBar.Tab from, TabBar.Tab to) {
                        activity.productTheme.selectAndGetDictionary(
                                to.state.listState.count);
                        to.state.adapter.setAdapter(to.state.listState);
                        if (to.state.savedState != null) {
                            to.state.adapter.restoreState(to.state.savedState);
                            if (to.state.adapter.getCheckedPosition() != -1 &&
                                    activity.translationFragment != null &&
                                    activity.translationFragment
                                            .getCurrentWord() != null)
                                to.state.adapter.updateSelection(activity
                                        .translationFragment.getCurrentWord());
                        } else
                            refreshIfChanged();
                        updateBreadCrumbs();
                    }
                });

        Integer portraitWordId = BrandSpecs.getInstance().getSingleListId(activity.engineController,
                LaunchApplication.getInstance());
        if (portraitWordId != null) {
            final Dictionary words = activity.productTheme.selectAndGetDictionary(portraitWordId);
            tabs.addTab(new TabBar.TabInfo(words.getCurrentListId(), -1, null),
                    new TabBar.TabState(wordList,
                            createAdapter(activity, words, true))
            );

            // Selection must follow addTab: it reads tabList, and the forced select attaches the
            // list through the listener.
            tabs.selectCurrentTab();
            tabs.scrollView.setVisibility(View.GONE);
        } else {
            final Dictionary verbtabellen =
                    activity.productTheme.selectAndGetDictionary(
                            activity.engineController.getDictionaries().getDictionaryLists()
                                    .get(0));

            tabs.addTab(new TabBar.TabInfo(
                            verbtabellen.getCurrentListId(), R.drawable.words_tab_verben,
                            BrandSpecs.getInstance().getDictionaryTitle(verbtabellen, activity)),
                    new TabBar.TabState(wordList,
                            createAdapter(activity,
                                    verbtabellen.toRoot(), true))
            );

            if (!activity.engineController
                    .getDictionaries().getAdditionalInfoLists().isEmpty()) {
                final Dictionary grammar =
                        activity.productTheme.selectAndGetDictionary(
                                activity.engineController
                                        .getDictionaries().getAdditionalInfoLists().get(0));

                tabs.addTab(new TabBar.TabInfo(
                                grammar.getCurrentListId(),
                                R.drawable.words_tab_grammatik,
                                BrandSpecs.getInstance().getDictionaryTitle(grammar, activity)),
                        new TabBar.TabState(wordList,
                                createAdapter(activity,
                                        grammar.toRoot(), true))
                );

                tabs.selectCurrentTab();
                tabs.scrollView.setVisibility(View.VISIBLE);
            } else {
                // Only one tab exists here, so the strip stays hidden but the tab is still
                // selected to attach its list.
                tabs.selectCurrentTab();
                tabs.scrollView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Enters a folder item: queues the item with the current list state, builds the new path from
     * the item's path ids plus its position, and shows the dictionary there. Example: path ids [2]
     * at position 5 give path [2, 5].
     */
    private void openWordItem(WordItem item) {
        tabs.currentTab.state.enqueue(item,
                tabs.currentTab.state.adapter.saveState());
        showDictionary(activity.productTheme.selectAndGetDictionary(
                tabs.currentTab.state.listState.count)
                .enterFolder(-1)
                .setPath(tabs.currentTab.state.pushPath(
                        item.getPathIds(), item.getPosition())));
        refreshIfChanged();
    }

    /**
     * The link's entry id becomes an index path that is checked first: a PATH link needs a valid
     * folder path, the other kinds need a valid parent path and a last index below the word count,
     * else nothing happens. If no tab shows the link's list, only an ARTICLE link to a non-folder
     * entry is opened, directly as a word. Otherwise the matching tab is selected without firing
     * the listener and its stack is rebuilt along the path.
     */
    @Override
    public void onTranslationResult(final ArticleLinks.ArticleLink
                                            link) {
        final Dictionary newDictionary =
                activity.productTheme.selectAndGetDictionary(link.listId)
                        .enterFolder(-1);
        final LinkedList<Integer>
                path = newDictionary.getIndexList(link.entryId);

        // check that its correct article ref...
        if (!(link.kind == ArticleLinks.LinkType.PATH ?
                newDictionary.isValidPath(path) :
                newDictionary.isValidPath(path.subList(0,
                        path.size() - 1)) &&
                        path.getLast() < newDictionary.getWordCount()))
            return;

        // is the link's list shown in one of the tabs?
        if (!new Callable<Boolean>() {
            // Scans every tab for one bound to the link's list id; containsTab is called directly
            // on the new object rather than through call.
            public Boolean containsTab() {
                for (TabBar.Tab tab : tabs.tabList)
                    if (link.listId == tab.info.dictionaryId)
                        return true;
                return false;
            }

            @Override
            public Boolean call() throws Exception {
                return containsTab();
            }
        }.containsTab()) {
            // With no matching tab, PATH and SCROLL links do nothing; an ARTICLE link to a leaf
            // opens that word with the link label as its transcription.
            if (link.kind == ArticleLinks.LinkType.ARTICLE &&
                    !newDictionary.isFolder(path.getLast()))
                openWord(newDictionary.getWordItem(null,
                        path.getLast(), false, false)
                        .withTranscription(
                                link.label), false);
        } else {
            // The tab must exist because containsTab found it. Switching with force false skips
            // the listener, so saved state is not restored; the stack is rebuilt below instead.
            if (link.listId != tabs.currentTab.info.dictionaryId) {
                tabs.selectTab(false, new Callable<TabBar.Tab>() {
                    public TabBar.Tab findTab() {
                        for (TabBar.Tab tab : tabs.tabList)
                            if (link.listId == tab.info.dictionaryId)
                                return tab;
                        return null;
                    }

                    @Override
                    public TabBar.Tab call() throws Exception {
                        return findTab();
                    }
                }.findTab());
            }
            // Discards the tab's stack and resets the dictionary to its root before replaying the
            // path.
            tabs.currentTab.state.clearAll();
            newDictionary.toRoot();
            if (link.kind == ArticleLinks.LinkType.PATH) {
                // Each folder item is queued, newest first with no saved state, before it is
                // entered, and the tab's path follows the dictionary after every step; path [1, 4]
                // enters 1, then 4 inside it.
                for (int k : path) {
                    tabs.currentTab.state
                            .enqueue(newDictionary
                                    .getWordItem(null, k, false, false), null);
                    newDictionary.enterFolder(k);
                    tabs.currentTab.state.setPath(
                            newDictionary.getWordPath());
                }
                showDictionary(newDictionary);
                // Loads the first entry of the reached folder if it is not itself a folder.
                refreshIfChanged();
            } else {
                if (link.kind == ArticleLinks.LinkType.ARTICLE ||
                        link.kind == ArticleLinks.LinkType.SCROLL) {
                    // The last index is the target entry, so only the folders before it are
                    // entered; path [1, 4, 9] enters 1 and 4, then loads entry 9.
                    int fileWordID = path.removeLast();
                    for (int k : path) {
                        tabs.currentTab.state
                                .enqueue(newDictionary
                                        .getWordItem(null, k, false, false), null);
                        newDictionary.enterFolder(k);
                        tabs.currentTab.state.setPath(
                                newDictionary.getWordPath());
                    }
                    showDictionary(newDictionary);
                    // Only an ARTICLE link to a non-folder entry passes true for both of
                    // loadWordItem's trailing flags; a SCROLL link or a folder target passes
                    // false. A non-empty label is applied to the loaded item as its transcription.
                    boolean withTranscription = false;
                    if (link.kind == ArticleLinks.LinkType
                            .ARTICLE &&
                            !newDictionary.isFolder(fileWordID))
                        withTranscription = true;
                    loadWordItem(fileWordID, true,
                            withTranscription, withTranscription, TextUtils.isEmpty(link.label) ? null : new WordItem.WordItemTransform() {
                                @Override
                                public WordItem transform(WordItem in) {
                                    return in.withTranscription(
                                            link.label
                                    );
                                }
                            }
                    );
                } else
                    showDictionary(newDictionary);
            }
        }
    }

    /**
     * Back goes up one folder and consumes the key while the tab has a path; at the root it
     * returns false, leaving the key unhandled here.
     */
    @Override
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                tabs.currentTab.state.hasPath()) {
            registerSettingsObserver();
            return true;
        }
        return false;
    }

    @Override
    protected void onOpenPath() {
    }

    /**
     * Tabs are built only when the base initialization reports it should proceed.
     */
    @Override
    protected boolean initialize() {
        boolean shouldInit = super.initialize();
        if (shouldInit) setupTabs();
        return shouldInit;
    }

    /**
     * Clicking an isLoaded item clears the checked row and enters it as a folder; any other item
     * is first loaded with flags false, true, false and then passed to openWord.
     */
    @Override
    void setupAdapter() {
        super.setupAdapter();
        wordList.setItemClickListener(new SelectionHost.ItemClickListener() {
            @Override
            public void onItemClick(SelectionHost parent, View v,
                                    int position, long id) {
                WordItem item = (WordItem) parent.getAdapter()
                        .getItem(position);
                if (item.isLoaded())
                    wordList.clearChoices();
                else
                    loadWordItem(position, false, true, false);
                openWord(item, true);
            }
        });
    }

    @Override
    public boolean isAutoPlay() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.words_view_verbtabellen;
    }

    /**
     * A null item does nothing. isLoaded items are entered in place; others open only if
     * searchable in the current dictionary, handed as a copy to the translation fragment on
     * tablets or to a new translation screen otherwise.
     */
    @Override
    protected void openWord(WordItem item,
                                boolean closeTranslation) {
        if (item == null)
            return;
        if (item.isLoaded()) {
            openWordItem(item);
        } else {
            if (DictionaryUtils.isWordSearchable(item, activity.engineController.getCurrentDictionary()))
                if (DeviceUtils2.isTablet()) {
                    activity.translationFragment.applyArguments(
                            AppUtils.buildItemBundle(item.copy()));
                } else {
                    AppUtils.openTranslation(activity, item.copy());
                }
        }
    }

    /**
     * Makes the current tab's dictionary active before the base class runs its pending actions.
     */
    @Override
    void processPendingActions() {
        activity.productTheme.selectAndGetDictionary(
                tabs.currentTab.state.listState.count);
        super.processPendingActions();
    }

    /**
     * Holds the tabs in tabList in insertion order, tracks the selected tab and reports forced
     * switches to the listener. tabList is created by the first addTab, so no tab can be selected
     * before one is added.
     */
    public static class TabBar {
        private WordsActivity activity;
        private LinearLayout tabContainer;
        private LinkedList<Tab> tabList;
        private Handler handler;
        private Tab currentTab;
        private HorizontalScrollView scrollView;
        private TabSelectionListener listener;

        public TabBar(WordsActivity activity,
                      HorizontalScrollView scrollView,
                      TabSelectionListener listener) {
            this.activity = activity;
            handler = new Handler();
            this.scrollView = scrollView;
            this.tabContainer = (LinearLayout) scrollView
                    .findViewById(R.id.tabc);
            this.listener = listener;
        }

        /**
         * Per-tab navigation state: path is the folder index path shown now, queue holds one
         * (folder item, list state saved before entering it) pair per level, newest first, and
         * savedState is the list state kept while the tab is not selected.
         */
        public static class TabState {
            public final SelectionHost adapter;
            public CountedAdapter listState;
            private Parcelable savedState;
            private LinkedList<Integer> path;
            public LinkedList<Pair<WordItem, Parcelable>> queue;
            public boolean pending;

            public TabState(SelectionHost adapter,
                            CountedAdapter
                                    listState) {
                this.adapter = adapter;
                this.listState = listState;
                path = new LinkedList<>();
                queue = new LinkedList<>();
            }

            public LinkedList<Pair<WordItem, Parcelable>> getQueue() {
                return queue;
            }

            /**
             * Keeps a reference to the caller's list, so later popPath calls edit that same list.
             */
            public LinkedList<Integer> setPath(LinkedList<Integer> path) {
                return this.path = path;
            }

            /**
             * Copies path before appending id, leaving the caller's list unchanged; [2] with id 5
             * gives [2, 5].
             */
            public LinkedList<Integer> pushPath(LinkedList<Integer> path,
                                                int id) {
                this.path = new LinkedList<>(path);
                this.path.add(id);
                return this.path;
            }

            /**
             * New entries go to the front, so dequeue and peekQueue return the most recently
             * entered level.
             */
            public void enqueue(WordItem item, Parcelable state) {
                queue.addFirst(new Pair<>(item, state));
            }

            public boolean hasPath() {
                return !path.isEmpty();
            }

            /**
             * Removes the last id and returns the same list; on an empty path remove(-1) throws,
             * which is why the back path checks hasPath first.
             */
            public LinkedList<Integer> popPath() {
                path.remove(path.size() - 1);
                return path;
            }

            public LinkedList<Integer> getPath() {
                return path;
            }

            /**
             * Throws NoSuchElementException on an empty queue.
             */
            public Pair<WordItem, Parcelable> dequeue() {
                return queue.removeFirst();
            }

            public Pair<WordItem, Parcelable> peekQueue() {
                return queue.getFirst();
            }

            /**
             * Leaves one level by dropping the newest queue entry and the last path id.
             */
            public void advance() {
                dequeue();
                popPath();
            }

            public void clearAll() {
                path.clear();
                queue.clear();
            }

            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder(
                        super.toString());
                builder.append(" path:").append(
                        Arrays.toString(path.toArray())
                ).append(" queue.size: ").append(queue.size())
                        .append(" list: ").append(adapter);
                return builder.toString();
            }
        }

        /**
         * Binds a tab's info, its inflated view and its state; the view's tag points back to this
         * Tab for click handling.
         */
        private static class Tab {
            private final TabInfo info;
            private final View view;
            private final TabState state;

            private Tab(TabInfo info, View view,
                        TabState state) {
                this.info = info;
                this.view = view;
                this.state = state;
            }

        }

        /**
         * dictionaryId is compared with link list ids to find a tab; iconRes and title fill the
         * tab view.
         */
        private static class TabInfo {
            private final int dictionaryId, iconRes;
            private final String title;

            private TabInfo(int dictionaryId, int tabIconRes,
                            String title) {
                this.dictionaryId = dictionaryId;
                this.iconRes = tabIconRes;
                this.title = title;
            }
        }

        /**
         * Matches each tab's displayed title against the saved setting and falls back to the first
         * tab; the forced select fires the listener so the list is attached.
         */
        private void selectCurrentTab() {
            Tab tab = null;
            String ftsTab = SearchSettings.getFtsTab(activity);
            for (Tab t : tabList) {
                if (((TextView) t.view.findViewById(android.support.v7.appcompat.R.id.text))
                        .getText().toString().equals(ftsTab)) {
                    tab = t;
                    break;
                }
            }
            selectTab(true, tab == null ?
                    tabList.getFirst() : tab);
        }

        /**
         * A separator is inflated before every tab except the first, so each pair of neighbouring
         * tabs is divided by one.
         */
        private void addTab(TabInfo info, TabState state) {
            if (tabList == null) tabList = new LinkedList<>();

            LayoutInflater inflater = LayoutInflater.from(activity);
            if (!tabList.isEmpty())
                inflater.inflate(R.layout.words_tab_sep,
                        tabContainer, true);
            View tabView = inflater.inflate(R.layout.words_tab,
                    tabContainer, false);
            Tab newTab = new Tab(info, tabView, state);
            tabView.setTag(newTab);
            ((ImageView) tabView.findViewById(R.id.icon))
                    .setImageResource(info.iconRes);
            ((TextView) tabView.findViewById(android.support.v7.appcompat.R.id.text))
                    .setText(info.title);
            // Tapping the selected tab only scrolls it into view; any other tab switches with the
            // listener fired.
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tab tab = (Tab) v.getTag();
                    if (tab.view.isSelected()) scrollToTab(tab);
                    else selectTab(true, tab);
                }
            });
            tabContainer.addView(tabView);
            tabList.add(newTab);
        }

        /**
         * Brings the tab's left part on screen, using a rectangle as wide as the tab but no wider
         * than the container.
         */
        private void scrollToTab(Tab currentTab) {
            scrollView.requestChildRectangleOnScreen(
                    currentTab.view, new Rect(0, 0,
                            Math.min(currentTab.view.getWidth(),
                                    tabContainer.getWidth()),
                            0), false);
        }

        /**
         * Saves the outgoing tab's list state before switching and persists the new title at once.
         * The scroll is posted because widths are 0 before layout: while the strip is visible with
         * zero width the runnable reposts itself, and a hidden strip scrolls at once. With force
         * false the listener is skipped.
         */
        private void selectTab(boolean force, Tab tab) {
            for (Tab t : tabList)
                t.view.setSelected(false);

            if (currentTab != null) {
                currentTab.state.savedState =
                        currentTab.state.adapter.saveState();
            }

            Tab from = currentTab;
            currentTab = tab;
            currentTab.view.setSelected(true);
            SearchSettings.setFtsTab(activity, ((TextView) tab.view.findViewById(android.support.v7.appcompat.R.id.text))
                    .getText().toString());
            SearchSettings.saveState(activity);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (scrollView.getVisibility() ==
                            View.VISIBLE &&
                            scrollView.getWidth() == 0)
                        handler.post(this);
                    else
                        scrollToTab(currentTab);
                }
            });

            if (force) listener.onTabChanged(from, currentTab);

        }

        private interface TabSelectionListener {
            void onTabChanged(Tab from, Tab to);
        }
    }

}
