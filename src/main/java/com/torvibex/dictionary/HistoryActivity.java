/*
 * Shows the user's lookup history as a list backed by a cursor from HistoryStore, optionally
 * narrowed to one language of the current product, and opens a tapped word in a detail screen or,
 * in the two-pane layout, in the embedded TranslationFragment. The store is opened in onStart and
 * released in onStop, after the adapter's cursor is closed. onResume refreshes the menu and
 * subtitle, restores the saved scroll position and registers a content observer, which onPause
 * removes again. The filter choice is stored per product in the search settings preferences and
 * read back for every query; the filter popup rewrites it and rebuilds the adapter. In two-pane
 * mode the activity is also the session's translation listener and hands link and open decisions
 * to the fragment.
 */
package com.torvibex.dictionary;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.export.ShareExporter;
import com.torvibex.container.FontHelper;
import com.torvibex.container.ThemeHelper;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.games.GameHelper;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.FontManager;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryLoader;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.CursorWordListAdapter;
import com.evrivo.core.adapter.SelectionHost;
import com.evrivo.core.storage.HistoryStore;
import com.evrivo.core.storage.LegacyDataImporter;
import com.evrivo.translation.ArticleHtmlBuilder;

import java.util.ArrayList;

public class HistoryActivity extends ActionBarActivity implements CoreController.TranslationListener {

    //String pref_prefix
    private String filterPrefPrefix = "history_filter";
    /**
     * Filter value that puts no language restriction on the list; it is the default from
     * getFilterPreference, maps to popup row 1, and refreshTitle uses it to count all entries.
     */
    private String bothKey = "";

    /**
     * Set in registerObserver on resume and reset to null on pause, so at most one observer is
     * registered while the activity is in the foreground.
     */
    private ContentObserver historyObserver;

    //history store
    private HistoryStore history;

    //selection view
    private SelectionHost wordList;
    /**
     * Scroll state of the list, taken from the saved bundle in onCreate or captured in onPause,
     * and applied once by restoreListState in onResume.
     */
    private Parcelable listState;

    //adapter
    private CursorWordListAdapter historyAdapter;

    //application session
    private CoreController session;

    /**
     * A new exporter is created by every reloadHistory call, so it always works on the store
     * opened in the latest onStart.
     */
    private ShareExporter exporter;

    //lang filter popup
    private PopupWindow filterPopup = null;

    //is filter enabled or visible
    private boolean filterEnabled;

    /**
     * Applies the brand background to the activity content, then cached backgrounds to the content
     * and list views; the list part is skipped while wordList has not yet been created.
     */
    @Override
    protected void applyBranding() {
        super.applyBranding();
        ThemeHelper holder = BrandSpecs.getInstance().getThemeHelper();
        if (holder != null) {
            if (BrandSpecs.getInstance().usesActivityBackground()) {
                if(findViewById(R.id.activity_content) != null)
                    BrandSpecs.getInstance().getThemeHelper().applyBackground(findViewById(R.id.activity_content));
            }

            if (wordList != null) {
                holder
                        .applyCachedBackground(true, findViewById(R.id.content))
                        .applyCachedBackground(true, wordList.getView());
            }
        }
    }

    /**
     * Passes each result to the exporter first and then, in two-pane mode, to the translation
     * fragment, so both can react to their own request codes.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (exporter != null)
            exporter.onActivityResult(requestCode, resultCode, data);
        if (DeviceUtils2.isTwoPanes()) {
            TranslationFragment translationFragment = (TranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
            if (translationFragment != null)
                translationFragment.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_background));
        super.onConfigurationChanged(newConfig);
        DeviceUtils2.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
        // The popup is dismissed and shown again 300 ms later, unless the activity is finishing by
        // then, so that it is laid out again under the new configuration.
        if (filterPopup != null && filterPopup.isShowing()) {
            filterPopup.dismiss();
            filterPopup = null;
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (!isFinishing())
                        showFilterPopup(LaunchApplication.getCurrentProduct());
                }
            }, 300);
        }

        BrandSpecs.getInstance().onSelectionHostAttached(this, wordList);
        DeviceUtils2.applyContentPadding(getResources(), getContentView());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = ((LaunchApplication) getApplication()).getSession(this);
        // Without a loaded dictionary the activity tries to open one and closes itself on any
        // result other than ERROR_NO, because list items and subtitles need the default
        // dictionary.
        if (!session.isDictionaryLoaded()) {
            DictionaryLoader.OpenResult result = session.openRegistration(false);
            if (result != DictionaryLoader.OpenResult.ERROR_NO) {
                finish();
                return;
            }
        }
        LegacyDataImporter.applyLanguages(getApplicationContext(), ((LaunchApplication) getApplication()).getOrCreateSession().getDictionaries());
        // Only the two-pane layout contains R.id.translation_fragment; every fragment lookup below
        // is guarded by isTwoPanes or a null check.
        setContentView(DeviceUtils2.isTwoPanes() ? R.layout.history_activity_two_panes : R.layout.history_activity);

        DeviceUtils2.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);

        //ActionBar setup
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        if (!BrandSpecs.getInstance().hasCustomActionBarIcon(this))
            getSupportActionBar().setIcon(LaunchApplication.getCurrentProduct().getResourceId(getResources(), getPackageName()));
        getSupportActionBar().setTitle(R.string.shdd_history);

        wordList = SelectionHost.wrap(findViewById(R.id.list));
        wordList.setItemClickListener(new SelectionHost.ItemClickListener() {
            @Override
            public void onItemClick(SelectionHost host, View v, int position, long id) {
                final BaseAdapter wordAdapter = (BaseAdapter) host.getAdapter();
                final WordItem wordItem = (WordItem) wordAdapter.getItem(position);
                // Null items are ignored, and so are items with position -1 that are not free
                // while the app runs in demo mode.
                if (wordItem == null || (wordItem.getPosition() == -1 && !wordItem.isFree() && LaunchApplication.isDemoMode()))
                    return;

                // Works on a copy, so turning off highlight and auto-scroll does not change the
                // item held by the adapter.
                final WordItem clone = wordItem.copy();
                if (!BrandSpecs.getInstance().keepsHistoryHighlight()) {
                    clone.getDisplayOptions().setHighlight(false);
                    clone.getDisplayOptions().setAutoScroll(false);
                }
                // The word is prepared by the default dictionary before it is handed to the
                // fragment as an argument bundle or to the brand's detail screen.
                session.getDefaultDictionary().prepareWord(clone);
                if (DeviceUtils2.isTwoPanes()) {
                    final TranslationFragment fragment = (TranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
                    if (fragment != null) {
                        fragment.applyArguments(com.torvibex.container.util.AppUtils.buildItemBundle(clone));
                    }
                } else {
                    BrandSpecs.getInstance().showWordDetails(HistoryActivity.this, clone, getString(R.string.shdd_history));
                }

            }
        });

        TextView emptyView = (TextView) findViewById(R.id.empty);
        FontHelper.TypefaceApplier.applyTypeface(emptyView, FontManager.getDefaultTypeface(this));
        wordList.setEmptyView(emptyView);

        // init store
        history = (HistoryStore) new HistoryStore(this).open();

        // init UI
        if (savedInstanceState != null) {
            // Kept under the same "list_state" key that onSaveInstanceState writes, and applied in
            // onResume.
            listState = savedInstanceState.getParcelable("list_state");
        }

        applyBranding();
        BrandSpecs.getInstance().onSelectionHostAttached(this, wordList);
        BrandSpecs.getInstance().onHistoryAttached(this, wordList, history);
        // Fixed for the life of the activity; it controls both the filter menu and whether
        // refreshTitle sets a subtitle.
        filterEnabled = BrandSpecs.getInstance().hasHistoryFilter() &&
                GameHelper.hasMultipleDictionaries();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        // The filter menu is inflated only when filtering is enabled, which is why the langfilter
        // item is null-checked below.
        if (filterEnabled) {
            mi.inflate(R.menu.filter_history, menu);
        }
        mi.inflate(R.menu.history, menu);
        mi.inflate(R.menu.back_forward, menu);
        if (wordList != null && history != null) {
            // Clear, filter and export are shown only while the store has at least one entry.
            final boolean visible = history.hasEntries();

            MenuItem menuItem = menu.findItem(R.id.clear);
            menuItem.setVisible(visible);

            menuItem = menu.findItem(R.id.langfilter);
            if (menuItem != null)
                menuItem.setVisible(visible);

            menuItem = menu.findItem(R.id.export);
            if (menuItem != null)
                menuItem.setVisible(visible);
        }
        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean processed = false;
        // In two-pane mode the fragment handles the key first, and the default handling runs only
        // when the fragment reports that it did not use the key.
        if (DeviceUtils2.isTwoPanes()){
            final TranslationFragment fragment = (TranslationFragment)getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
            if (fragment != null)
                processed = fragment.handleBackKey(keyCode, event);
        }
        if (!processed)
            processed = super.onKeyDown(keyCode, event);
        return processed;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.export:
                // A new export starts only when no earlier one is still running.
                if (exporter != null && !exporter.isWorking())
                    exporter.exportItems(new ArrayList<String>(0), session.getDefaultDictionary());
                return (true);
            case R.id.clear:
                // After the brand clears the store, the shown translation is cleared in two-pane
                // mode and the menu and subtitle are refreshed so the hidden items disappear.
                BrandSpecs.getInstance().clearHistory(this, history);
                if (DeviceUtils2.isTwoPanes()){
                    ((TranslationFragment)getSupportFragmentManager().findFragmentById(R.id.translation_fragment)).clearTranslation();
                }
                refreshHistory();
                return (true);
            case R.id.langfilter:
                final Product2 product = LaunchApplication.getCurrentProduct();
                showFilterPopup(product);
                return (true);
            case android.R.id.home:
                finish();
                return (true);
        }
        return (super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll state is kept only for a non-empty list; an empty list leaves nothing to
        // restore.
        listState = wordList.getCount() > 0 ? wordList.saveState() : null;

        if (exporter.isWorking())
            exporter.stopWorker();

        // Removing the observer here pairs with registerObserver in onResume, so no change
        // callbacks reach a paused activity.
        unregisterObserver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshHistory();
        restoreListState();

        registerObserver();
        // In two-pane mode this activity receives translation callbacks and forwards them to the
        // fragment.
        if (DeviceUtils2.isTwoPanes())
            session.setListener((CoreController.TranslationListener) this);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // save list state
        if (wordList.getCount() > 0) {
            outState.putParcelable("list_state", wordList.saveState());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the navigation drawer has a pending OPEN_PATH action, the activity closes before
        // reopening the store or loading any history.
        if (NavDrawerController.PendingAction.isPending(NavDrawerController.PendingAction.OPEN_PATH)) {
            finish();
            return;
        }
        history.open();
        reloadHistory();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // release store
        if (historyAdapter != null) {
            // The adapter's cursor is closed and the list notified before the store itself is
            // released.
            historyAdapter.closeCursor();
            historyAdapter.notifyDataSetChanged();
        }

        history.release();
    }

    private void unregisterObserver() {
        if (historyObserver != null) {
            getContentResolver().unregisterContentObserver(historyObserver);
            historyObserver = null;
        }
    }

    /**
     * Selects the dictionary's first list, builds a new cursor adapter from the entries matching
     * the stored filter, then updates the subtitle, the menu and the exporter.
     */
    private void reloadHistory() {
        final Dictionary defaultDict = session.getDefaultDictionary();
        defaultDict.selectList(session.getDictionaries().getFirstListId());
        historyAdapter = new CursorWordListAdapter(this, defaultDict, history.queryByLanguage(getFilterPreference()));
        wordList.setAdapter(historyAdapter);
        refreshTitle(defaultDict);
        supportInvalidateOptionsMenu();
        exporter = new ShareExporter(this, history);
    }

    /**
     * Does not query the store again; it re-evaluates menu visibility and the subtitle and closes
     * any open filter popup.
     */
    private void refreshHistory() {
        supportInvalidateOptionsMenu();
        refreshTitle(session.getDefaultDictionary());
        if (filterPopup != null && filterPopup.isShowing()) {
            filterPopup.dismiss();
            filterPopup = null;
        }
    }

    private void restoreListState() {
        // restore list state
        if (listState != null) {
            // A state that cannot be restored is dropped, and the field is cleared in both cases
            // so the state is applied at most once.
            try {
                wordList.restoreState(listState);
            } catch (Exception ex) {
                // a list state that cannot be restored is ignored
            }
            listState = null;
        }
    }

    /*****************************************************************************
     * Filter Popup stuff
     ****************************************************************************/
    private void showFilterPopup(final Product2 product) {

        // Builds a three-row popup anchored below the langfilter menu view, with the row for the
        // stored filter checked. For example, when the preference equals product.langTo,
        // filterPosition returns 2 and the third row shows the checked icon.
        AppUtils.hideKeyboard(getCurrentFocus());
        filterPopup = new PopupWindow(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.popup_window_filter, null);

        ListView list = (ListView) view.findViewById(R.id.filterlist);

        FilterAdapter adapter = new FilterAdapter(this, product, filterPosition(getFilterPreference(), product));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Dictionary dict = session.getDefaultDictionary();

                // Row order matches FilterAdapter: 0 stores langFrom, 1 stores bothKey, and 2
                // stores langTo.
                if (position == 0) {
                    saveFilterPreference(product.langFrom);
                } else if (position == 1) {
                    saveFilterPreference(bothKey);
                } else {
                    saveFilterPreference(product.langTo);
                }
                // Update list
                historyAdapter = new CursorWordListAdapter(HistoryActivity.this, dict, history.queryByLanguage(getFilterPreference()));
                wordList.setAdapter(historyAdapter);
                refreshTitle(dict);
                filterPopup.dismiss();
                filterPopup = null;
            }
        });

        filterPopup.setContentView(view);
        filterPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        filterPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        filterPopup.setFocusable(true);
        filterPopup.showAsDropDown(findViewById(R.id.langfilter));
    }

    private void refreshTitle(final Dictionary dict) {
        // The subtitle is left untouched when filtering is disabled.
        if (filterEnabled) {
            // filter is visible...
            final Cursor allEntries = history.queryByLanguage(bothKey);
            // All entries are counted, whatever the filter; with none the subtitle is cleared, and
            // the cursor is closed right after counting.
            final int entryCount = allEntries.getCount();
            allEntries.close();
            if (entryCount <= 0) {
                getSupportActionBar().setSubtitle((CharSequence) null);
            } else {
                final Product2 product = LaunchApplication.getCurrentProduct();
                if (getFilterPreference().equals(LaunchApplication.getCurrentProduct().langFrom)) {
                    getSupportActionBar().setSubtitle(BrandSpecs.getInstance().formatLanguageName(dict
                            .getLanguageName(dict.getLanguageId(LaunchApplication.getCurrentProduct().langFrom)), HistoryActivity.this,  (WordItem) null));
                } else if (getFilterPreference().equals(product.langTo)) {
                    getSupportActionBar().setSubtitle(BrandSpecs.getInstance().formatLanguageName(dict
                            .getLanguageName(dict.getLanguageId(LaunchApplication.getCurrentProduct().langTo)),  HistoryActivity.this,  (WordItem) null));
                } else {
                    // Any stored value other than langFrom or langTo, including bothKey, shows the
                    // both-directions label.
                    getSupportActionBar().setSubtitle(getResources().getString(R.string.both_directions));
                }
            }
        }
    }

    private void registerObserver() {
        // The Handler is created on the thread that calls onResume, so onChange runs on the main
        // thread.
        historyObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(final boolean selfChange) {
                refreshHistory();
                // Once the store is empty, a translation still shown in the fragment is cleared as
                // well.
                if (!history.hasEntries()) {
                    if (getSupportFragmentManager().findFragmentById(R.id.translation_fragment) != null) {
                        ((TranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment)).clearTranslation();
                    }
                }
            }
        };

        // Only changes to history.contentUri itself are observed, because notifyForDescendants is
        // false.
        getContentResolver().registerContentObserver(history.contentUri, false, historyObserver);
    }

    /**
     * Lists three rows, the source language, both directions and the target language, in the order
     * the click handler and filterPosition expect. getView inflates a new row each time and shows
     * the check image on every row, using the selected drawable only for selectedIndex.
     */
    private class FilterAdapter extends BaseAdapter {

        ArrayList<String> labels = new ArrayList<String>();
        Context context;
        LayoutInflater inflater;
        int selectedIndex;

        public FilterAdapter(final Context context, final Product2 product, final int selectedIndex) {
            // Language names come from string resources named lang_<code>, so each product
            // language code needs a matching string resource.
            labels.add(getResources().getString(getResources().getIdentifier(String.format("lang_%s", product.langFrom), "string", getPackageName())));
            labels.add(context.getResources().getString(R.string.both_directions));
            labels.add(getResources().getString(getResources().getIdentifier(String.format("lang_%s", product.langTo), "string", getPackageName())));
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.selectedIndex = selectedIndex;
        }

        public String getLabel(final int index) {
            return labels.get(index);
        }

        public int getCount() {
            return labels.size();
        }

        public Object getItem(final int position) {
            return getLabel(position);
        }

        public long getItemId(final int position) {
            return position;
        }

        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = inflater.inflate(R.layout.popup_filter_item, parent, false);

            view.findViewById(R.id.check).setVisibility(View.VISIBLE);

            TextView textView = (TextView) view.findViewById(R.id.label);
            textView.setText(labels.get(position));

            if (position == selectedIndex) {
                ImageView checkImage = (ImageView) view.findViewById(R.id.check);
                checkImage.setImageResource(R.drawable.icn_check_sel);
            }
            return view;
        }
    }

    /**
     * Maps a stored filter to a popup row: langFrom gives 0, bothKey gives 1, and any other value
     * gives 2.
     */
    public int filterPosition(final String filter, final Product2 product) {
        if(filter.equals(product.langFrom)){
            return 0;
        } else if (filter.equals(bothKey)) {
            return 1;
        }
        return 2;
    }

    public String getFilterPreference(){
        // Returns bothKey when nothing has been stored yet for the current product.
        return SearchSettings.getSettingsPreferences(this).getString(getFilterPreferenceKey(), bothKey);
    }

    public void saveFilterPreference(String key){
        // Written with commit, which writes synchronously under the current product's key.
        SearchSettings.getSettingsPreferences(this).edit().putString(getFilterPreferenceKey(), key).commit();
    }

    public String getFilterPreferenceKey() {
        // The code is appended without a separator: a product code "xy" gives the key
        // "history_filterxy".
        String currentProductCode = LaunchApplication.getCurrentProduct().code;
        return filterPrefPrefix + currentProductCode;
    }

    @Override
    public boolean shouldOpen(WordItem wordItem, String url) {
        // In single-pane mode every link may open; in two-pane mode the fragment decides, and a
        // missing fragment means false.
        boolean result = true;
        if (DeviceUtils2.isTwoPanes()){
            TranslationFragment f = (TranslationFragment)getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
            result = f != null && f.shouldOpen(wordItem, url);
        }
        return result;
    }

    @Override
    public boolean isAutoPlay() {
        return true;
    }

    @Override
    public void onWordReady(WordItem wordItem) {

    }

    @Override
    public void onTranslationResult(ArticleHtmlBuilder.ArticleLinks.ArticleLink item) {
        // Links are forwarded only in two-pane mode; in single-pane mode the result is ignored.
        if (DeviceUtils2.isTwoPanes()){
            TranslationFragment f = (TranslationFragment)getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
            if (f != null)
                f.openLink(item);
        }
    }

}
