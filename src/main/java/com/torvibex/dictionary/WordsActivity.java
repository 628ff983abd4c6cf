/*
 * Hosts a dictionary product's word list and, where the layout has one, its translation pane. It
 * also handles the product's drawers and options menu. onCreate runs initializeScreen, which
 * restores the hierarchy path, applies the launch intent and then strips the launch extras. It
 * then makes sure a dictionary is open and builds the ListNavigator, current dictionary and
 * fragments. The hierarchy path is shared state: it is written under one key by createLaunchBundle
 * and onSaveInstanceState, read back by restoreHierarchyPath, and pushed into the current
 * dictionary by applyHierarchyPath. The options menu and key events are delegated to BrandSpecs
 * and the two fragments.
 */
package com.torvibex.dictionary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.ChildDrawerActivity;
import com.torvibex.LaunchTarget;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.NewsTargeting;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.WissenwertesActivity;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.drawer.DrawerActions;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.launch.LastLaunchStore;
import com.torvibex.container.launch.LaunchRouter;
import com.torvibex.container.util.ClipboardUtils;
import com.torvibex.container.util.DeviceUtils2;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.favourites.ImportFavouritesDialog;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryKey;
import com.evrivo.core.DictionaryLoader;
import com.evrivo.core.ListNavigator;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.storage.LegacyDataImporter;
import com.evrivo.input.SearchType;
import com.evrivo.translation.ArticleHtmlBuilder.ArticleLinks;

import java.util.ArrayList;
import java.util.List;

public class WordsActivity extends ChildDrawerActivity implements NavDrawerController.DrawerHost {
    WordsFragment wordsFragment;
    public TranslationFragment translationFragment;

    /**
     * Set in ensureProductLoaded; null until then and in onCreateOptionsMenu before
     * initialization.
     */
    public CoreController engineController;
    /**
     * Created only when initialization succeeds; updateTitle does nothing while it is null.
     */
    public ListNavigator productTheme;
    /**
     * Null when neither saved state nor intent extras exist; otherwise a list, possibly empty.
     */
    private List<Integer> hierarchyPath = null;

    private void showPendingDialog() {
        // The pending action is consumed only when it is SHOW_DIALOG; its second element is the
        // dialog text.
        if (NavDrawerController.PendingAction.isPending(NavDrawerController.PendingAction.SHOW_DIALOG)) {
            DialogFactory.showDialog((FragmentActivity) this,
                    (CharSequence) (String) NavDrawerController.PendingAction.takePending().second);
        }
    }

    // ---------------------------------------------------------------
    // initializeScreen sub-methods
    // ---------------------------------------------------------------

    /**
     * Greift die Dictionary-Engine auf und öffnet ggf. das aktuelle Produkt.
     *
     * @return true wenn das Produkt nicht geöffnet werden konnte und der Aufrufer
     * onCreate sofort mit initialized=false verlassen muss.
     */
    private boolean ensureProductLoaded() {
        // The engine session is fetched after the import has started.
        LegacyDataImporter.startImport(getApplicationContext());

        engineController = ((LaunchApplication) getApplication()).getSession(this);
        boolean invalid = false;
        if (!engineController.isDictionaryLoaded()) {
            // openRegistration is tried only when no dictionary is loaded. Any result other than
            // ERROR_NO counts as failure and sends the user to the dictionary list.
            if (engineController.openRegistration(false) != DictionaryLoader.OpenResult.ERROR_NO) {
                //if something is wrong with open dictionary - redirect on my dictionaries
                DrawerActions.navigate(null, this, DrawerMenuItem.MY_DICTIONARIES_PRODUCT);
                invalid = true;
            }
        }

        return invalid;
    }

    /**
     * Liest gespeicherten Launch-State (Verzeichnis, Suchwort, Eingabetyp) aus
     * SearchSettings und den Intent-Extras, übernimmt ihn und speichert ihn wieder.
     */
    private void restoreLaunchState() {
        // The persisted state is loaded first so that the intent extras below override it before
        // the merged state is saved again.
        SearchSettings.loadState((Context) this);

        final Intent intent = getIntent();
        if (intent.hasExtra("launch_state_dir"))
            SearchSettings.setActiveListIndex(intent.getIntExtra("launch_state_dir", 0));
        if (intent.hasExtra("launch_state_idx"))
            SearchSettings.setPendingResult(intent.getExtras().containsKey("launch_state_idx")
                    ? intent.getExtras().getInt("launch_state_idx", -1) : null);
        if (intent.hasExtra("launch_state_word"))
            SearchSettings.setUserInput(this, intent.getExtras().getString("launch_state_word"));
        // An unset search type falls back to HEADWORD.
        if (SearchSettings.getSearchType(this) == null)
            SearchSettings.setSearchType(this, SearchType.HEADWORD);
        SearchSettings.saveState(this);
    }

    /**
     * Liest ein Artikel-Ziel aus dem Intent und hängt es als PendingAction an.
     */
    private void handleOpenPath() {
        NavDrawerController.PendingAction pendingAction = NavDrawerController.PendingAction.readPending(getIntent().getExtras());
        ArticleLinks.ArticleLink link = ArticleLinks.ArticleLink.fromBundle(getIntent().getExtras());
        // A link is queued only when the pending action is OPEN_PATH and the extras also hold a
        // valid link; anything else is ignored.
        if (pendingAction != null && pendingAction.equals(NavDrawerController.PendingAction.OPEN_PATH) && link != null) {
            NavDrawerController.PendingAction.setPending(pendingAction, link);
        }
    }

    /**
     * Liefert passendes Drawer-Layout:
     * links → mdrawer_layout, sonst → lr_drawers_layout.
     */
    private int getDrawerLayoutRes() {
        return BrandSpecs.getInstance().getTextAlign() == BrandSpecs.TextAlignment.LEFT ? R.layout.mdrawer_layout : R.layout.lr_drawers_layout;
    }

    /**
     * Führt das Content-Setup durch:
     * 1. Drawer-Layout auswählen
     * 2. Content inflaten
     * 3. Fragments aufsetzen (Wort-Navigator + Übersetzung)
     */
    private void setupContentLayout() {
        // The drawer shell is inflated without a parent. The dictionary-specific layout is then
        // attached inside its content_frame.
        View main = getLayoutInflater().inflate(getDrawerLayoutRes(), null);
        getLayoutInflater().inflate(BrandSpecs.getInstance().getDictionaryLayout(productTheme.getCurrentDictionary()), (ViewGroup) main.findViewById(R.id.content_frame), true);
        BrandSpecs.getInstance().applyStyle(this);

        // Called before setContentView so tagged action-bar views start with the right visibility.
        onDrawerStateChanged();

        getSupportActionBar().show();

        setContentView(main);

        FragmentManager fm = getSupportFragmentManager();
        wordsFragment = (WordsFragment) fm.findFragmentById(R.id.words_fragment_in);
        FragmentTransaction transaction = fm.beginTransaction();
        // A words fragment restored by the fragment manager is removed and replaced by a fresh
        // one, so only one sits in the container.
        if (wordsFragment != null) {
            transaction.remove(wordsFragment);
        }
        wordsFragment = BrandSpecs.getInstance().createWordsFragment(this, productTheme.getCurrentDictionary());
        transaction.add(R.id.words_fragment_in, wordsFragment, "wordsFragment");
        // commitAllowingStateLoss does not throw if the state was already saved, but the
        // transaction may then be lost on restore.
        transaction.commitAllowingStateLoss();
        // May be null in layouts without a translation pane; the key, search and result handlers
        // check for that.
        translationFragment = (TranslationFragment) fm.findFragmentById(R.id.translation_fragment);

        updateDrawerLock(main);

        if (!BrandSpecs.getInstance().hasCustomActionBarIcon(this)) {
            getSupportActionBar().setIcon(LaunchApplication.getCurrentProduct().getIconResId());
        }
    }

    /**
     * Passt die Inhaltsansicht an die Ressourcen an, sofern ein Wörterbuch geladen ist.
     */
    private void applyResourceLabels() {
        if (engineController != null && engineController.isDictionaryLoaded()) {
            // Called on configuration changes so the padding follows the new resources.
            DeviceUtils2.applyContentPadding(getResources(), getContentView());
        }
    }

    // ---------------------------------------------------------------
    // Static helpers
    // ---------------------------------------------------------------

    public static Bundle createLaunchBundle(Product2 id, int direction, String word) {
        // Passes no hierarchy path and index -1, so only the product, a non-negative direction and
        // a non-null word end up in the bundle.
        return createLaunchBundle(id, direction, null, -1, word);
    }

    /**
     * Negative direction or index values and a null word are left out. The readers then keep their
     * persisted values or defaults.
     */
    public static Bundle createLaunchBundle(Product2 id, int direction, List<Integer> hierarchyPath, int index, String word) {
        Bundle b = new Bundle();
        b.putString("launch_state_product", id.code);
        if (direction >= 0)
            b.putInt("launch_state_dir", direction);
        writeHierarchyPath(b, hierarchyPath);
        if (index >= 0)
            b.putInt("launch_state_idx", index);
        if (word != null)
            b.putString("launch_state_word", word);
        return b;
    }

    /**
     * A null or empty path writes nothing. restoreHierarchyPath then yields an empty list when the
     * bundle exists.
     */
    private static void writeHierarchyPath(Bundle bundle, List<Integer> hierarchyPath) {
        if (hierarchyPath != null) {
            int pathLen = hierarchyPath.size();
            if (pathLen > 0) {
                int[] pathArr = new int[pathLen];
                for (int j = 0; j < pathLen; j++) {
                    pathArr[j] = hierarchyPath.get(j);
                }
                bundle.putIntArray("launch_state_hierarchy_path", pathArr);
            }
        }
    }

    public static boolean canShowWords(Activity activity, Product2 product) {
        // All four checks must pass. Both the default item and, for all-in-app or full-pack
        // catalogs, the full dictionary must be bundled as assets or downloaded.
        return product != null &&
                isProductAvailable(product) &&
                BaseDownloadManager.isSuccessfulIntent(activity.getIntent()) &&
                BaseDownloadManager.getInstance().getStatus(product, product.getDefaultItem()).isAnyOf(BaseDownloadManager.DownloadState.ASSETS, BaseDownloadManager.DownloadState.DOWNLOADED);
    }

    private boolean initializeScreen(Bundle savedInstanceState) {
        // The intent data, possibly null, is passed on as the referrer before any launch state is
        // read.
        LaunchApplication.getInstance().getEngine().setReferrer(getIntent().getData());

        // Must run before clearLaunchExtras, which removes the path key from the intent.
        restoreHierarchyPath(savedInstanceState);

        applyLaunchIntent(getIntent());

        // Strips the launch keys once applied, so later reads of this activity's intent see no
        // launch state.
        clearLaunchExtras(getIntent());

        boolean initialized;
        // On failure the screen is left without navigator or fragments, and onCreate skips
        // syncDrawerToggles.
        if (ensureProductLoaded()) {
            initialized = false;
        } else {
            productTheme = ListNavigator.create(this, engineController.getDictionaries());
            // The controller's current dictionary is the one on the list shown; left unset, its first use selects the default list.
            engineController.setCurrentDictionary(productTheme.getCurrentDictionary());
            // Pushes the restored path, or null when none was found, into the dictionary now
            // shown.
            applyHierarchyPath(productTheme.getCurrentDictionary());

            BrandSpecs.getInstance().prepare(LaunchApplication.getInstance().getApplicationContext());

            setupContentLayout();
            showPendingDialog();
            initialized = true;
        }

        return initialized;
    }

    private static boolean isProductAvailable(Product2 product) {
        // Catalogs that are not all-in-app or full-pack count every product as available.
        // Otherwise the full dictionary's status decides.
        return !ProductCatalog.allInAppOrFullPack() ||
                BaseDownloadManager.getInstance().getStatus(product, product.getDictionary(false)).isAnyOf(BaseDownloadManager.DownloadState.ASSETS, BaseDownloadManager.DownloadState.DOWNLOADED);
    }

    private void restoreHierarchyPath(Bundle savedInstanceState) {
        // Work out which hierarchy path to open (may have been specified in the savedInstanceState or a launch intent)
        Bundle src = savedInstanceState;
        // Saved instance state takes precedence; the intent extras are used only on a fresh start.
        if (src == null)
            src = getIntent().getExtras();
        if (src != null) {
            int[] path = null;
            if (src.containsKey("launch_state_hierarchy_path"))
                path = src.getIntArray("launch_state_hierarchy_path");
            // A bundle without the key gives an empty list. For example, saved [2, 5] becomes the
            // list [2, 5].
            int pathLen = (path != null) ? path.length : 0;
            hierarchyPath = new ArrayList<>(pathLen);
            for (int j = 0; j < pathLen; j++) {
                hierarchyPath.add(path[j]);
            }
        }
    }

    private void clearLaunchExtras(Intent intent) {
        intent.removeExtra("launch_state_product");
        intent.removeExtra("launch_state_dir");
        intent.removeExtra("launch_state_hierarchy_path");
        intent.removeExtra("launch_state_idx");
        intent.removeExtra("launch_state_word");
        intent.removeExtra("KEY_BUNDLE_PENDING");
        intent.removeExtra("KEY_BUNDLE_URI_LINK");
    }

    private void applyLaunchIntent(Intent incomingIntent) {
        // The router's product extra is preferred over the key written by createLaunchBundle.
        String productId = incomingIntent.getStringExtra(LaunchRouter.productIdExtra);
        if (productId == null)
            productId = incomingIntent.getStringExtra("launch_state_product");
        if (productId != null) {
            Product2 product = ProductCatalog.getInstance().getProduct(productId);
            // An unknown product id skips the launch state, the last-launch record and the
            // open-path check.
            if (product != null) {
                // Re-open the product unless told not to and it is already the current one
                if (!incomingIntent.hasExtra("dont_reopen_engine") ||
                        product != LaunchApplication.getCurrentProduct())
                    LaunchTarget.openSource(product, false);
                restoreLaunchState();

                // Records this screen and product as the last launch.
                LastLaunchStore.saveLastLaunch(LastLaunchStore.Screen.WORDS, productId);

                // Check for path in intent so that you can open certain items
                handleOpenPath();
            }
        }
    }

    @Override
    protected void onDrawerStateChanged() {
        super.onDrawerStateChanged();
        BrandSpecs.DrawerMode drawerMode = BrandSpecs.getInstance().getDrawerMode((Context) this);
        // Only these two drawer modes place tagged views in the action bar's custom view.
        if (drawerMode == BrandSpecs.DrawerMode.RIGHT_DRAWER || drawerMode == BrandSpecs.DrawerMode.ACTION_BAR) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                View actionBarView = actionBar.getCustomView();
                if (actionBarView != null) {
                    // "open" is true when no drawer is open. Views tagged "hide_on_drawer_open"
                    // are then shown and the bar takes focus; otherwise they are GONE.
                    boolean open = !isAnyDrawerOpen();
                    ClipboardUtils.setTaggedVisibility(actionBarView, "hide_on_drawer_open", open ? View.VISIBLE : View.GONE);
                    if (open)
                        actionBarView.requestFocus();

                }
            }
        }
    }

    @Override
    public DrawerMenuItem getItemType() {
        // Throws if there is no current product. Products not available locally (not under My Dictionaries) return no drawer item.
        return LaunchApplication.getCurrentProduct().isAvailableLocally() ? DrawerMenuItem.MY_DICTIONARIES_PRODUCT : null;
    }

    public boolean checkLicense() {
        // True only when a non-empty hierarchy path was restored from saved state or the launch
        // intent.
        return hierarchyPath != null && !hierarchyPath.isEmpty();
    }

    @Override
    public void selectItem(DrawerItem item) {
        // The selected item is ignored; only the title is refreshed.
        updateTitle();
    }

    public void applyHierarchyPath(Dictionary dictionary) {
        if (dictionary != null) {
            dictionary.setPath(hierarchyPath);
        }
    }

    @Override
    public boolean handleMenuItem(MenuItem item) {
        boolean itemHandled = true;
        switch (item.getItemId()) {
            case R.id.direction: {
                // The direction is the active list: the one whose languages run the other way than
                // the last one used. The dictionary then opens on it.
                DictionaryKey last = new ListNavigator(engineController.getDictionaries()).getCurrentDictionary().getDirection();
                SearchSettings.setActiveListIndex(engineController.getDictionaries().findListId(new DictionaryKey(last.getSecond(), last.getFirst())));
            }
            // The direction case has no break, so it continues here and relaunches this activity
            // on the newly active list. The reopen flag skips reopening the engine when the
            // product is already current.
            case R.id.dictionary: {
                Intent newIntent = new Intent(this, WordsActivity.class)
                        .putExtra("drawer_navigation_method", BrandSpecs.OpenMode.AS_CHILD_ACTIVITY)
                        .putExtra("dont_reopen_engine", true);
                DrawerActions.launch(this, newIntent);
                break;
            }
            case R.id.home_screen_shortcut:
                AppUtils.addHomeShortcut(this, LaunchApplication.getCurrentProduct());
                break;
            case R.id.favorites:
                // With favourites import enabled, the dialog's action opens favourites; otherwise
                // they open directly. Each child screen gets the PRODUCT mode as extra "w".
                if (BrandSpecs.getInstance().isFavouritesImportEnabled()) {
                    new ImportFavouritesDialog(this, new ImportFavouritesDialog.ImportDialogCallback() {
                        @Override
                        public void onAction() {
                            WordsActivity.this.startActivity(new Intent(WordsActivity.this, FavoritesActivity.class).putExtra("w", WordsActivity.this.getMode()));
                        }

                        @Override
                        public String getActionText() {
                            return ImportFavouritesDialog.getOpenText();
                        }
                    }).show();
                } else {
                    startActivity(new Intent(this, FavoritesActivity.class).putExtra("w", getMode()));
                }
                break;
            case R.id.history:
                startActivity(new Intent(this, HistoryActivity.class).putExtra("w", getMode()));
                break;
            case R.id.hide_settings:
                startActivity(new Intent(this, SettingsHideBlocksActivity.class).putExtra("w", getMode()));
                break;
            case R.id.wissenwertes:
                List<WissenwertesActivity.WissenwertesItem> items = BrandSpecs.getInstance().getWissenwertesItems(engineController);
                // Exactly one non-folder item opens its list's first word straight in a
                // translation view, with actions, swiping and running heads switched off and the
                // headword as title. Any other case opens the Wissenwertes list.
                if ((items.size() == 1) && items.get(0).isFolder == false) {
                    Bundle translationFragmentArguments = new Bundle();
                    Bundle flags = new Bundle();
                    WordItem item1 = engineController.getDictionaryById(items.get(0).listIndex).enterFolder(-1).getWordItem(null, 0, false, false);
                    item1.withBookmarked(false);
                    flags.putBoolean("flag_no_actions", true);
                    flags.putString("flag_title", item1.getHeadword());
                    flags.putBoolean("flag_no_swipe_no_running_heads", true);
                    translationFragmentArguments.putBundle("flags", flags);
                    AppUtils.startTranslation(this, AppUtils.buildItemBundleWith(item1.copy(), translationFragmentArguments));
                } else {
                    WissenwertesActivity.start(this, getMode(), null);
                }
                break;
            // Unhandled ids return false so the caller can process them.
            default:
                itemHandled = false;
                break;
        }
        return itemHandled;
    }

    @Override
    protected DrawerLayout getDrawerLayout(int position) {
        // Position 0 is the superclass drawer. A second drawer exists only with LEFT_AND_RIGHT
        // alignment; any other position or alignment yields null.
        if (position == 0)
            return super.getDrawerLayout(position);
        else if (position == 1 && BrandSpecs.getInstance().getTextAlign() == BrandSpecs.TextAlignment.LEFT_AND_RIGHT)
            return (DrawerLayout) findViewById(R.id.second_drawer_layout);
        else return null;
    }

    @Override
    protected View getDrawerView(int position) {
        // Mirrors getDrawerLayout: the right drawer view only for position 1 with LEFT_AND_RIGHT
        // alignment.
        if (position == 0)
            return super.getDrawerView(position);
        else if (position == 1 && BrandSpecs.getInstance().getTextAlign() == BrandSpecs.TextAlignment.LEFT_AND_RIGHT)
            return findViewById(R.id.right_drawer);
        else return null;
    }

    // ---------------------------------------------------------------
    // Lifecycle / Override-Methoden
    // ---------------------------------------------------------------

    @Override
    public ActionBarActivity.ActivityMode getMode() {
        // Passed as extra "w" to every child screen started from the menu.
        return ActionBarActivity.ActivityMode.PRODUCT;
    }

    @Override
    protected String getScreenName() {
        return DeviceUtils2.isTwoPanes() ? "Word List + Article" : "Word List";
    }

    @Override
    protected void applyBranding() {
        super.applyBranding();
        // Decoration runs only if a decorator exists, decoration is enabled and the layout
        // contains activity_content.
        if (BrandSpecs.getInstance().getSettingsDecorator() != null && BrandSpecs.getInstance().isContentDecorationEnabled()) {
            if (findViewById(R.id.activity_content) != null) {
                BrandSpecs.getInstance().getSettingsDecorator().decorateContainer(findViewById(R.id.activity_content));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The words fragment gets each result first; the translation fragment sees it only when
        // the words fragment did not handle it.
        final boolean isWords = wordsFragment.handleActivityResult(this, requestCode, resultCode, data);
        if (!isWords && translationFragment != null) {
            translationFragment.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the menu and padding for the new configuration instead of relying on activity
        // recreation.
        supportInvalidateOptionsMenu();
        applyResourceLabels();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (initializeScreen(savedInstanceState)) {
            syncDrawerToggles();
        }

        // These two calls run whether or not initialization succeeded.
        NewsTargeting.updateRegistration();

        onTrialExpired();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean visible = super.onCreateOptionsMenu(menu);
        if (engineController != null) {
            // With an engine present, the menu is shown only if a dictionary is loaded. Without
            // one, the superclass result alone decides.
            visible &= engineController.isDictionaryLoaded();
        }
        if (visible) {
            BrandSpecs.getInstance().createOptionsMenu(this, menu, engineController, productTheme);
        }
        return visible;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handlers are tried in order: activity back handling, translation pane, word list, then
        // default dispatch. The first to return true stops the chain.
        return handleBackKey(keyCode, event) ||
                translationFragment != null && translationFragment.handleBackKey(keyCode, event) ||
                wordsFragment != null && wordsFragment.handleKeyDown(keyCode, event) ||
                dispatchKeyDown(keyCode, event);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Hides the soft keyboard opened from the word list before the menu appears.
        AppUtils.hideKeyboard(wordsFragment.getView());
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back by restoreHierarchyPath on recreation in preference to the intent.
        writeHierarchyPath(outState, hierarchyPath);
    }

    @Override
    public boolean onSearchRequested() {
        if (translationFragment != null) {
            return translationFragment.toggleFind();
        } else {
            // Without a translation pane the search request is consumed and nothing happens.
            return true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start. The pending OPEN_MANAGE action is consumed before navigating, so
        // it fires once.
        if (NavDrawerController.PendingAction.isPending(NavDrawerController.PendingAction.OPEN_MANAGE)) {
            NavDrawerController.PendingAction.takePending();
            DrawerActions.navigate(null, this, DrawerMenuItem.MY_DICTIONARIES_MANAGE);
        }
    }

    @Override
    protected void updateTitle() {
        // Skipped until initializeScreen has built the navigator.
        if (productTheme != null) {
            BrandSpecs.getInstance().setupBar(productTheme.getCurrentDictionary(), getSupportActionBar(), this);
            if (BrandSpecs.getInstance().needsMenuRefresh())
                supportInvalidateOptionsMenu();
        }
    }

    @Override
    public int drainPendingResults() {
        // Tests the same LEFT alignment as getDrawerLayoutRes: 1 for the single-drawer layout, 2
        // otherwise.
        return BrandSpecs.getInstance().getTextAlign() == BrandSpecs.TextAlignment.LEFT ? 1 : 2;
    }
}
