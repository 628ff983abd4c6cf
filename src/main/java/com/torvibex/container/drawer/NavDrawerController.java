/*
 * Builds and drives the app's left navigation drawer. It assembles DrawerItem groups from catalog,
 * brand, feature and session state, binds them to an ExpandableListView through a new
 * DrawerAdapter and DrawerClickListener, and reacts to open and close through an
 * ActionBarDrawerToggle. Purchase, restore and product-list callbacks and the account listener
 * rebuild the list through initList, most of them after refreshDrawer. onResume registers those
 * listeners and onPause removes them, so the two are meant to be called in pairs. The nested
 * PendingAction enum keeps one process-wide pending action with an optional value, and can store
 * an action's ordinal in a Bundle.
 */
package com.torvibex.container.drawer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.DeviceIdChecker;
import com.torvibex.container.DialogFactory;
import com.torvibex.container.FontHelper;
import com.torvibex.container.PurchaseManager;
import com.torvibex.container.RestoreManager;
import com.torvibex.container.SerialActivationManager;
import com.torvibex.container.SubscriptionDrawer;
import com.torvibex.container.account.AccountManager2;
import com.torvibex.container.account.StateListener;
import com.torvibex.container.catalog.FeatureFlag;
import com.torvibex.container.catalog.FilterManager;
import com.torvibex.container.catalog.GameType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Class for manage stateful elements in navigation drawer.
 */
public class NavDrawerController implements PurchaseManager.PurchaseListener,
        RestoreManager.RestoreResultListener, SerialActivationManager.ActivationListener {

    public final DrawerLayout drawerLayout;
    public final ExpandableListView listView;
    public final ActionBarActivity activity;
    /**
     * Shared empty, unmodifiable list returned by buildTopItems and buildBottomItems. Subclasses
     * add their own items by overriding those methods, because adding to this list throws
     * UnsupportedOperationException.
     */
    protected final List<DrawerItem> rootItems = Collections.unmodifiableList(Collections
            .<DrawerItem>emptyList());
    public final ActionBarDrawerToggle toggle;
    /**
     * Item handed back to the host by restoreActionBar and refreshDrawer. It starts null.
     */
    DrawerItem currentItem;
    DrawerAdapter adapter;
    private DrawerClickListener listHandler;
    /**
     * Set when the drawer closed by running a queued Runnable instead of restoring the action bar.
     * onDataChanged then does that restore once and clears the flag.
     */
    private boolean pendingClose;
    private DrawerOpenListener drawerOpenListener;
    private DrawerStateListener stateListener;
    /**
     * Registered only when the catalog has an account. Every callback rebuilds the list. isSyncing
     * and hasPendingPurchases always answer false, so the callers see no sync or pending purchase
     * from here.
     */
    private StateListener productListener = new StateListener() {
        @Override
        public void onRefresh() {
            refreshDrawer();
            initList();
        }

        @Override
        public void onProductsChanged(List<Product2> products, List<Product2> filteredProducts) {
            refreshDrawer();
            initList();
        }

        @Override
        public boolean isSyncing() {
            refreshDrawer();
            initList();
            return false;
        }

        @Override
        public boolean hasPendingPurchases() {
            initList();
            return false;
        }
    };

    protected NavDrawerController(NavDrawerActivity activity, View v) {
        this.activity = activity;
        drawerLayout = (DrawerLayout) v.findViewById(R.id.drawer_layout);
        // The drawer starts locked closed so it cannot be swiped open before refreshDrawer unlocks
        // it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        listView = (ExpandableListView) v.findViewById(R.id.left_drawer);
        initList();

        toggle = createToggle(activity);
        drawerLayout.setDrawerListener(toggle);
    }

    /**
     * Runs after the drawer closes with no queued action. It reselects the current item in the
     * host and invalidates the options menu so the menu reflects the closed drawer. The activity
     * must implement DrawerHost, or the cast throws ClassCastException.
     */
    private void restoreActionBar() {
        activity.getSupportActionBar().setDisplayUseLogoEnabled(false);
        ((DrawerHost) activity).selectItem(currentItem);
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * True only with an account-based catalog and either several products or a single current
     * product that is not stored locally. Example: account present, single product, already local
     * gives false.
     */
    private boolean isPurchaseRequired() {
        return ProductCatalog.getInstance().hasAccount()
                && (!ProductCatalog.getInstance().hasSingleProduct() || !LaunchApplication.getCurrentProduct().isAvailableLocally());
    }

    /**
     * The open description resource is looked up from the brand's name for it; the close
     * description is passed as 0.
     */
    private ActionBarDrawerToggle createToggle(final NavDrawerActivity activity) {
        return new ActionBarDrawerToggle(activity, drawerLayout,
                ResourceUtils.getValueResourceId(activity, BrandSpecs.getInstance().getDrawerOpenDescription()), 0) {
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                if (stateListener != null) {
                    stateListener.onDrawerStateChanged(newState);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                BrandSpecs.getInstance().applyDrawerBranding(drawerView, (ActionBarActivity) activity);
                activity.supportInvalidateOptionsMenu();
                activity.onDrawerOpened(drawerView);
                notifyAdapter();
                if (drawerOpenListener != null) {
                    drawerOpenListener.onDrawerVisibilityChanged(true);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // A Runnable stored in the list view's tag is an action queued for after the
                // drawer closes. It runs once and the tag is cleared so it cannot repeat. The
                // action-bar restore is then deferred to onDataChanged through pendingClose.
                if (listView.getTag() instanceof Runnable) {
                    ((Runnable) listView.getTag()).run();
                    listView.setTag(null);
                    pendingClose = true;
                } else {
                    restoreActionBar();
                }
                activity.onDrawerClosed(drawerView);
                // Listener notification and rebranding are skipped while the activity is
                // finishing.
                if (!activity.isFinishing()) {
                    if (drawerOpenListener != null) {
                        drawerOpenListener.onDrawerVisibilityChanged(false);
                    }
                    BrandSpecs.getInstance().applyDrawerBranding(drawerView, activity);
                }
            }
        };
    }

    /**
     * Single-product catalogs get the SubscriptionDrawer subclass; all others get this base
     * controller.
     */
    public static NavDrawerController create(NavDrawerActivity activity, View v) {
        return ProductCatalog.getInstance().hasSingleProduct() ?
                new SubscriptionDrawer(activity, v) : new NavDrawerController(activity, v);
    }

    /**
     * The brand font is applied only when the brand defines one. A negative item height leaves the
     * container's minimum height unchanged, and zero or more becomes the minimum.
     */
    public static void applyBranding(View container, TextView view, Context context) {
        //  apply special font
        FontManager.FontInfo fontInfo = BrandSpecs.getInstance().getBaseFontInfo(false, false);
        if (fontInfo != null) {
            FontHelper.TypefaceApplier.applyTypeface(view, FontManager.loadTypeface(context.getAssets(), fontInfo.fileName));
        }
        // apply item height
        int i_dp = BrandSpecs.getInstance().getDrawerItemHeight(context);
        if (i_dp >= 0) {
            container.setMinimumHeight(i_dp);
        }
    }

    /**
     * Each call builds a new adapter from buildItems, so all items are recreated. One
     * DrawerClickListener handles group clicks, expands, collapses and child clicks. notifyAdapter
     * and refreshIfStudy act on whichever adapter was set last.
     */
    private void initList() {
        listView.setAdapter(adapter = createAdapter());
        listHandler = new DrawerClickListener(this, listView, adapter);
        listView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        listView.setOnGroupClickListener(listHandler);
        listView.setOnGroupExpandListener(listHandler);
        listView.setOnGroupCollapseListener(listHandler);
        listView.setOnChildClickListener(listHandler);
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    protected void onContextReady(Context context) {
    }

    protected void setupActivity(ActionBarActivity activity) {
        DialogFactory.showProgressDialog(activity);
    }

    public void setDrawerOpenListener(DrawerOpenListener drawerOpenListener) {
        this.drawerOpenListener = drawerOpenListener;
    }

    public void setStateListener(DrawerStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void onPurchased(Product2 product2) {
        if (BrandSpecs.getInstance().hasPurchaseAction()) {
            BrandSpecs.getInstance().runPurchaseAction();
        }
        refreshDrawer();
        initList();
    }

    @Override
    public void onRestoreChanged(HashSet<Product2> hashSet, ArrayList<Product2> arrayList) {
        refreshDrawer();
        initList();
    }

    @Override
    public void onProductsChanged(LinkedList<Product2> filteredProducts2) {
        refreshDrawer();
        initList();
    }

    /**
     * The answer comes from NavigationSelector. refreshDrawer calls this but ignores the result.
     */
    protected boolean canOpen() {
        return NavigationSelector.selectByState(this);
    }

    /**
     * Always returns one group, even with no children. It has one child per product from
     * getProductsByType, then Manage if anything is owned, then Restore unless every product is
     * in-app or a full pack.
     */
    protected Collection<? extends DrawerItem> buildMyDictionaries() {
        DrawerItem item = new DrawerItem(DrawerMenuItem.MY_DICTIONARIES);

        LinkedList<Product2> allProducts = ProductCatalog.getProductsByType();

        if (!allProducts.isEmpty()) {
            for (Product2 product2 : allProducts) {
                item.addChild(new DrawerItem(DrawerMenuItem.MY_DICTIONARIES_PRODUCT, product2));
            }
        }

        if (ProductCatalog.hasOwnedProduct()) {
            item.addChild(new DrawerItem(DrawerMenuItem.MY_DICTIONARIES_MANAGE));
        }

        if (!ProductCatalog.allInAppOrFullPack()) {
            item.addChild(new DrawerItem(DrawerMenuItem.MY_DICTIONARIES_RESTORE, null,
                    AppUtils.getRestorePurchasesLabel(activity)));
        }

        return Collections.singletonList(item);
    }

    /**
     * Children are added in a fixed order, each guarded by its own condition. Software info is
     * inserted last, at index 0 if the brand wants it first or at the current size otherwise.
     * Example: with policy, help, news, report and rate present, the size is 5, so software info
     * goes to index 5 and ends up last.
     */
    protected Collection<? extends DrawerItem> buildInfoItems() {
        DrawerItem fat = new DrawerItem(DrawerMenuItem.INFO);

        if (FeatureFlag.getEnabledStartActions().contains(FeatureFlag.FeatureAction.SHOW_POLICY_DRAWER)) {
            fat.addChild(new DrawerItem(DrawerMenuItem.INFO_PRIVACY_POLICY));
        }

        if (BrandSpecs.getInstance().getEulaFiles().length > 0) {
            fat.addChild(new DrawerItem(DrawerMenuItem.INFO_EULA));
        }

        boolean addHelp = !TextUtils.isEmpty(ProductCatalog.getInstance().getHelpText());
        if (addHelp) {
            fat.addChild(new DrawerItem(DrawerMenuItem.INFO_HELP));
        }

        if (ProductCatalog.getInstance().hasIrrVerbsBranding() && AppUtils.isActiveDictionaryReady()) {
            fat.addChild(new DrawerItem(DrawerMenuItem.IRREGULAR_VERBS));
        }

        fat.addChild(new DrawerItem(DrawerMenuItem.INFO_NEWS))
                .addChild(new DrawerItem(DrawerMenuItem.INFO_REPORT_PROBLEM));

        fat.addChild(new DrawerItem(DrawerMenuItem.INFO_RATE_APP));

        if (!TextUtils.isEmpty(ProductCatalog.getInstance().getHelpUrl())) {
            fat.addChild(new DrawerItem(DrawerMenuItem.INFO_ADDITIONAL_BRAND_WEB));
        }

        int index = BrandSpecs.getInstance().isSoftwareInfoFirst() ? 0 : fat.children.size();
        fat.addChild(index, new DrawerItem(DrawerMenuItem.INFO_SOFTWARE));

        return Collections.singletonList(fat);

    }

    /**
     * Returns nothing when every product is in-app or a full pack. Otherwise it returns one group,
     * which gets one child per available filter state when the brand shows states. The
     * BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS filter is always left out.
     */
    protected Collection<? extends DrawerItem> buildFindItems() {
        if (ProductCatalog.allInAppOrFullPack()) {
            return Collections.emptyList();
        }

        DrawerItem find = new DrawerItem(DrawerMenuItem.FIND_DICTIONARY);

        if (BrandSpecs.getInstance().showFindDictionaryStates()) {
            for (FilterManager.FilterKind kind : FilterManager.getInstance().getAvailableFilters()) {

                if (kind == FilterManager.FilterKind.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS)
                {
                    continue;
                }

                //add state filter menu item
                find.addChild(new DrawerItem(DrawerMenuItem.FIND_DICTIONARY_STATE, kind));
            }
        }

        return Collections.singletonList(find);
    }

    /**
     * Returns an empty list or a single item. The item needs the section not hidden by the brand,
     * a dictionary that can be opened, and at least one Wissenwertes entry for the current
     * session.
     */
    protected Collection<? extends DrawerItem> buildDidYouKnowItems() {
        List<DrawerItem> list = new ArrayList<>();

        if (!BrandSpecs.getInstance().isWissenwertesHidden() && AppUtils.canOpenDictionary()) {
            if (!BrandSpecs.getInstance().getWissenwertesItems(LaunchApplication.getInstance().getOrCreateSession()).isEmpty()) {
                list.add(new DrawerItem(DrawerMenuItem.WISSENSWERTES));
            }
        }

        return list;
    }

    /**
     * The drawer is refreshed before the listeners are registered. It opens on start when the
     * brand asks for that, except when device-id checking is enabled and this device is already
     * known.
     */
    public void onResume() {
        refreshDrawer();
        SerialActivationManager.getInstance().addListener(this);
        RestoreManager.getInstance().addListener(this);
        PurchaseManager.getInstance().addListener(this);
        if (ProductCatalog.getInstance().hasAccount()) {
            AccountManager2.getInstance().getListeners().addListener(productListener);
        }
        if (BrandSpecs.getInstance().openDrawerOnStart((Activity) activity) && !(DeviceIdChecker.isEnabled() && DeviceIdChecker.isKnownDevice(activity))) {
            drawerLayout.openDrawer(Gravity.START);
        }

    }

    /**
     * Removes the same listeners onResume added. The account check is repeated so removal matches
     * registration.
     */
    public void onPause() {
        SerialActivationManager.getInstance().removeListener(this);
        RestoreManager.getInstance().removeListener(this);
        PurchaseManager.getInstance().removeListener(this);
        if (ProductCatalog.getInstance().hasAccount()) {
            AccountManager2.getInstance().getListeners().removeListener(productListener);
        }
        listHandler = null;
    }

    /**
     * Invalidates the adapter and finishes an action-bar restore deferred by onDrawerClosed.
     */
    public void onDataChanged() {
        adapter.notifyDataSetInvalidated();
        if (pendingClose) {
            pendingClose = false;
            restoreActionBar();
        }
    }

    /**
     * Refreshes only when the current adapter holds a history, favorites or flashcard item.
     */
    public void refreshIfStudy() {
        if (adapter.hasItemOfType(DrawerMenuItem.HISTORY, DrawerMenuItem.FAVORITES, DrawerMenuItem.FLASHCARD)) {
            refreshDrawer();
        }
    }

    /**
     * Unlocks the drawer and turns on home-as-up, then re-expands the selected groups and
     * reselects the current item. It does not rebuild the adapter, so callers that need new items
     * also call initList. It does nothing while the activity is finishing.
     */
    public void refreshDrawer() {
        if (!activity.isFinishing()) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            activity.getSupportActionBar().setDisplayUseLogoEnabled(false);
            activity.getSupportActionBar().setHomeButtonEnabled(true);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            updateHeader();
            canOpen();
            ((DrawerHost) activity).selectItem(currentItem);
        }
    }

    protected DrawerAdapter createAdapter() {
        return new DrawerAdapter(this, buildItems());
    }

    protected void updateHeader() {
        NavigationSelector.expandSelectedGroups(this);
    }

    /**
     * An empty list and a list of two or more both throw IllegalStateException.
     */
    protected Product2 getSingleProduct() {
        List<Product2> products = ProductCatalog.getInstance().getProducts2();
        if (1 != products.size()) {
            throw new IllegalStateException("Standalone must contains only one product");
        }
        return products.get(0);
    }

    /**
     * The order of these calls fixes the top-to-bottom order in the drawer. Any builder may
     * contribute zero items.
     */
    protected ArrayList<DrawerItem> buildItems() {
        ArrayList<DrawerItem> items = new ArrayList<>();

        items.addAll(buildMyDictionaries());
        items.addAll(buildTopItems());
        items.addAll(buildFavoritesItems());
        items.addAll(buildHistoryItems());
        items.addAll(buildStudyItems());
        items.addAll(buildDidYouKnowItems());
        items.addAll(buildFindItems());
        items.addAll(buildSerialItems());
        items.addAll(buildIvsLoginItems());
        items.addAll(buildSettingsItems());
        items.addAll(buildInfoItems());
        items.addAll(buildBottomItems());
        return items;
    }

    protected Collection<? extends DrawerItem> buildTopItems() {
        // you can add some subclass-spec items here
        return rootItems;
    }

    protected Collection<? extends DrawerItem> buildBottomItems() {
        return rootItems;
    }

    protected Collection<? extends DrawerItem> buildSettingsItems() {
        return Collections.singletonList(new DrawerItem(DrawerMenuItem.SETTINGS));
    }

    /**
     * Example: purchase required, check disabled and activateNow true gives no item. The same case
     * with activateNow false adds the login item with false. With the check enabled, the item is
     * always added, carrying activateNow.
     */
    protected Collection<? extends DrawerItem> buildIvsLoginItems() {
        List<DrawerItem> result = new ArrayList<>();
        if (isPurchaseRequired()) {
            boolean activateNow = AccountManager2.getInstance().needsAccountCheck((Context) activity);
            if (AccountManager2.getInstance().isCheckEnabled() || !activateNow) {
                result.add(new DrawerItem(DrawerMenuItem.IVS_LOGIN, activateNow));
            }
        }
        return result;
    }

    protected Collection<? extends DrawerItem> buildSerialItems() {
        List<DrawerItem> result = new ArrayList<>();

        if (ProductCatalog.getInstance().needsTextSerial()) {
            result.add(new DrawerItem(DrawerMenuItem.FIND_DICTIONARY_SERIAL));
        }

        return result;
    }

    protected Collection<? extends DrawerItem> buildHistoryItems() {
        List<DrawerItem> simpleList = new ArrayList<>();

        if (AppUtils.canOpenDictionary()) {
            simpleList.add(new DrawerItem(DrawerMenuItem.HISTORY));
        }

        return simpleList;
    }

    protected Collection<? extends DrawerItem> buildFavoritesItems() {
        List<DrawerItem> simpleList = new ArrayList<>();

        if (AppUtils.canOpenDictionary()) {
            simpleList.add(new DrawerItem(DrawerMenuItem.FAVORITES));
        }

        return simpleList;
    }

    /**
     * The study group appears only when a dictionary is available, the session is idle, and at
     * least one child was added. Game types other than the three handled cases add nothing.
     */
    protected Collection<? extends DrawerItem> buildStudyItems() {
        List<DrawerItem> items = new ArrayList<>();

        if (CoreController.ProductType.detect().isDictionaryAvailable() && LaunchApplication.getInstance().isSessionIdle()) {
            DrawerItem study = new DrawerItem(DrawerMenuItem.STUDY);
            if (BrandSpecs.getInstance().hasFlashcards()) {
                study.addChild(new DrawerItem(DrawerMenuItem.FLASHCARD));
            }

            for (GameType type : LaunchApplication.getCurrentProduct().getAvailableGames(activity)) {
                // obey available games set
                switch (type) {
                    case PONS:
                        study.addChild(new DrawerItem(DrawerMenuItem.PONS_GAMES));
                        break;
                    case HANGMAN:
                        study.addChild(new DrawerItem(DrawerMenuItem.HANGMAN));
                        break;
                    case SPELLING:
                        study.addChild(new DrawerItem(DrawerMenuItem.SPELLING_GAME));
                        break;
                }
            }

            if (study.hasChildren()) {
                items.add(study);
            }
        }

        return items;
    }

    public NavDrawerController openDrawer() {
        drawerLayout.openDrawer(listView);
        return this;
    }

    public void notifyAdapter() {
        adapter.notifyDataSetInvalidated();
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(listView);
    }

    /**
     * Pending actions travel in two ways. A Bundle carries only the action's ordinal, while
     * pendingValue keeps an action with a value in a static field shared by the whole process.
     */
    public enum PendingAction {
        SELECT_PRODUCT, OPEN_PRODUCT_DESCRIPTION, INITIATE_BUY_PRODUCT, NOTIFICATION_NEWS, OPEN_PATH, OPEN_CROSS_REF, SHOW_DIALOG, OPEN_MANAGE;

        private static Pair<PendingAction, ?> pendingValue;

        /**
         * Writes into the given bundle, changing it, or into a new one if it is null. Because the
         * ordinal is stored, reordering the constants changes what stored bundles mean.
         */
        public static Bundle putPending(Bundle data, PendingAction action) {
            Bundle result = (data != null) ? data : new Bundle();
            result.putInt("KEY_BUNDLE_PENDING", action.ordinal());
            return result;
        }

        /**
         * Returns the stored pair and clears it, so a second call returns null until something is
         * set again. The cast is unchecked, so a T other than the stored value's type fails only
         * where the value is used.
         */
        public static <T> Pair<PendingAction, T> takePending() {
            if (pendingValue != null) {
                @SuppressWarnings("unchecked")
                Pair<PendingAction, T> localCopy = (Pair) pendingValue;
                pendingValue = null;
                return localCopy;
            }
            return null;
        }

        /**
         * The default -1 matches no ordinal and gives null. Any exception, such as from a null
         * bundle, also gives null.
         */
        public static PendingAction readPending(Bundle data) {
            try {
                int id = data.getInt("KEY_BUNDLE_PENDING", -1);
                for (PendingAction action : values()) {
                    if (action.ordinal() == id) {
                        return action;
                    }
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        public static void setPendingPair(Pair<PendingAction, ?> p) {
            pendingValue = p;
        }

        public static <T> void setPending(PendingAction action, T value) {
            setPendingPair(new Pair<>(action, value));
        }

        /**
         * True if the stored action equals any argument. It does not clear the stored pair, and
         * with no arguments it returns false.
         */
        public static boolean isPending(PendingAction... actions) {
            if (pendingValue != null) {
                for (PendingAction action : actions) {
                    if (action == pendingValue.first) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public static interface DrawerOpenListener {
        void onDrawerVisibilityChanged(boolean visible);
    }

    public static interface DrawerStateListener {
        public void onDrawerStateChanged(int stateChanged);
    }

    /**
     * The activity must implement this, because restoreActionBar and refreshDrawer cast it.
     */
    public interface DrawerHost {
        public void selectItem(DrawerItem item);

        public DrawerMenuItem getItemType();
    }
}
