package com.torvibex.dictionary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.ThemeHelper;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.TextFormatter;
import com.torvibex.export.ShareExporter;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.dialog.cambridge.CambridgeFCDialog;
import com.evrivo.branding.dialog.cambridge.DialogMessage;
import com.evrivo.branding.favourites.FavouriteExtras;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryLoader;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.SelectionHost;
import com.evrivo.core.adapter.SortedWordAdapter;
import com.evrivo.core.storage.FavoritesStore;
import com.evrivo.core.storage.FolderDialogs;
import com.evrivo.core.storage.LegacyDataImporter;
import com.evrivo.translation.ArticleHtmlBuilder.ArticleLinks;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog button callbacks close the screen for the empty-favourites dialog, and the translation
 * callbacks only take effect on tablets, where onResume registers this activity with the session.
 */
public class FavoritesActivity extends ActionBarActivity implements CambridgeFCDialog.OnDialogButtonClickListener,
        CoreController.TranslationListener {
    /**
     * Created in onCreate, opened by onStart or onCreateOptionsMenu, and released in onStop;
     * favoritesLoaded records whether it is currently open.
     */
    private FavoritesStore favorites;
    /**
     * Reads the persisted ordinal, using -1 when none has been stored so that fromIndex falls back
     * to the brand default. For example, a stored 2 yields DATE_SORT_ASC.
     */
    public static FavoritesActivity.SortOrder loadSortOrder(Context context) {
        int whichPref = SearchSettings.getPreferences(context).getInt("favorites_order", -1);
        return FavoritesActivity.SortOrder.fromIndex(whichPref);
    }
    /**
     * The ordinal is what gets persisted and is also the row position in the filter popup, so
     * reordering these constants changes the meaning of saved preferences.
     */
    public enum SortOrder {
        ALPHABET_SORT_ASC(R.string.order_alphabet_asc, R.drawable.sort_alph_asc),
        ALPHABET_SORT_DESC(R.string.order_alphabet_desc, R.drawable.sort_alph_desc),
        DATE_SORT_ASC(R.string.order_date_asc, R.drawable.sort_date_asc),
        DATE_SORT_DESC(R.string.order_date_desc, R.drawable.sort_date_desc);
        public final int titleRes;
        public final int iconRes;
        SortOrder(int titleRes, int iconRes) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }
        /**
         * Any index outside 0..3, such as the -1 default or a stale 4, maps to the brand's default
         * order instead of failing.
         */
        static SortOrder fromIndex(int itemAt) {
            SortOrder[] values = SortOrder.values();
            return 0 <= itemAt && itemAt < values.length ? values[itemAt]
                    : BrandSpecs.getInstance().getDefaultSortOrder();
        }
    }
    private SortedWordAdapter wordAdapter;
    private CoreController session;
    private ShareExporter exporter;
    private SortOrder defaultSortOrder = BrandSpecs.getInstance().getDefaultSortOrder();
    /**
     * Only a starting value; reloadFavorites replaces it with the stored preference on every
     * reload.
     */
    public FavoritesActivity.SortOrder sortOrder = defaultSortOrder;
    /**
     * Keeps favorites.open from running twice between releases, since both onStart and
     * onCreateOptionsMenu may try to open the store.
     */
    private boolean favoritesLoaded = false;
    /**
     * Refers to the last popup built; refreshViews and onConfigurationChanged dismiss it and set
     * it back to null.
     */
    private PopupWindow filterPopup = null;
    private ContentObserver contentObserver;
    /**
     * Attached to the current adapter by reloadFavorites and detached in onStop; it forwards
     * adapter changes to contentObserver.
     */
    private DataSetObserver dataSetObserver;
    /**
     * Set when the menu is built, and stays null until then, so updateSortIcon checks it.
     */
    private MenuItem sortFilterItem;
    /**
     * Caps nesting: restoreState truncates a longer saved path, and the add_folder menu item is
     * hidden once this depth is reached.
     */
    private final int maxFolderDepth = BrandSpecs.getInstance().getMaxFolderDepth();
    private FolderStack folderStack = new FolderStack(maxFolderDepth);
    private TextView filterLabel;
    private TextView breadCrumbsText;
    private View breadCrumbsView;
    private SelectionHost listView;
    /**
     * List scroll or selection state waiting to be applied after the adapter has been rebuilt. It
     * is filled by navigateUp, restoreState and onPause, and cleared by restorePendingState.
     */
    private Parcelable pendingListState;
    /**
     * Folder rows, which WordItem.isAccessor identifies, open that folder; word rows are copied,
     * tagged and shown in the pane or a details screen.
     */
    private final SelectionHost.ItemClickListener itemClickListener = new SelectionHost.ItemClickListener() {
        @Override
        public void onItemClick(SelectionHost view, View v, int position, long id) {
            BaseAdapter adapter = (BaseAdapter) view.getAdapter();
            WordItem wordItem = (WordItem) adapter.getItem(position);
            if (wordItem != null) {
                if (!WordItem.isAccessor(wordItem)) {
                    // In demo mode a word that belongs to no dictionary (id -1) and is unavailable
                    // does nothing, and the brand hook below is skipped as well.
                    if (wordItem.getDictionaryId() == -1 && !wordItem.isAvailable()) {
                        if (LaunchApplication.isDemoMode()) {
                            return;
                        }
                    }
                    // The flag and folder path are set on the stored item before copying, so both
                    // the list item and the copy carry them. syncWithTranslationPane later uses them to
                    // find the word again.
                    wordItem.getTranslateArgs().setFromFavourites(true);
                    wordItem.getTranslateArgs().setFavouriteFolder(folderStack.getNames());
                    wordItem = wordItem.copy();
                    // A non-empty label in the item's JSON extras is shown as the transcription of
                    // the copy; unparsable or unlabelled extras leave it unchanged.
                    if (!TextUtils.isEmpty(wordItem.getExtras())) {
                        FavouriteExtras extras = FavouriteExtras.parseJson(wordItem.getExtras());
                        if (extras != null && !TextUtils.isEmpty(extras.getLabel())) {
                            wordItem.withTranscription(extras.getLabel());
                        }
                    }
                    session.getDefaultDictionary().prepareWord(wordItem);
                    // Tablets load the word into the pane that shares this layout, and phones hand
                    // it to the brand to open its details screen.
                    if (DeviceUtils2.isTablet()) {
                        TranslationFragment transFrg = (TranslationFragment) getSupportFragmentManager().findFragmentById(
                                R.id.translation_fragment);
                        transFrg.applyArguments(AppUtils.buildItemBundle(wordItem));
                    } else {
                        BrandSpecs.getInstance().showWordDetails(FavoritesActivity.this, wordItem,
                                getString(R.string.shdd_favorites_title));
                    }
                } else {
                    // Whether the folder row stays checked is a brand setting; it is applied
                    // before enterFolder replaces the list.
                    listView.setItemChecked(position, BrandSpecs.getInstance().keepFolderChecked());
                    enterFolder(wordItem.getHeadword());
                }
                BrandSpecs.getInstance().onFavoriteClicked(view, position);
            }
        }
    };
    /**
     * Consumes the long press and asks to delete the pressed word or folder; nothing is removed
     * until the dialog is confirmed.
     */
    private final SelectionHost.ItemLongClickListener itemLongClickListener = new SelectionHost
            .ItemLongClickListener() {
        @Override
        public boolean onItemLongClick(SelectionHost view, View v, int position, long id) {
            confirmDelete((WordItem) view.getItemAt(position));
            return true;
        }
    };
    /**
     * Swaps the "%icon_add_favorite%" placeholder in the message for an image span of the toolbar
     * icon, so the empty message shows the actual button.
     */
    private CharSequence buildEmptyText() {
        Context context = getApplicationContext();
        final String rawText = context.getString(R.string.no_favorites);
        return TextFormatter.replaceWithImageSpans(context, rawText, 0,
                new Pair<String, Integer>("%icon_add_favorite%", R.drawable.icn_toolbar_add_favorites));
    }
    /**
     * Builds a new popup each time it opens, anchored under the sort menu item, with the current
     * order checked. Choosing a row persists and applies the order, but this listener does not
     * dismiss the popup; refreshViews does that when it runs.
     */
    private void showFilterPopup() {
        AppUtils.hideKeyboard(getCurrentFocus());
        filterPopup = new PopupWindow(this);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View container = inflater.inflate(R.layout.popup_window_filter, null);
        ListView filterList = (ListView) container.findViewById(R.id.filterlist);
        final FilterAdapter adapter = new FilterAdapter(this, sortOrder);
        filterList.setAdapter(adapter);
        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sortOrder = adapter.getSortOrderAt(position);
                // The preference is written even when no adapter exists, so the next reload picks
                // up the choice.
                SearchSettings.getPreferences(FavoritesActivity.this).edit()
                        .putInt("favorites_order", sortOrder.ordinal())
                        .apply();
                // The comparator, label and icon are only updated while an adapter is loaded,
                // between onStart and onStop.
                if (wordAdapter != null) {
                    wordAdapter.setComparator(sortOrder);
                    showSortOrderLabel(sortOrder);
                    updateSortIcon();
                }
            }
        });
        filterPopup.setContentView(container);
        filterPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        filterPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup receives key input, including back, while it is shown.
        filterPopup.setFocusable(true);
        filterPopup.showAsDropDown(findViewById(R.id.sortfilter));
    }
    /**
     * Lists every SortOrder in declaration order, so row position equals ordinal. checkedIndex is
     * the ordinal of the order that was active when the popup opened.
     */
    private class FilterAdapter extends ArrayAdapter {
        LayoutInflater inflater;
        int checkedIndex;
        FilterAdapter(Context context, SortOrder selected) {
            super(context, 0, SortOrder.values());
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            checkedIndex = selected.ordinal();
        }
        public SortOrder getSortOrderAt(int position) {
            return (SortOrder) super.getItem(position);
        }
        @Override
        public Object getItem(int position) {
            return getSortOrderAt(position);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on each call without reusing convertView. Every row shows the
            // check view, but only the selected order gets the selected-check image.
            View view = inflater.inflate(R.layout.popup_filter_item, parent, false);
            view.findViewById(R.id.check).setVisibility(View.VISIBLE);
            final TextView textView = (TextView) view.findViewById(R.id.label);
            final SortOrder sortType = getSortOrderAt(position);
            textView.setText(sortType.titleRes);
            if (position == checkedIndex) {
                ((ImageView) view.findViewById(R.id.check)).setImageResource(R.drawable.icn_check_sel);
            }
            return view;
        }
    }
    /**
     * Watches only the exact store URI, because notifyForDescendants is false. The Handler binds
     * callbacks to the thread that calls this, which is the main thread when called from onResume.
     * Each change refreshes the views and then syncs the pane.
     */
    private void registerObserver() {
        getContentResolver().registerContentObserver(favorites.contentUri, false,
                contentObserver = new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        refreshViews();
                        syncWithTranslationPane();
                    }
                });
    }
    /**
     * Safe to call twice: the field is cleared after unregistering, and the second call does
     * nothing.
     */
    private void unregisterObserver() {
        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }
    /**
     * Rebuilds the list for the current folder path. It selects the first list of the default
     * dictionary, closes the old cursor, re-reads the sort order, queries the store, and installs
     * the new adapter. It then wires adapter changes into the content observer, lets the pane
     * highlight the row of a word selected there, refreshes the views, and makes a new exporter
     * bound to the store.
     */
    private void reloadFavorites() {
        final Dictionary dctn = session.getDefaultDictionary();
        dctn.selectList(session.getDictionaries().getFirstListId());
        if (wordAdapter != null) {
            wordAdapter.closeCursor();
        }
        favorites.removeFolderPath(folderStack.getNames());
        sortOrder = loadSortOrder(this);
        if (BrandSpecs.getInstance().showsSortFilterLabel()) showSortOrderLabel(sortOrder);
        wordAdapter = BrandSpecs.getInstance().createSortedAdapter(this, dctn,
                favorites.queryFavorites(folderStack.getNames(), sortOrder), sortOrder);
        listView.setAdapter(wordAdapter);
        wordAdapter.registerDataSetObserver(dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Adapter changes only trigger a refresh while the content observer is registered,
                // between onResume and onPause.
                if (contentObserver != null) {
                    contentObserver.onChange(false);
                }
            }
        });
        TranslationFragment translationFragment = (TranslationFragment) getSupportFragmentManager()
                .findFragmentById(R.id.translation_fragment);
        if (translationFragment != null) {
            translationFragment.setHost(new TranslationFragment.DefaultNavigationHost() {
                @Override
                public void onItemSelected(WordItem item) {
                    listView.updateSelection(item);
                }
                @Override
                public void onItemOpened(WordItem item) {
                }
            });
        }
        refreshViews();
        exporter = new ShareExporter(FavoritesActivity.this, favorites);
    }
    /**
     * The icon only changes once the menu has been built and the brand has not hidden it.
     */
    private void updateSortIcon() {
        if (sortFilterItem != null && !BrandSpecs.getInstance().hidesSortIcon()) {
            sortFilterItem.setIcon(sortOrder.iconRes);
        }
    }
    /**
     * Returns false at the root so that the back key falls through to the default behaviour.
     * Otherwise it pops one level and restores the list position saved when the popped folder was
     * entered. For example, the path [A, B] becomes [A], with the scroll state recorded when B was
     * opened.
     */
    private boolean navigateUp() {
        boolean hasParent = folderStack.size() > 0;
        if (hasParent) {
            pendingListState = folderStack.pop();
            updateBreadCrumbs();
            reloadFavorites();
            restorePendingState();
        }
        return hasParent;
    }
    /**
     * Invalidating the menu makes onCreateOptionsMenu recompute which items are visible from the
     * new contents. The empty message depends on whether the user is at the root or inside a
     * folder, and any open sort popup is closed.
     */
    private void refreshViews() {
        supportInvalidateOptionsMenu();
        // On phones with the brand's label enabled, the sort label is only shown while the list
        // has rows.
        if (BrandSpecs.getInstance().showsSortFilterLabel() && !DeviceUtils2.isTablet()) {
            filterLabel.setVisibility(listView.getCount() > 0 ? View.VISIBLE : View.GONE);
        }
        TextView emptyView = (TextView) findViewById(R.id.empty);
        emptyView.setText(folderStack.isEmpty() ? buildEmptyText() : getString(R.string.folder_is_empty));
        if (filterPopup != null && filterPopup.isShowing()) {
            filterPopup.dismiss();
            filterPopup = null;
        }
    }
    /**
     * Any failure to apply a stale state is ignored, and the state is cleared either way so it is
     * applied at most once.
     */
    private void restorePendingState() {
        if (pendingListState != null) {
            try {
                listView.restoreState(pendingListState);
            } catch (Exception ignored) {
            }
            pendingListState = null;
        }
    }
    /**
     * Creates the folder under the current path; folderCreatedReceiver scrolls to a folder
     * announced with "ON_FOLDER_CREATED".
     */
    private void addFolder() {
        FolderDialogs.showAddFolderDialog(FavoritesActivity.this, favorites, folderStack.getNames());
    }
    /**
     * Does nothing before the first reload has created the exporter or while an earlier export is
     * still running.
     */
    private void exportFavorites() {
        if (exporter != null && !exporter.isWorking()) {
            exporter.exportItems(folderStack.getNames(), session.getDefaultDictionary());
        }
    }
    /**
     * Parallel lists: index i holds the name of the folder at depth i+1 and the state the parent
     * list had when that folder was entered. getNames returns the live list that is passed to the
     * store as the folder path. The capacity only sizes the lists and is not a limit.
     */
    private static class FolderStack {
        private List<String> names;
        private List<Parcelable> states;
        FolderStack(int capacity) {
            names = new ArrayList<>(capacity);
            states = new ArrayList<>(capacity);
        }
        int size() {
            return names.size();
        }
        void push(String folderName, Parcelable savedState) {
            names.add(folderName);
            states.add(savedState);
        }
        boolean isEmpty() {
            return size() <= 0;
        }
        void clear() {
            names.clear();
            states.clear();
        }
        List<String> getNames() {
            return names;
        }
        List<Parcelable> getStates() {
            return states;
        }
        /**
         * Removes the top name and state together and returns that state; an empty stack returns
         * null and is left unchanged.
         */
        Parcelable pop() {
            Parcelable result = null;
            int top = size();
            if (top > 0) {
                names.remove(top - 1);
                result = states.remove(top - 1);
            }
            return result;
        }
    }
    /**
     * Rebuilds the path from the two parallel arrays, stopping at the shorter array and at
     * maxFolderDepth. For example, three names, two states and a maximum depth of 5 restore two
     * levels. A null Bundle leaves the stack as it is.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            pendingListState = savedInstanceState.getParcelable("list_state");
            String[] names = savedInstanceState.getStringArray("folder_path");
            if (names == null) names = new String[0];
            Parcelable[] states = savedInstanceState.getParcelableArray("list_states");
            if (states == null) states = new Parcelable[0];
            int count = Math.min(names.length, states.length);
            count = Math.min(count, maxFolderDepth);
            folderStack.clear();
            for (int i = 0; i < count; ++i) {
                folderStack.push(names[i], states[i]);
            }
        }
    }
    /**
     * Tablets show the order as the action bar subtitle, and phones show it in the label above the
     * list.
     */
    private void showSortOrderLabel(SortOrder sortOrderItem) {
        if (DeviceUtils2.isTablet()) {
            getSupportActionBar().setSubtitle(getResources().getString(sortOrderItem.titleRes));
        } else {
            filterLabel.setText(sortOrderItem.titleRes);
        }
    }
    /**
     * A null item means clearing everything, a folder row removes that folder, and a word row
     * removes the word from the current folder. The chosen action only runs on confirmation.
     * Single deletions rely on the content observer to refresh the list, while clearing resets the
     * path and reloads explicitly.
     */
    private void confirmDelete(final WordItem item) {
        final int titleRes;
        final int messageRes;
        final Runnable action;
        if (item != null) {
            titleRes = R.string.translation_del_favorites;
            if (!WordItem.isAccessor(item)) {
                messageRes = R.string.favorites_clear_dialog_msg_one;
                action = new Runnable() {
                    @Override
                    public void run() {
                        favorites.removeWordFromFolder(item, folderStack.getNames());
                    }
                };
            } else {
                messageRes = R.string.favorites_clear_dialog_msg_folder;
                action = new Runnable() {
                    @Override
                    public void run() {
                        favorites.removeFolder(item.getHeadword(), folderStack.getNames());
                    }
                };
            }
        } else {
            titleRes = R.string.clear_favorites;
            messageRes = R.string.favorites_clear_dialog_msg_all;
            action = new Runnable() {
                @Override
                public void run() {
                    favorites.clearAll();
                    folderStack.clear();
                    updateBreadCrumbs();
                    reloadFavorites();
                    if (DeviceUtils2.isTablet()) {
                        TranslationFragment translationFragment = (TranslationFragment) getSupportFragmentManager()
                                .findFragmentById(R.id.translation_fragment);
                        // Assumes the pane fragment is present whenever the device is a tablet.
                        translationFragment.clearTranslation();
                    }
                    refreshViews();
                }
            };
        }
        // The cast selects the FragmentActivity overload of showDialog.
        DialogFactory.showDialog((FragmentActivity) this, getString(titleRes),
                (CharSequence) getString(messageRes), new Runnable() {
            public void run() {
                action.run();
            }
        });
    }
    /**
     * Saves the current list position only when the list has rows, then pushes the folder and
     * reloads. The new folder itself starts without a restored position.
     */
    private void enterFolder(String name) {
        folderStack.push(name, listView.getCount() > 0 ? listView.saveState() : null);
        updateBreadCrumbs();
        reloadFavorites();
    }
    /**
     * Only has an effect when the pane exists. An empty list clears the pane. Otherwise it checks
     * the row of the word shown in the pane, or unchecks the previously checked row if that word
     * is not in this list. If the word was opened from favourites and is still in its recorded
     * folder, the pane's favourite state is refreshed. This relies on wordAdapter being set, which
     * holds while the observer is registered.
     */
    private void syncWithTranslationPane() {
        final TranslationFragment translationFragment=(TranslationFragment)getSupportFragmentManager()
                .findFragmentById(R.id.translation_fragment);
        if(translationFragment!=null) {
            if (wordAdapter.getCount()<=0)
            {
                translationFragment.clearTranslation();
            } else {
                WordItem item=translationFragment.getCurrentWord();
                if (item!=null) {
                    // Read before any check change so that the old row can be unchecked.
                    final int curPos = listView.getCheckedPosition();
                    int pos=wordAdapter.indexOfWord(item);
                    if (pos>-1) {
                        listView.setItemChecked(pos, true);
                    } else {
                        listView.setItemChecked(curPos, false);
                    }
                    if (item.getTranslateArgs().isFromFavourites()) {
                        if (favorites.hasEntries()) {
                            if (favorites.isWordInFolder(item, item.getTranslateArgs().getFavouriteFolder())) {
                                translationFragment.refreshFavoriteState();
                            }
                        }
                    }
                }
            }

        }
    }
    private View createEmptyView() {
        return BrandSpecs.getInstance().getEmptyView(this);
    }
    /**
     * Hidden at the root; inside a folder it shows only the innermost folder's name, not the full
     * path.
     */
    private void updateBreadCrumbs() {
        if (folderStack.isEmpty()) {
            breadCrumbsView.setVisibility(View.GONE);
            breadCrumbsText.setText("");
        } else {
            breadCrumbsView.setVisibility(View.VISIBLE);
            breadCrumbsText.setText(folderStack.getNames().get(folderStack.size() - 1));
            breadCrumbsText.setTextColor(getResources().getColor(android.R.color.black));
        }
    }
    @Override
    public void onDialogButtonClick(CambridgeFCDialog dialog, DialogMessage.DialogButton button) {
        // Closes the screen only for the button of type 250 on an EMPTY_FAVOURITES dialog; every
        // other button or dialog is ignored.
        if (250 == button.type
                && DialogMessage.DialogType.EMPTY_FAVOURITES == dialog.getMessages().type) {
            finish();
        }
    }
    @Override
    public void onTranslationResult(ArticleLinks.ArticleLink link) {
        if (DeviceUtils2.isTablet()) {
            TranslationFragment translationFragment=(TranslationFragment)getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
            if (translationFragment!=null)
                translationFragment.openLink(link);
        }
    }
    @Override
    public void onWordReady(WordItem link) { }
    @Override
    public boolean shouldOpen(WordItem item, String uri){
        boolean result=true;
        if (DeviceUtils2.isTablet()){
            TranslationFragment translationFragment=(TranslationFragment)getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
            result=translationFragment!=null && translationFragment.shouldOpen(item, uri);
        }
        return result;
    }
    @Override
    public boolean isAutoPlay(){
        return true;
    }
    @Override
    protected void applyBranding() {
        super.applyBranding();
        final ThemeHelper themeHelper = BrandSpecs.getInstance().getThemeHelper();
        if (themeHelper != null) {
            if (BrandSpecs.getInstance().themesActivityContent() && findViewById(R.id.activity_content) != null) {
                BrandSpecs.getInstance().getThemeHelper().applyBackground(findViewById(R.id.activity_content));
            }
            if (filterLabel != null) themeHelper.applyBackground(filterLabel);
            if (listView != null) {
                themeHelper.applyCachedBackground(true, findViewById(R.id.content))
                        .applyCachedBackground(true, listView.getView());
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (exporter != null) {
            exporter.onActivityResult(requestCode, resultCode, data);
        }
        if (DeviceUtils2.isTablet()) {
            TranslationFragment translationFragment=(TranslationFragment)getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
            if (translationFragment!=null)
                translationFragment.handleActivityResult(FavoritesActivity.this, requestCode, resultCode, data);
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_background));
        super.onConfigurationChanged(newConfig);
        DeviceUtils2.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
        if (filterPopup != null && filterPopup.isShowing()) {
            filterPopup.dismiss();
            filterPopup = null;
            // Reopen the popup once the new layout is in place
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) showFilterPopup();
                }
            }, 300);
        }
        BrandSpecs.getInstance().onSelectionHostAttached(FavoritesActivity.this, listView);
        DeviceUtils2.applyContentPadding(getResources(), getContentView());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LaunchApplication app = (LaunchApplication) getApplication();
        session = app.getSession(this);
        if (session.isReady() || session.openRegistration(false) == DictionaryLoader.OpenResult.ERROR_NO) {
            LegacyDataImporter.applyLanguages(getApplicationContext(),
                    session.getDictionaries());
        } else {
            finish();
            return;
        }
        setContentView(DeviceUtils2.isTablet() ? R.layout.favorites_activity_two_panes
                : R.layout.favorites_activity);
        DeviceUtils2.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        if (!BrandSpecs.getInstance().hasCustomActionBarIcon(this)) {
            getSupportActionBar().setIcon(BrandSpecs.getInstance().getActionBarIcon(getResources(),getPackageName()));
        }
        getSupportActionBar().setTitle(R.string.shdd_favorites_title);
        filterLabel = (TextView) findViewById(R.id.curFilter);
        listView = SelectionHost.wrap(findViewById(R.id.list));
        listView.setItemClickListener(itemClickListener);
        listView.setItemLongClickListener(itemLongClickListener);
        listView.setEmptyView(createEmptyView());
        breadCrumbsView = findViewById(R.id.bread_crumbs_view);
        breadCrumbsText = (TextView) breadCrumbsView.findViewById(R.id.bread_crumbs_text);
        FontManager.applyFont(breadCrumbsText);
        breadCrumbsView.findViewById(R.id.bread_crumbs_view_clickable).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateUp();
            }
        });

        // The store must exist before the menu or onStart use it; restoring the path from the
        // Bundle before updateBreadCrumbs lets a recreated screen show the same folder.
        favorites = new FavoritesStore(this);
        restoreState(savedInstanceState);
        updateBreadCrumbs();
        applyBranding();
        BrandSpecs.getInstance().onSelectionHostAttached(this, listView);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (BrandSpecs.getInstance().showsSortFilterLabel()) {
            inflater.inflate(R.menu.filter_favourites, menu);
        }
        inflater.inflate(R.menu.favorites, menu);
        inflater.inflate(R.menu.clear, menu);
        inflater.inflate(R.menu.back_forward, menu);
        if (favorites != null) {
            if (!favoritesLoaded) {
                favorites.open();
                favoritesLoaded = true;
            }
            sortFilterItem = menu.findItem(R.id.sortfilter);
            if (sortFilterItem != null) {
                boolean hasFavorites = favorites.hasEntries();
                sortFilterItem.setVisible(hasFavorites);
                if (!hasFavorites) getSupportActionBar().setSubtitle((CharSequence) null);
                updateSortIcon();
            }
            MenuItem exportItem = menu.findItem(R.id.export);
            if (exportItem != null) {
                exportItem.setVisible(listView.getCount() > 0);
            }
            menu.findItem(R.id.clear).setVisible(BrandSpecs.getInstance().canClearFavorites() && favorites.hasEntries());
        }
        if (folderStack != null) {
            menu.findItem(R.id.add_folder).setVisible(folderStack.size() < maxFolderDepth);
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (DeviceUtils2.isTablet()) {
            TranslationFragment translationFragment=(TranslationFragment)getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
            if (translationFragment!=null) {
                handled = translationFragment.handleBackKey(keyCode, event);
            }
        }
        if (!handled && keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            handled = navigateUp();
        }
        return !handled ? super.onKeyDown(keyCode, event) : handled;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Home closes the screen at any folder depth rather than going up one level.
                finish();
                break;
            }
            case R.id.export: {
                exportFavorites();
                break;
            }
            case R.id.add_folder: {
                addFolder();
                break;
            }
            case R.id.clear: {
                confirmDelete(null);
                break;
            }
            case R.id.sortfilter: {
                showFilterPopup();
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(folderCreatedReceiver);
        pendingListState = listView.getCount() > 0 ? listView.saveState() : null;
        if (exporter.isWorking()) {
            exporter.stopWorker();
        }
        unregisterObserver();
    }
    @Override
    protected void onResume() {
        super.onResume();
        restorePendingState();
        registerObserver();
        if (DeviceUtils2.isTablet()) {
            // Only tablets receive translation callbacks, since only they have a pane to forward
            // them to.
            session.setListener(this);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(folderCreatedReceiver,
                new IntentFilter("ON_FOLDER_CREATED"));
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (listView.getCount() > 0) {
            outState.putParcelable("list_state", listView.saveState());
        }
        String[] paths = new String[folderStack.size()];
        Parcelable[] states = new Parcelable[folderStack.size()];
        outState.putStringArray("folder_path", folderStack.getNames().toArray(paths));
        outState.putParcelableArray("list_states", folderStack.getStates().toArray(states));
    }
    @Override
    public void onStart() {
        super.onStart();
        if (NavDrawerController.PendingAction.isPending(NavDrawerController.PendingAction.OPEN_PATH)) {
            finish();
        } else {
            if (!favoritesLoaded) {
                favorites.open();
                favoritesLoaded = true;
            }
            reloadFavorites();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (wordAdapter != null) {
            if (dataSetObserver != null) {
                wordAdapter.unregisterDataSetObserver(dataSetObserver);
            }
            wordAdapter.closeCursor();
            wordAdapter.notifyDataSetChanged();
            wordAdapter = null;
        }
        if (favorites != null) {
            favorites.release();
            favoritesLoaded = false;
        }
    }
    /**
     * Registered only between onResume and onPause, while an adapter is loaded. It scrolls to the
     * new folder's row when the folder is in the current list and does nothing otherwise.
     */
    private final BroadcastReceiver folderCreatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newFolder = intent.getStringExtra("FOLDER_NAME");
            int position = wordAdapter.indexOfFolder(newFolder);
            if (position >= 0) {
                listView.setSelection(position);
            }
        }
    };

}
