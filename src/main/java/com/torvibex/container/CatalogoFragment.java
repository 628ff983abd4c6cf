/*
 * Shows the product catalog as a list that works in one of two modes: NORMAL for browsing, or
 * MANAGE for handling downloaded bases. onCreate() fixes the mode through initMode(), and
 * onViewCreated() builds the list through loadProducts(). The list rebuilds in full through
 * reload() or redraws in place through refreshList(). Between onStart() and onStop() the fragment
 * listens to the purchase, restore, subscription, activation, media and download managers, and
 * their callbacks feed those same two paths. A long press in MANAGE mode opens a contextual action
 * mode over a shared selection set. Its menu items and the options menu go through the same
 * onOptionsItemSelected() switch. The inline manage footer is built by a static helper that
 * reports changes back through refreshAction.
 */
package com.torvibex.container;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.component.http_downloader.DownloadListener;
import com.torvibex.component.http_downloader.DownloadTask;
import com.torvibex.component.http_downloader.StorageStats;
import com.torvibex.container.account.AccountManager2;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.FeatureFlag;
import com.torvibex.container.catalog.FilterManager;
import com.torvibex.container.catalog.LanguageManager;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.dialogs.CommonDialogCharSequence;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.dialogs.ManageBasesDialog;
import com.torvibex.container.drawer.DrawerActions;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.filter.ItemGroup;
import com.torvibex.container.launch.LastLaunchStore;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.container.util.TextFormatter;
import com.torvibex.container.view.BadgeViewHolder;
import com.torvibex.container.view.DownloadButtonHolder;
import com.torvibex.container.view.ItemViewHolder;
import com.torvibex.container.view.LabelViewHolder;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.security.trial.TrialManager;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.DictionaryVendors;
import com.evrivo.preferences.Preferences;
import com.evrivo.widget.DownloadButton;
import com.evrivo.widget.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Catalog screen fragment listing products. The mode (NORMAL or MANAGE) decides the filter, the
 * inline edit buttons and the long-click selection. The fragment registers with the shared
 * managers only while it is running, between onStart() and onStop().
 */
public class CatalogoFragment extends Fragment implements AdapterView.OnItemClickListener, BaseDownloadManager.PausableListener,
        PurchaseManager.PurchaseListener, PurchaseCheckManager.PurchaseListener, SubscriptionManager.TrialListener, RestoreManager.RestoreResultListener,
        MediaMountWatcher.MediaListener, SerialActivationManager.ActivationListener {

    /**
     * Holds the most recently created instance. onDestroy() uses it so that only the latest instance
     * cancels the shared purchase, restore, activation and subscription tasks; an older instance
     * being destroyed after a newer one was created must not cancel them.
     */
    private static CatalogoFragment instance;
    /**
     * Concatenating the Class object uses its toString(), so the key begins with "class " followed
     * by the qualified class name and the suffix. initMode() reads the host intent's string extra
     * under this key and compares it with the Mode constant names.
     */
    public static final String MODE_EXTRA_KEY = CatalogoFragment.class + ": extra_mode";
    /**
     * Null until initMode() runs in onCreate(); setPaused() can recompute it later. It controls
     * the edit button in each row, the language bar and long-click wiring in loadProducts(),
     * options-menu registration in onActivityCreated(), the screen passed to LastLaunchStore, and
     * the redirect in reload().
     */
    CatalogoFragment.Mode mode;
    /**
     * Replaced by a fresh adapter on every loadProducts() call. refreshAction compares its row
     * count with the filter's item count to decide between a rebuild and a plain redraw.
     */
    ArrayAdapter<Product2> adapter;
    // Forces a full reload on resume; cleared whenever the list is rebuilt.
    boolean needsReload;
    /**
     * ProductSelectionListener
     */
    private CatalogoFragment.ProductSelectionListener productListener;
    /**
     * Products picked in the action mode. This is a set, so long-pressing the same product twice
     * toggles it rather than adding a duplicate. It is created in onCreate(Bundle) and emptied when the
     * action mode is destroyed.
     */
    private HashSet<Product2> selectedProducts;
    /* Keeps reference to activity, for convenience. */
    private CatalogoActivity hostActivity;
    /**
     * The inline manage view currently attached to the list. updateFooter() keeps this reference
     * so it can remove the old footer before adding a new one; without that, each rebuild would
     * stack another footer under the list.
     */
    private View footerView;
    /**
     * Set in onActivityCreated(Bundle) from the launcher shortcut permission check. Until that has run it is
     * false, so the shortcut action stays hidden.
     */
    private boolean shortcutAllowed;
    /**
     * Drives the contextual action mode that createLongClickListener() starts. Each time the mode
     * is invalidated, the callback rebuilds the enabled state, visibility and icon of every menu
     * item from the current selection.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning true lets the action mode start with the manage_action_mode menu.
            CatalogoFragment.this.getActivity().getMenuInflater().inflate(R.menu.manage_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false, leaving the menu untouched, when the menu is empty or nothing is
            // selected. Otherwise it returns true so the updated items are shown.
            boolean menuChanged = false;
            if (menu.size() == 0 || selectedProducts.isEmpty()) return menuChanged;

            menuChanged = true;
            // The per-product checks for manage and delete use one element of the set. HashSet has
            // no defined order, so with several products selected this is whichever the iterator
            // yields first. canDelete() and canCreateShortcut() walk the whole set themselves when
            // more than one is selected.
            Product2 product = selectedProducts.iterator().next();
            // Only the DICT and SOUND components are collected for the single-product checks.
            // canDelete() adds GAME when it walks a multi-selection.
            List<Component> components = product.getItemsOfTypes(false, Component.ComponentType.DICT, Component.ComponentType.SOUND);
            Component dictionary = product.getDictionary(false);

            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                switch (item.getItemId()) {
                    case R.id.manage:
                        item.setEnabled(canManage(product, components, dictionary));
                        // applyIcon() must follow setEnabled() because it reads isEnabled() to
                        // choose between the normal and the disabled drawable.
                        applyIcon(item, R.drawable.action_mode_edit, R.drawable.action_mode_edit_dis);
                        break;
                    case R.id.delete:
                        item.setEnabled(canDelete(product, components, dictionary));
                        applyIcon(item, R.drawable.action_mode_delete, R.drawable.action_mode_delete_dis);
                        // Visibility comes from the brand alone, so a brand can hide Delete even
                        // when canDelete() would enable it.
                        item.setVisible(BrandSpecs.getInstance().showDeleteAction());
                        break;
                    case R.id.home_screen_shortcut:
                        // The shortcut item is only shown when three things hold: the brand
                        // supports shortcuts, the launcher permission checked in
                        // onActivityCreated() was granted, and the launcher can pin shortcuts. If
                        // any of them fails, the item keeps whatever visibility the menu resource
                        // gives it.
                        if (BrandSpecs.getInstance().supportsHomeShortcuts() && shortcutAllowed && AppUtils.canPinShortcut(getContext())) {
                            item.setVisible(true);
                            item.setEnabled(canCreateShortcut());
                            applyIcon(item, R.drawable.action_mode_shortcut, R.drawable.action_mode_shortcut_dis);
                        }
                        break;
                    case R.id.consume_purchases:
                        // Consuming purchases is offered only when the test-purchase preference is
                        // on. The item is shown and enabled only when every selected product is
                        // IN_APP or FULLPACK.
                        if (isTestPurchaseMode()) {
                            item.setVisible(allSelectedArePurchasable());
                            item.setEnabled(allSelectedArePurchasable());
                            // A transparent drawable stands in as the disabled icon, so a disabled
                            // item shows no icon.
                            applyIcon(item, R.drawable.restart_icon, R.drawable.transparent);
                        }
                        break;
                }
            }

            return menuChanged;
        }

        // Loads the icon as a bitmap from the host activity's resources and picks the enabled or
        // disabled resource from the item's current enabled state.
        private void applyIcon(MenuItem item, int enabled, int disabled) {
            item.setIcon(ResourceUtils.loadBitmapDrawable(hostActivity.getResources(), item.isEnabled() ? enabled : disabled));
        }

        // Fails fast: the first product whose purchase type is neither IN_APP nor FULLPACK makes
        // the result false. An empty set also gives false. For example, {IN_APP, FULLPACK} gives
        // true, while {IN_APP, SUBSCRIPTION-like other type} gives false.
        private boolean allSelectedArePurchasable() {
            boolean allSelectedArePurchasable = false;

            for (Product2 p : selectedProducts) {
                PurchaseType t = PurchaseType.typeOf(p);

                if (t != PurchaseType.IN_APP && t != PurchaseType.FULLPACK) {
                    return allSelectedArePurchasable;
                }
            }

            allSelectedArePurchasable = !selectedProducts.isEmpty();

            return allSelectedArePurchasable;
        }

        // Manage needs exactly one selected product. A games-only product also needs a complete
        // base file among its components. Any other product needs either a complete base file, or
        // a dictionary that is DOWNLOADED and stored at an UPDATE location. Because && binds
        // tighter than ||, the else-if reads as "size != 1, or (no complete base and (not
        // downloaded or location not UPDATE))".
        private boolean canManage(Product2 product, List<Component> components, Component dictionary) {
            boolean canManage = true;
            if (product.hasOnlyGames()) {
                if (selectedProducts.size() != 1 || !BaseDownloadManager.getInstance().hasCompleteBaseFile(components)) {
                    canManage = false;
                }
            } else if (selectedProducts.size() != 1 || !BaseDownloadManager.getInstance().hasCompleteBaseFile(components) &&
                    (BaseDownloadManager.DownloadState.DOWNLOADED != BaseDownloadManager.getInstance().getStatus(product, dictionary) ||
                            BaseDownloadManager.StorageInfo.LocationType.UPDATE != BaseDownloadManager.getInstance().getLocation(dictionary).type)) {
                canManage = false;
            }
            return canManage;
        }

        // Every selected product that is not games-only must have its default item DOWNLOADED or
        // ASSETS, or the result is false. Games-only products are skipped in that loop. So
        // {games-only, downloaded} passes, while a lone games-only product is rejected by the size
        // check below.
        private boolean canCreateShortcut() {

            boolean canCreateShortcut = true;

            for (Product2 p : selectedProducts) {
                if (p.hasOnlyGames())
                    continue;

                BaseDownloadManager.DownloadState downloadState = BaseDownloadManager.getInstance().getStatus(p, p.getDefaultItem());
                if (downloadState != BaseDownloadManager.DownloadState.DOWNLOADED && downloadState != BaseDownloadManager.DownloadState.ASSETS) {
                    return false;
                }
            }

            // After the loop, a selection made of exactly one games-only product is the only
            // remaining case that gets no shortcut.
            if (selectedProducts.size() == 1) {
                Product2 p = selectedProducts.iterator().next();
                // a single product with an endless base gets no shortcut
                if (p.hasOnlyGames()) {
                    return false;
                }
            }

            return canCreateShortcut;
        }

        // With several products selected, delete is enabled as soon as any one of them has
        // something to delete. For a games-only product that means any base file among DICT, SOUND
        // and GAME. For other products it means either any such base file, or a dictionary that is
        // DOWNLOADED at an UPDATE location. With one product selected, the same rule uses the DICT
        // and SOUND list built in onPrepareActionMode().
        private boolean canDelete(Product2 product, List<Component> components, Component dictionary) {
            boolean canDelete;
            if (selectedProducts.size() != 1) {
                canDelete = false;
                for (Product2 p : selectedProducts) {
                    List<Component> c = p.getItemsOfTypes(false, Component.ComponentType.DICT, Component.ComponentType.SOUND, Component.ComponentType.GAME);
                    if (p.hasOnlyGames()) {
                        // The assignment inside the condition stores the check's result in
                        // canDelete and stops the loop on the first true.
                        if (canDelete = BaseDownloadManager.getInstance().hasAnyBaseFileOf(c)) {
                            break;
                        }
                    } else {
                        Component d = p.getDictionary(false);

                        if (BaseDownloadManager.getInstance().hasAnyBaseFileOf(c) ||
                                (BaseDownloadManager.DownloadState.DOWNLOADED == BaseDownloadManager.getInstance().getStatus(p, d) &&
                                        BaseDownloadManager.StorageInfo.LocationType.UPDATE == BaseDownloadManager.getInstance().getLocation(d).type)) {
                            canDelete = true;
                            break;
                        }
                    }
                }
            } else {
                if (product.hasOnlyGames()) {
                    canDelete = BaseDownloadManager.getInstance().hasAnyBaseFileOf(components);
                } else {
                    if (BaseDownloadManager.getInstance().hasAnyBaseFileOf(components) ||
                            (BaseDownloadManager.DownloadState.DOWNLOADED == BaseDownloadManager.getInstance().getStatus(product, dictionary) &&
                                    BaseDownloadManager.StorageInfo.LocationType.UPDATE == BaseDownloadManager.getInstance().getLocation(dictionary).type)) {
                        canDelete = true;
                    } else {
                        canDelete = false;
                    }
                }
            }
            return canDelete;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Action-mode items go through the fragment's options handler, so Delete, Manage,
            // shortcut and consume share one switch with the options menu. The click is always
            // reported as handled.
            CatalogoFragment.this.onOptionsItemSelected(item);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode first matters because getView() highlights a row only while
            // actionMode is non-null. The redraw from refreshList() then removes every highlight,
            // and the cleared set starts the next action mode empty.
            actionMode = null;
            selectedProducts.clear();
            refreshList();
        }
    };
    private View languageBar;
    private TextView fromLanguageView;
    private TextView toLanguageView;
    /**
     * ListView of Dictionaries / Products
     */
    private ListView listView;
    /**
     * Contextual menu - for actions allows selection of Products.
     */
    private ActionMode actionMode;
    /**
     * Last product clicked. Used for returning the scroll to initial position.
     */
    private Product2 lastSelectedProduct;

    /**
     * Picks a full rebuild or a redraw. If the filter now yields a different number of items than
     * the adapter holds, reload(null) rebuilds everything; for example, 12 rows against 11
     * filtered items forces a reload. Equal counts only notify the adapter and request a new
     * layout so rows rebind.
     */
    private final Runnable refreshAction = new Runnable() {
        @Override
        public void run() {
            if (FilterManager.getInstance().getFilteredItems().size() != adapter.getCount()) {
                reload((Product2) null);
            } else {
                adapter.notifyDataSetChanged();
                listView.requestLayout();
            }
        }
    };

    /**
     * Builds the inline Manage Bases view used as the list footer. It picks the product whose
     * bases are shown and the storage volumes to list, then wires the delete and move handlers.
     * Each handler runs onChanged after a change, or when its volume checks fail.
     */
    static View createFooterView(final ActionBarActivity activity, final Runnable onChanged) {

        Product2 installedProduct = BrandSpecs.getInstance().getInlineManageProduct();

        // Falls back to the first product returned for an empty type filter when the brand names
        // no inline-manage product.
        if (installedProduct == null) {
            // Use first product.
            installedProduct = ProductCatalog.getProductsByType(new PurchaseType[0]).get(0);
        }

        if (installedProduct == null) {
            throw new IllegalStateException("Product unknown for use in Inline Manage Bases.");
        }

        // When the loaded volumes contain neither an emulated nor a non-removable volume, the
        // internal volume is appended so the view always lists at least one fixed location.
        LinkedList<StorageVolumes.StorageVolume> volumes = StorageVolumes.loadVolumes(null);
        if (!StorageVolumes.hasEmulated(volumes) && !StorageVolumes.hasNonRemovable(volumes)) {
            volumes.add(StorageVolumes.internalVolume);
        }

        // Construct Inline Manage Bases view
        View footer = ManageBasesDialog.createInlineView(activity, installedProduct, volumes, new ManageBasesDialog.DeleteHandler() {

            @Override
            public Boolean delete(ManageBasesDialog dialog, Product2 product, StorageVolumes.StorageVolume[] selectedVolumes, Component component) {
                // Deletion happens only when every selected volume is still present. Otherwise the
                // list is refreshed and false is returned.
                if (StorageVolumes.containsAll(selectedVolumes)) {
                    BaseDownloadManager.getInstance().deleteBaseFiles(product, component, Arrays.asList(selectedVolumes));
                    Toast.makeText(activity, R.string.delete_bases_success, Toast.LENGTH_SHORT).show();

                    onChanged.run();

                    // The drawer is refreshed only when the host is a MainNavDrawerActivity whose
                    // controller exists; any other host skips this step.
                    if (activity instanceof MainNavDrawerActivity) {
                        NavDrawerController controller = ((MainNavDrawerActivity)activity).getController();
                        if (controller != null) {
                            controller.refreshDrawer();
                        }
                    }

                    // In a premium catalog, deleting a dictionary component also navigates to the
                    // My Dictionaries manage screen.
                    if (ProductCatalog.getInstance().isPremium() && component.getType() == Component.ComponentType.DICT) {
                        DrawerActions.navigate(null, activity, DrawerMenuItem.MY_DICTIONARIES_MANAGE, null);
                    }
                    return true;
                } else {
                    onChanged.run();
                    return false;
                }
            }

        }, new ManageBasesDialog.MoveHandler() {

            @Override
            public Boolean move(ManageBasesDialog dialog, Product2 product, StorageVolumes.StorageVolume[] selectedVolumes, StorageVolumes.StorageVolume targetVolume, Component component, AppUtils.Converter<Boolean, Void> onCopied) {
                // A move needs three things: the source volumes present, the target volume
                // present, and a complete base file of the component on at least one source
                // volume.
                if (StorageVolumes.containsAll(selectedVolumes) && StorageVolumes.containsAll(targetVolume) && BaseDownloadManager.anyBaseFileComplete(selectedVolumes, component)) {
                    // The bytes still needed on the target come from the component itself; the
                    // move goes ahead only when the target path has at least that much free space.
                    long requiredBytes = component.getRemainingBytes(targetVolume);
                    if (StorageStats.hasFreeSpace(new File(targetVolume.path), requiredBytes)) {
                        // The component's existing base file on the target volume is deleted
                        // before the copy task starts.
                        BaseDownloadManager.baseFile(component, targetVolume).delete();

                        // The copy runs on a parallel executor. The overridden hooks show a
                        // text-less progress dialog in prepare() and dismiss it in cleanup().
                        AppUtils.executeParallel(new FontCopyTask(component, selectedVolumes, targetVolume, onCopied) {

                            private com.torvibex.container.DialogFactory.ProgressNoTextDialog progressDialog;

                            @Override
                            protected void prepare() {
                                progressDialog = new com.torvibex.container.DialogFactory.ProgressNoTextDialog(activity);
                                progressDialog.show();
                            }

                            @Override
                            protected void cleanup() {
                                progressDialog.dismiss();
                            }

                        }, new Void[]{});
                        // The move handler has three outcomes: true once the copy has started,
                        // false when space is short (after a toast), and null when a volume or
                        // completeness check fails (after onChanged runs).
                        return true;
                    } else {
                        Toast.makeText(activity, R.string.insufficient, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } else {
                    onChanged.run();
                }
                return null;
            }
        });
        return footer;
    }

    private ArrayAdapter<Product2> createAdapter(List<Product2> items) {
        // Builds the row adapter over the given list. Rows come in three view types: 0 for a
        // product, 1 for a "results for language" placeholder and 2 for the "lang_not_found"
        // placeholder. getViewTypeCount() must stay at 3 so the ListView only recycles a view into
        // a row of the same layout.
        return new ArrayAdapter<Product2>(getActivity(), R.layout.mcatalog_item, items) {

            private LayoutInflater inflater = getActivity().getLayoutInflater();
            private Resources resources = getActivity().getResources();
            /* Colors from resources, cached. */
            private final int checkedColor = resources.getColor(R.color.action_mode_item_checked);
            private final int uncheckedColor = resources.getColor(android.R.color.transparent);

            @Override
            public int getViewTypeCount() {
                return 3;
            }

            @Override
            public int getItemViewType(int position) {
                Product2 product = getItem(position);
                // Placeholders are told apart by their code: "lang_not_found" maps to type 2, any
                // other placeholder to type 1, and real products to 0.
                return Product2.isPlaceholder(product) ? ("lang_not_found".equals(product.code) ? 2 : 1) : 0;
            }

            @Override
            public View getView(final int position, View view, ViewGroup parent) {
                final Product2 product = getItem(position);

                if (Product2.isPlaceholder(product)) {
                    // A recycled "not found" view is reused as is, because nothing in it depends
                    // on the row.
                    if ("lang_not_found".equals(product.code)) {
                        if (view == null) {
                            view = inflater.inflate(R.layout.mcatalog_item_lang_not_found, parent, false);
                        }
                    } else {
                        if (view == null) {
                            view = inflater.inflate(R.layout.mcatalog_item_lang_found_for, parent, false);
                        }
                        // The placeholder's language is langFrom when set, otherwise langTo. The
                        // value "_all_languages" shows the generic all-languages string; any other
                        // code is looked up through ResourceUtils.
                        String lang = product.langFrom != null ? product.langFrom : product.langTo;
                        ((TextView) view.findViewById(android.R.id.text1)).setText(getString(R.string.lang_results,
                                getString("_all_languages".equals(lang) ? R.string.lang_all : ResourceUtils.getLangStringId(resources, lang))));
                    }
                } else {
                    // isSelected holds isAvailableLocally() and purchaseable holds isStoreOnly().
                    // Together they choose which branch bindItem() or bindDownloadItem() takes.
                    final boolean isSelected = product.isAvailableLocally();
                    final boolean purchaseable = product.isStoreOnly();

                    if (view == null) {
                        view = inflater.inflate(R.layout.mcatalog_item, parent, false);
                    }
                    ((ImageView) view.findViewById(R.id.icon)).setImageResource(product.getResourceId(adapter.getContext().getResources(), adapter.getContext().getPackageName()));
                    TextView name = (TextView) view.findViewById(R.id.name);
                    ProductActivity.bindTitle(product, name, false);
                    name.setContentDescription(product.toString());

                    Button edit = (Button) view.findViewById(R.id.action_edit);
                    // The per-row edit button exists only in MANAGE mode and is enabled only when
                    // the product has downloaded content. Its click opens the volume selection for
                    // the product, whose callback deletes base files, shows a toast and refreshes
                    // the drawer on success.
                    if (mode == Mode.MANAGE) {
                        edit.setVisibility(View.VISIBLE);
                        edit.setEnabled(product.hasDownloadedContent());
                        edit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BaseDownloadManager.downloadProduct(hostActivity, product,
                                        new BaseDownloadManager.SelectionCallback() {
                                            @Override
                                            public Boolean select(Product2 product, StorageVolumes.StorageVolume[] selectedVolumes, Component component) {
                                                boolean success = BaseDownloadManager.getInstance().deleteBaseFiles(product, component, Arrays.asList(selectedVolumes));
                                                Toast.makeText(hostActivity, success ? R.string.delete_bases_success : R.string.delete_bases_failure, Toast.LENGTH_SHORT).show();
                                                if (success) {
                                                    hostActivity.getController().refreshDrawer();
                                                }
                                                return true;
                                            }
                                        },
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });
                            }

                        });
                    } else {
                        edit.setVisibility(View.GONE);
                    }

                    TextView untilTextView = (TextView) view.findViewById(R.id.product_available_until);
                    // The purchase type decides whether the product has an end date. When it does,
                    // the account manager formats it into the "available until" line; a null end
                    // date hides the line.
                    Long endTime = PurchaseType.typeOf(product).getEndDate(product);
                    if (endTime != null) {
                        untilTextView.setVisibility(View.VISIBLE);
                        untilTextView.setText(AccountManager2.getInstance().getAccountStatusText(endTime));
                    } else {
                        untilTextView.setVisibility(View.GONE);
                    }
                    LabelViewHolder labelViewHolder = new LabelViewHolder(view.findViewById(R.id.promoc));
                    // Store-only products show the brand's free-until label built from the
                    // licensing expiry date. The second line is set only when the brand returns
                    // more than one line.
                    if (purchaseable) {
                        String[] titleLines = BrandSpecs.getInstance().getFreeUntilLines(adapter.getContext().getResources(), product.getLicensing().getExpiryDate());
                        labelViewHolder.titleText.setText(titleLines[0]);
                        if (titleLines.length > 1) labelViewHolder.subtitleText.setText(titleLines[1]);
                        labelViewHolder.root.setVisibility(View.VISIBLE);
                    }

                    BadgeViewHolder tagsHolder = new BadgeViewHolder(view.findViewById(R.id.tags));
                    tagsHolder.bindProduct(product);

                    ItemViewHolder launchViewHolder = new ItemViewHolder(view.findViewById(R.id.launch));
                    // Every row gets a holder for its dictionary's download button, plus the
                    // holders returned by bindButtons() for the product's other items.
                    DownloadButtonHolder downloadButtonHolder = new DownloadButtonHolder(launchViewHolder.root, (DownloadButton) launchViewHolder.root.findViewById(R.id.dictionary), product.getDictionary(false));

                    DownloadButtonHolder[] buttonHolders = DownloadButtonHolder.bindButtons(product, view);

                    // Tablets use bindItem(), which shows only state text and a launch button.
                    // Other devices use bindDownloadItem(), which wires the download buttons.
                    if (DeviceUtils2.isTablet()) {
                        bindItem(product, isSelected, purchaseable, launchViewHolder);
                    } else {
                        bindDownloadItem(product, isSelected, purchaseable, launchViewHolder, downloadButtonHolder, buttonHolders);
                    }

                    // A row is highlighted only while the action mode is active and its product is
                    // in the selection set.
                    view.setBackgroundColor(actionMode != null && selectedProducts.contains(product) ? checkedColor : uncheckedColor);
                }
                return view;
            }

            // Tablet row binding. A games-only product always gets a launch button that reports a
            // null download state. For other products the code checks, in order: bundled
            // components show the lowercase bundled label (hidden if empty); a locally available
            // product whose dictionary is DOWNLOADED or ASSETS gets a launch button; anything else
            // shows its price.
            public void bindItem(final Product2 product, final boolean isSelected, final boolean purchaseable, ItemViewHolder launchViewHolder) {
                boolean hasEndlessBase = product.hasOnlyGames();

                if (hasEndlessBase) {
                    launchViewHolder.buyButtons.appButton.setText(BrandSpecs.getInstance().getLaunchLabel(product));
                    launchViewHolder.buyButtons.setButtonVisibility(launchViewHolder.buyButtons.appButton, View.VISIBLE);
                    launchViewHolder.buyButtons.appButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            productListener.onDownloadAction(product, null);
                        }
                    });
                } else {
                    // The first argument is true only for products that are neither available
                    // locally nor store-only.
                    List<Component> components = product.getItemsOfTypes(!(isSelected || purchaseable), Component.ComponentType.DICT, Component.ComponentType.SOUND);
                    if (BaseDownloadManager.isBundled(components)) {
                        // The bundled label is lowercased with the device's current locale.
                        launchViewHolder.stateText.setText(BrandSpecs.getInstance().getBundledLabel(getActivity().getApplicationContext()).toLowerCase(getActivity().getResources().getConfiguration().locale));
                        launchViewHolder.setViewVisibility(launchViewHolder.stateText, TextUtils.isEmpty(launchViewHolder.stateText.getText()) ? View.GONE : View.VISIBLE);
                    } else if (isSelected) {
                        final Component component = product.getDictionary(false);
                        BaseDownloadManager.DownloadState status = BaseDownloadManager.getInstance().getStatus(product, component);
                        if (BaseDownloadManager.DownloadState.DOWNLOADED == status || BaseDownloadManager.DownloadState.ASSETS == status) {
                            launchViewHolder.buyButtons.appButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The status is read again at click time because it can change
                                    // after the row was bound. If the dictionary is no longer
                                    // launchable, the list is redrawn instead of launching.
                                    BaseDownloadManager.DownloadState status = BaseDownloadManager.getInstance().getStatus(product, component);
                                    if (status == BaseDownloadManager.DownloadState.DOWNLOADED || status == BaseDownloadManager.DownloadState.ASSETS) {
                                        productListener.onDownloadAction(product, status);
                                    } else {
                                        refreshList();
                                    }
                                }
                            });
                            launchViewHolder.buyButtons.appButton.setText(BrandSpecs.getInstance().getLaunchLabel(product));
                            launchViewHolder.buyButtons.setButtonVisibility(launchViewHolder.buyButtons.appButton, View.VISIBLE);
                        }
                    } else {
                        PurchaseType.PriceDiscount u = product.getBrandingConfig();
                        // A positive discount shows the strikethrough title built by
                        // TextFormatter. Otherwise the price's display text is shown, or an empty
                        // string when the price is EMPTY.
                        if (u.discountPercent > 0) {
                            launchViewHolder.stateText.setText(TextFormatter.buildStrikethroughTitle(u, 11));
                        } else {
                            launchViewHolder.stateText.setText(u.price == PurchaseType.Price.EMPTY ? "" : u.price.display);
                        }
                        launchViewHolder.setViewVisibility(launchViewHolder.stateText, View.VISIBLE);
                    }
                }
            }

            // Phone row binding. Games-only products get the same launch button as on tablets.
            // Other products bind their download buttons with refreshAction as the change
            // callback. Products removed from sale skip the title and state update. Locally
            // available or store-only products get updateTitle(); the rest get
            // updateDownloadState().
            public void bindDownloadItem(final Product2 product, final boolean isSelected, final boolean purchaseable,
                                         ItemViewHolder launchViewHolder, DownloadButtonHolder downloadButtonHolder,
                                         DownloadButtonHolder[] buttonHolders) {
                boolean hasEndlessBase = product.hasOnlyGames();

                if (hasEndlessBase) {
                    launchViewHolder.buyButtons.appButton.setText(BrandSpecs.getInstance().getLaunchLabel(product));
                    launchViewHolder.buyButtons.setButtonVisibility(launchViewHolder.buyButtons.appButton, View.VISIBLE);
                    launchViewHolder.buyButtons.appButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            productListener.onDownloadAction(product, null);
                        }
                    });
                } else {
                    launchViewHolder.bind(downloadButtonHolder, buttonHolders, hostActivity, product, refreshAction);
                    if (!product.removedFromSale) {
                        if (isSelected || purchaseable) {
                            launchViewHolder.updateTitle(product, downloadButtonHolder);
                        } else {
                            launchViewHolder.updateDownloadState(hostActivity, product);
                        }
                    }
                }
            }
        };
    }

    /**
     * Initiates tap on each languages which leads to spinner popup.
     *
     * @param view            the TextView to be set up.
     * @param defaultLanguage language code shown initially.
     * @param products        list of candidate products for language detection.
     * @param languageManager source of the language choices.
     * @param listener        {@code Converter} to be called when the spinner selection has changed.
     */
    private void bindLanguageSpinner(TextView view, String defaultLanguage, final List<Product2> products,
                                     final LanguageManager languageManager, final AppUtils.Converter<String, Void> listener) {
        // Sets the view's label from the default language. Each tap builds a new popup from the
        // language choices computed at that moment against the current filter, so the list follows
        // filter changes between taps.
        final Resources resources = view.getResources();
        view.setText(LanguageManager.getLanguageResId(resources, defaultLanguage));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu pmenu = new PopupMenu(CatalogoFragment.this.getActivity(), view);
                final ArrayList<Pair<String, Integer>> languageChoices = languageManager.getLanguageChoices(resources, products, FilterManager.getInstance().getFilter());
                // Each menu item id is the index of its choice in languageChoices; the click
                // listener relies on this to map a tapped item back to its language code.
                for (int i = 0; i < languageChoices.size(); i++) {
                    //key, value
                    pmenu.getMenu().add(Menu.NONE, i, Menu.NONE, languageChoices.get(i).second);
                }

                pmenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The selected code is handed to the listener, and returning true marks
                        // the popup click as handled.
                        String choice = languageChoices.get(item.getItemId()).first;
                        listener.apply(choice);
                        return true;
                    }
                });

                pmenu.show();
            }
        });
    }

    /**
     * Sets the mode in three steps, each used only if the earlier ones left mode null. First comes
     * the intent extra, then the brand default, and last a value derived from catalog state. For
     * example, a NORMAL extra combined with a saved BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS filter
     * falls back to the ALL filter.
     */
    private void initMode() {
        // check if incoming command found in intent
        String modeCommand = getActivity().getIntent().getStringExtra(MODE_EXTRA_KEY);
        // The extra is honoured only while mode is still unset, so a mode that was already chosen
        // is not overridden.
        if (modeCommand != null && mode == null) {
            if (modeCommand.equals(Mode.NORMAL.name())) {
                // normal mode is All products OR previous mode (last selected NOT BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS)
                FilterManager.FilterKind kind = FilterManager.getSavedFilter();
                // compareTo() returning 0 on these enum constants means the saved filter is
                // exactly the bought-or-downloaded kind.
                if (kind.compareTo(FilterManager.FilterKind.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS) == 0) {
                    kind = FilterManager.FilterKind.ALL;
                }
                FilterManager.getInstance().setFilter(kind);
                mode = Mode.NORMAL;
            }

            if (modeCommand.equals(Mode.MANAGE.name())) {
                // MANAGE always switches the shared filter to bought-or-downloaded products.
                FilterManager.getInstance().setFilter(FilterManager.FilterKind.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS);
                mode = Mode.MANAGE;
            }
        }

        // brand-specific default mode
        if (mode == null) {
            mode = BrandSpecs.getInstance().getCatalogMode();
        }

        // choose mode from current state:
        // normal mode if products are not standalone AND the filter is not the bought/downloaded one
        if (mode == null) {
            // The last step picks MANAGE when the catalog has a single product or the filter is
            // already bought-or-downloaded, and NORMAL otherwise; after it mode is never null.
            // setPaused() repeats the same rule.
            mode = (ProductCatalog.getInstance().hasSingleProduct() || FilterManager.FilterKind.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS ==
                    FilterManager.getInstance().getFilter()) ? Mode.MANAGE : Mode.NORMAL;
        }
    }

    /**
     * Applies the theme's cached backgrounds to the language bar and then the list. The second
     * call is made on the object the first call returns. With no theme helper nothing is applied.
     */
    private void refreshBanner() {
        //refresh banners
        ThemeHelper theme = BrandSpecs.getInstance().getThemeHelper();
        if (theme != null) {
            theme.applyCachedBackground(false, languageBar).applyCachedBackground(false, listView);
        }
    }

    /**
     * Starts the purchase check when prices need to be synchronized and no check is running.
     */
    private void initPurchaseService() {
        // Starts a purchase check only when prices need syncing and no check is already running,
        // so repeated onStart() calls do not stack checks.
        if (PurchaseType.needsPriceSync(getActivity()) && !PurchaseCheckManager.getInstance().isChecking()) {
            PurchaseCheckManager.getInstance().startCheck(getActivity());
        }
    }

    private void migrateLegacyData() {
        // The restore runs only when three conditions hold: the store constant check passes, no
        // restore is in progress, and the stored preference flag is still false.
        if (DictionaryVendors.Store.GOOGLE_STORE.equals(DictionaryVendors.Store.GOOGLE) &&
                !RestoreManager.getInstance().isRestoring() &&
                !Preferences.getPreferences().getBoolean("migration_launched_first_time", false)) {
            AppUtils.AccountsInfo info = AppUtils.getGoogleAccounts(hostActivity);
            // It is skipped when account permission is granted but no accounts exist. It is also
            // skipped when the brand lacks the numbered feature and there is no network
            // connection.
            if ((info.permissionGranted && info.accounts.length == 0) ||
                    !(BrandSpecs.getInstance().hasFeature(101) || AppUtils.isNetworkConnected(hostActivity))) {
                return;
            }
            RestoreManager.getInstance().restore(hostActivity, info.accounts);
        }
    }


    private void initPromoService() {
        // Passes the host activity to SubscriptionManager.onActivityPause(); onStart() calls this
        // only for non-premium catalogs.
        SubscriptionManager.getInstance().onActivityPause(getActivity());
    }

//
//
// Event handlers
//
//


    /**
     * Rebuilds the contents of the ListView, including the language bar.
     */
    private void loadProducts() {
        //create entire list again
        needsReload = false;
        // The view tag records the subscription state the list was built with. onResume() compares
        // against it to decide whether a rebuild is needed.
        getView().setTag(Boolean.valueOf(SubscriptionManager.getInstance().isActive()));

        // Assigned inside the condition below so the language callbacks can capture it as final.
        final LanguageManager langManager;

        List<Product2> originalProducts;

        // The language bar is used only when the language filter is useful for the brand's visible
        // products and the mode is not MANAGE. In that case both spinners are bound and the list
        // is narrowed by language; otherwise the bar is hidden and every visible product is
        // listed.
        if ((langManager = LanguageManager.getInstance()).isFilterUseful(originalProducts = BrandSpecs.getInstance().getVisibleProducts()) && mode != Mode.MANAGE) {
            bindLanguageSpinner(fromLanguageView, langManager.getFirstLanguage(), originalProducts, langManager,
                    new AppUtils.Converter<String, Void>() {
                        @Override
                        public Void apply(String selectedLang) {
                            // Choosing the language that is already active does nothing, which
                            // avoids a needless rebuild.
                            if (!langManager.getFirstLanguage().equals(selectedLang)) {
                                langManager.setFirstLanguage(selectedLang);
                                // On tablets the last clicked product is passed to reload() and
                                // then to CatalogoActivity.showProduct(); other devices pass null.
                                reload(DeviceUtils2.isTablet() ? lastSelectedProduct : null);
                            }
                            return null;
                        }
                    }
            );

            bindLanguageSpinner(toLanguageView, langManager.getSecondLanguage(), originalProducts, langManager,
                    new AppUtils.Converter<String, Void>() {
                        @Override
                        public Void apply(String selectedLang) {
                            if (!langManager.getSecondLanguage().equals(selectedLang)) {
                                langManager.setSecondLanguage(selectedLang);
                                reload(DeviceUtils2.isTablet() ? lastSelectedProduct : null);
                            }
                            return null;
                        }
                    }
            );

            // INVISIBLE, unlike GONE, keeps the space of the source language label and its
            // separator in the layout.
            if(BrandSpecs.getInstance().hidesSourceLanguage()) {
                fromLanguageView.setVisibility(View.INVISIBLE);
                languageBar.findViewById(R.id.sep).setVisibility(View.INVISIBLE);
            }

            languageBar.setVisibility(View.VISIBLE);

            // The spinners were bound with the unfiltered list, so their choices cover all visible
            // products; only the adapter receives the language-filtered list.
            originalProducts = langManager.filterByLanguage(originalProducts);
        } else {
            languageBar.setVisibility(View.GONE);
        }

        // The new adapter is assigned before the action mode finishes. Finishing calls
        // onDestroyActionMode(), whose refreshList() reads adapter.
        adapter = createAdapter(originalProducts);

        if (actionMode != null) {
            actionMode.finish();
        }

        // On platform versions before KitKat, ListView accepts footers only before setAdapter(),
        // so the footer is updated first.
        updateFooter();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Long-press selection is wired only in MANAGE mode, and only when the brand allows manage
        // selection or test-purchase mode is on.
        if (mode == Mode.MANAGE && (BrandSpecs.getInstance().allowsManageSelection() || isTestPurchaseMode())) {
            listView.setOnItemLongClickListener(createLongClickListener());
        }
    }

    private AdapterView.OnItemLongClickListener createLongClickListener() {
        // A long press on a product starts the action mode if needed and toggles that product.
        // Footer positions and placeholders return false so the press is not consumed.
        return new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the adapter count belong to the footer view.
                if (position >= adapter.getCount()) return false;
                Product2 product = adapter.getItem(position);
                boolean actionsConsumed = false;
                if (Product2.isPlaceholder(product)) {
                    //NOT ELIGIBLE
                } else {
                    if (actionMode == null) {
                        actionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(actionModeCallback);
                    }
                    toggleSelection(product);
                    actionsConsumed = true;
                }
                return actionsConsumed;
            }
        };
    }

    /**
     * Tries to add Inline ManageBasesDialog view to the ListView
     */
    private void updateFooter() {
        // Detaches the previous footer before a new one is built. A footer is added only when the
        // brand's fragment kinds include CATALOGO_FRGM.
        if (footerView != null) {
            listView.removeFooterView(footerView);
        }

        if (BrandSpecs.getInstance().getFragmentKinds().contains(BrandSpecs.FragmentKind.CATALOGO_FRGM)) {
            footerView = createFooterView(hostActivity, refreshAction);
            listView.addFooterView(footerView);
        }
    }

    private void refreshList() {
        // Same logic as refreshAction, so callers get a redraw, or a full reload when the filtered
        // count changed.
        refreshAction.run();
    }

//
//
// Tab UI elements
//
//

    public static boolean isManageFilter() {
        // True only when the shared filter is the bought-or-downloaded kind.
        return FilterManager.FilterKind.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS == FilterManager.getInstance().getFilter();
    }

//
//
// Action items stuff
//
//

    private void toggleSelection(Product2 product) {
        // Toggles one product and keeps the action mode in step. Brands without multi-selection
        // clear the set before adding, so at most one product stays selected. An emptied set
        // finishes the mode. Otherwise the title shows the count (for multi-selection), and
        // invalidate() reruns onPrepareActionMode(). For example, selecting A then B gives the
        // title "2", and deselecting both ends the mode. Callers must have a non-null actionMode.
        if (selectedProducts.contains(product)) {
            selectedProducts.remove(product);
        } else {
            if (!BrandSpecs.getInstance().allowsMultiSelection()) {
                selectedProducts.clear();
            }
            selectedProducts.add(product);
        }

        if (selectedProducts.isEmpty()) {
            actionMode.finish();
        } else {
            if (BrandSpecs.getInstance().allowsMultiSelection()) {
                actionMode.setTitle("" + selectedProducts.size());
            }
            actionMode.invalidate();
        }

        refreshList();
    }

    private void logScreen(String sku) {
        // Records the last launched screen as MANAGE or CATALOG with the given code. initMode()
        // runs before the first call in onCreate() and always leaves mode non-null, which
        // compareTo() here needs.
        if (mode.compareTo(Mode.MANAGE) == 0) {
            LastLaunchStore.saveLastLaunch(LastLaunchStore.Screen.MANAGE, sku);
        } else {
            LastLaunchStore.saveLastLaunch(LastLaunchStore.Screen.CATALOG, sku);
        }
    }

    private void showHowToDialog(MenuItem item) {

        // The brand's manage message is passed as the dialog's HTML message, while the tapped menu
        // item's title goes in as the plain message.
        String rawMsg = BrandSpecs.getInstance().getManageMessage();
        SpannableStringBuilder htmlMessage = new SpannableStringBuilder(rawMsg);

        String messageTitle = item.getTitle().toString();

        new CommonDialogCharSequence().showWithType(getActivity(), new CommonDialogCharSequence.CharSequenceArgs()
                        .setMessageStyle(FontHelper.TextStyle.MANAGE_HOWTO)
                        .setHtmlMessage(htmlMessage)
                        .setMessage(messageTitle)
                        .setButtons(new CommonDialogFragment.DialogButton[]{CommonDialogFragment.DialogButton.OK}),
                DialogTag.HOW_TO_MENU_TAG, null);
    }


    //
    //
    // Fragment LifeCycle
    //
    //


    @Override
    public void onResume() {
        super.onResume();

        //Do not reload again if nothing has changed, i.e. subscription active, which can change under any circumstances
        if (!needsReload && Boolean.valueOf(SubscriptionManager.getInstance().isActive()) == getView().getTag()) {
            if (ProductCatalog.getInstance().hasOwnedProduct())
                refreshList();
            else
                reload((Product2) null);
        } else {
            reload((Product2) null);
        }

        // The first-launch trial dialog shows the trial length in days. When that flag has already
        // been consumed and markFirstLaunch() succeeds, a dialog with the trial end date is shown
        // instead.
        if (TrialManager.getInstance().consumeFirstLaunch()) {
            // The trial value is parsed as an integer, and Integer.parseInt() throws
            // NumberFormatException on non-numeric text. It is used both to pick the plural form
            // and as the day count, so 7 yields the plural string for 7.
            int tr = Integer.parseInt(FeatureFlag.getTrialValue(LaunchApplication.getCurrentProduct()));

            com.torvibex.container.DialogFactory.showCommonDialog(hostActivity, getString(R.string.trial_good_message_title),
                    hostActivity.getString(R.string.trial_good_message_body,
                            getResources().getQuantityString(R.plurals.quantityOfDay, tr, tr)));
        } else if (TrialManager.getInstance().markFirstLaunch()) {
            Calendar date = TrialManager.getInstance().getTrialEndCalendar();
            Resources r = hostActivity.getResources();
            DialogFactory.showDialog(hostActivity,
                    getString(R.string.trial_good_message_title),
                    getString(R.string.trial_is_get, date.get(Calendar.DATE), r.getStringArray(R.array.month)[date.get(Calendar.MONTH)], date.get(Calendar.YEAR)));
        }

        // In MANAGE mode, leftover bases are reported in a snackbar with their total size. For
        // example, two components of 30 MB and 20 MB are shown as about 50 MB. The snackbar's
        // action deletes them.
        if (mode == Mode.MANAGE) {
            // Put snack bar
            final HashSet<Pair<Product2, Component>> junkBases = ProductCatalog.getDownloadableProducts();
            if (junkBases.size() > 0) {
                long totalSize = 0;
                for (Pair<Product2, Component> pair : junkBases) {
                    totalSize += pair.second.getSize();
                }

                final Snackbar bar = Snackbar.make(
                        hostActivity.findViewById(android.R.id.content), getString(R.string.snackbar_has_useless_bases, TextFormatter.formatByteSize(totalSize)),
                        15000);
                bar.setAction(getString(R.string.flashcard_ab_delete), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The cleanup task receives the same captured set that was summed, so it
                        // deletes exactly what the message reported.
                        AppUtils.executeParallel(new VersionCleanupTask(hostActivity, junkBases), new Context[]{});
                        bar.dismiss();
                    }
                });

                bar.setStyle(BrandSpecs.getInstance().getSnackbarStyle(hostActivity.getResources()));

                bar.show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancel any pending launches
        ProductLauncher.clearSelected();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel running tasks if this is the current instance
        if (instance == this) {
            instance = null;

            // These calls cancel the work of the same purchase-check, activation, restore,
            // purchase and subscription managers whose listeners onStop() removes.
            PurchaseCheckManager.getInstance().cancelCheck();
            SerialActivationManager.getInstance().cancelActivation();
            RestoreManager.getInstance().cancel();
            PurchaseManager.getInstance().cancelPurchase();
            SubscriptionManager.getInstance().cancelTask();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent; onViewCreated() then looks up the language bar
        // and list inside it.
        return inflater.inflate(R.layout.mcatalog_view, null);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a CatalogoActivity; attaching to any other activity type throws
        // ClassCastException.
        hostActivity = (CatalogoActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the latest instance cancels the shared tasks on destroy
        instance = this;
        // Order matters: logScreen() needs the mode chosen by initMode().
        initMode();

        Pair lastLaunch = LastLaunchStore.getLastLaunch();
        // The stored pair's second value is cast to String; an empty string is logged when there
        // is no last launch.
        logScreen(lastLaunch != null ? (String) lastLaunch.second : "");

        // Created here so the set exists before any row binding or selection reads it.
        selectedProducts = new HashSet<>();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The brand adjusts the options menu for the current mode.
        BrandSpecs.getInstance().prepareCatalogMenu(mode, menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No options menu is built while the host is missing or finishing, or while the navigation
        // drawer is open.
        if (hostActivity == null || hostActivity.isFinishing() || hostActivity.getController().isDrawerOpen()) {
            return;
        }

        if (!BrandSpecs.getInstance().showsCatalogMenu()) {
            return;
        }

        // A single-product catalog whose product is not available locally gets the restore menu.
        // Otherwise MANAGE mode gets the manage menu, and NORMAL gets nothing.
        if (ProductCatalog.getInstance().hasSingleProduct() && !ProductCatalog.getInstance().getProducts2().get(0).isAvailableLocally()) {
            inflater.inflate(R.menu.restore, menu);
        } else if (mode == Mode.MANAGE) {
            inflater.inflate(R.menu.manage, menu);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view references must be set before loadProducts(), which binds the language bar and
        // the list.
        languageBar = getView().findViewById(R.id.lang);
        fromLanguageView = (TextView) languageBar.findViewById(R.id.from);
        toLanguageView = (TextView) languageBar.findViewById(R.id.to);

        listView = (ListView) getView().findViewById(android.R.id.list);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.catalog_list_divider_color)));
        // ListView divider heights are in pixels, so the divider is one pixel on every screen
        // density.
        listView.setDividerHeight(1);

        loadProducts();
        refreshBanner();
    }

    /**
     * DownloadListener
     */
    @Override
    public void onEvent(DownloadTask task, DownloadListener.DownloadEvent event) {
        // On tablets only STATE events are handled. Other devices redraw on every download event
        // so their download buttons track progress.
        if (DeviceUtils2.isTablet() && event != DownloadListener.DownloadEvent.STATE) {
            return;
        }

        refreshList();
        // Download changes can alter which menu items apply, so the options menu and any action
        // mode are refreshed as well.
        hostActivity.supportInvalidateOptionsMenu();

        if (actionMode != null) {
            actionMode.invalidate();
        }

        if (event == DownloadListener.DownloadEvent.STATE) {
            // The request's extras carry the product under "product" and the component under
            // "base".
            Product2 product = (Product2) task.request.extras.get("product");
            String errorMessage = null;
            // Each terminal status is mapped to an error message. Server and redirect failures ask
            // the user to try later, and network failures ask them to check the connection.
            // Statuses not listed throw IllegalArgumentException.
            switch (task.status) {
                case HTTP_CODE_503_UNAVAILABLE:
                case HTTP_CODE_500_INTERNAL_ERROR:
                case HTTP_CODE_from_400_to_600_UNHANDLED_HTTP_OR_SERVER:
                case HTTP_CODE_from_300_to_400_UNHANDLED_REDIRECT:
                case HTTP_CODE_all_UNHANDLED_OTHER:
                case HTTP_CANNOT_RESUME:
                case TOO_MANY_REDIRECTS:
                    errorMessage = getString(R.string.cant_download_base_try_later);
                    break;

                case UNKNOWN_ERROR:
                    errorMessage = getString(R.string.cant_download_base);
                    break;

                case STORAGE_INSUFFICIENT_SPACE:
                    errorMessage = getString(R.string.cant_download_base_ext_storage_insufficient_space);
                    break;
                case FILE_ERROR:
                    errorMessage = getString(R.string.cant_download_base_fs_error);
                    break;
                case NETWORK_UNAVAILABLE:
                case HTTP_DATA_ERROR:
                    errorMessage = getString(R.string.cant_download_base_check_network);
                    break;

                case CONNECTING:
                case DOWNLOADING:
                case PAUSED:
                case CANCELED:
                    // In-progress, paused and canceled states return here, before the request
                    // cleanup and the error dialog.
                    return;
                case SUCCESSFULL:
                    // Only a finished dictionary download can auto-launch. It does so when the
                    // product's default item is DOWNLOADED and ProductLauncher reports the product
                    // ready to open.
                    if (((Component) task.request.extras.get("base")).getType() == Component.ComponentType.DICT) {
                        BaseDownloadManager.DownloadState downloadState = BaseDownloadManager.getInstance().getStatus(product, product.getDefaultItem());
                        if (downloadState == BaseDownloadManager.DownloadState.DOWNLOADED) {
                            if (ProductLauncher.isReadyToOpen(product)) {
                                ProductLauncher.launchProduct(hostActivity, product, downloadState);
                            }
                        }
                    }
                    errorMessage = null;
                    break;
                default:
                    throw new IllegalArgumentException();
            }

            // This runs only when the fragment's isResumed() check is true. The finished request is then
            // removed from the manager and pending launches are cancelled.
            if (isResumed()) {
                BaseDownloadManager.getInstance().cancelTask(task.request);
                ProductLauncher.clearSelected();
            }

            // The error dialog is shown only when there is a message and the task asks to notify.
            if (errorMessage != null && task.shouldNotify()) {
                final FragmentActivity activity = getActivity();
                DownloadErrorDialog.newInstance(activity, product, errorMessage);
            }
        }
    }

    public void setProductSelectionListener(final ProductSelectionListener listener) {
        // onItemClick() and the launch buttons call this listener without a null check, so the
        // host sets it before the list is used.
        this.productListener = listener;
    }

    /**
     * PurchaseListener
     */
    @Override
    public void onPurchased(Product2 product) {
        // The purchased product is passed through to showProduct() after the rebuild.
        reload(product);
    }

    public void scrollToProduct(Product2 product, boolean scrollListTop) {
        // Jumps to the top or to the product's index in the adapter's list. The product is then
        // remembered for tablet language reloads and stored as the last launch for the current
        // screen.
        listView.setSelection(scrollListTop ? 0 : adapter.getPosition(product));
        lastSelectedProduct = product;
        LastLaunchStore.saveLastLaunch(mode == Mode.MANAGE ? LastLaunchStore.Screen.MANAGE : LastLaunchStore.Screen.CATALOG, product.code);
    }

    /**
     * RestoreResultsListener
     */
    @Override
    public void onRestoreChanged(HashSet<Product2> restoredProducts, ArrayList<Product2> unknownProducts) {
        // Any restore result triggers a full reload; the restored and unknown sets are not read
        // here.
        reload((Product2) null);
    }

//
//
// Product Events Listeners
//
//

    @Override
    public void onProductsChanged(LinkedList<Product2> products) {
        // Only the first changed product is passed on; an empty list makes LinkedList.get(0) throw
        // IndexOutOfBoundsException.
        reload(products.get(0));
    }

    @Override
    public void setPaused(boolean paused) {
        // The filter is reset from ownership: BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS when some
        // product is owned, ALL otherwise. The mode is then derived with the same rule as
        // initMode()'s last step, before the list, action bar, drawer and action mode are
        // refreshed in that order.
        refreshList();

        if (ProductCatalog.hasOwnedProduct()) {
            FilterManager.getInstance().setFilter(FilterManager.FilterKind.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS);
        } else {
            FilterManager.getInstance().setFilter(FilterManager.FilterKind.ALL);
        }

        // 1 -> check what mode should be next
        mode = (ProductCatalog.getInstance().hasSingleProduct() || FilterManager.FilterKind.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS ==
                FilterManager.getInstance().getFilter()) ? Mode.MANAGE : Mode.NORMAL;

        //2 -> update the list
        loadProducts();
        //3 -> update the action bar
        hostActivity.supportInvalidateOptionsMenu();
        hostActivity.getController().refreshDrawer();

        //4 -> update the action mode
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final int id = item.getItemId();
        // Shared by the options menu and the action mode, so selection-based cases read
        // selectedProducts.
        switch (id) {
            case R.id.restore_product:
                AppUtils.restorePurchases((ActionBarActivity) hostActivity, false, (RestoreManager.RestoreListener) null);
                return true;
            case R.id.delete:
            case R.id.delete_all:
                // Delete-all picks between two confirmation strings through BuildMode. A selection
                // delete uses the single or multiple wording based on the selection size.
                final String message = getString(id == R.id.delete_all
                        ? BuildMode.getInstance().selectByMode(R.string.delete_bases_all_confirm, R.string.delete_bases_all_confirm_standalone)
                        : selectedProducts.size() == 1 ? R.string.delete_bases_all_single_confirm : R.string.delete_bases_all_multiple_confirm);
                // The deletion runs inside the Runnable given to the option dialog. The selection
                // is copied into a LinkedList before the action mode is finished, since finishing
                // clears the set.
                DialogFactory.showOptionDialog(hostActivity, message, new Runnable() {
                    @Override
                    public void run() {
                        boolean success;
                        if (id == R.id.delete_all) {
                            success = BaseDownloadManager.getInstance().deleteAllBases();
                        } else {
                            success = BaseDownloadManager.getInstance().deleteBasesOf(new LinkedList<>(selectedProducts));
                        }

                        if (actionMode != null) {
                            actionMode.finish();
                        }

                        Toast.makeText(hostActivity, success ? R.string.delete_bases_success : R.string.delete_bases_failure, Toast.LENGTH_SHORT).show();
                        if (success) {
                            hostActivity.getController().refreshDrawer();
                        }
                    }
                });

                // The options menu is invalidated right away, before the dialog's Runnable has
                // run.
                hostActivity.invalidateOptionsMenu();

                return true;
            case R.id.manage:
                // Manage works on one element of the selection; canManage() enables this item only
                // when exactly one product is selected. The second Runnable finishes the action
                // mode after the volume flow.
                BaseDownloadManager.downloadProduct(hostActivity, selectedProducts.iterator().next(),
                        new BaseDownloadManager.SelectionCallback() {
                            @Override
                            public Boolean select(Product2 product, StorageVolumes.StorageVolume[] selectedVolumes, Component component) {
                                boolean success = BaseDownloadManager.getInstance().deleteBaseFiles(product, component, Arrays.asList(selectedVolumes));
                                Toast.makeText(hostActivity, success ? R.string.delete_bases_success : R.string.delete_bases_failure, Toast.LENGTH_SHORT).show();
                                if (success) {
                                    hostActivity.getController().refreshDrawer();
                                }
                                return true;
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                if (actionMode != null) {
                                    actionMode.finish();
                                }
                            }
                        });
                return true;
            case R.id.howto:
                showHowToDialog(item);
                return true;
            case R.id.home_screen_shortcut:
                // Shortcuts are added only for products that are not games-only; afterwards the
                // action mode ends.
                for (Product2 product : selectedProducts) {
                    if (!product.hasOnlyGames()) {
                        AppUtils.addHomeShortcut(hostActivity, product);
                    }
                }
                actionMode.finish();
                selectedProducts.clear();
                return true;
            case R.id.consume_purchases:
                // Builds the SKUs to restore. An IN_APP product adds its own code, and a FULLPACK
                // adds the item code of each shelf group it belongs to, so a pack in three groups
                // adds three codes. Other purchase types add nothing.
                ArrayList<String> productSKUs = new ArrayList<>();

                for (Product2 p : selectedProducts) {
                    switch (PurchaseType.typeOf(p)) {
                        case IN_APP:
                            productSKUs.add(p.code);
                            break;
                        case FULLPACK:
                            for (ItemGroup g : ProductCatalog.getInstance().getShelf().getGroupsFor(p)) {
                                productSKUs.add(g.item.code);
                            }
                            break;
                    }
                }

                RestoreManager.getInstance().restoreProducts(hostActivity, productSKUs);

                actionMode.finish();
                selectedProducts.clear();

                return true;
            default:
                return false;
        }
    }

    // delegate for the activity result
    void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        //RESTORE
        RestoreManager.getInstance().onActivityResult(requestCode, resultCode, data);

        //PURCHASE
        PurchaseManager.getInstance().onActivityResult(hostActivity, requestCode, resultCode, data);
    }

    void reload(Product2 product) {
        // In MANAGE mode with no owned product and more than one product, there is nothing to
        // manage, so the app navigates to the find-dictionary screen with the ALL filter instead
        // of rebuilding. Otherwise the list is rebuilt and the product, which may be null, is
        // passed to showProduct().
        if (mode == Mode.MANAGE && !ProductCatalog.getInstance().hasOwnedProduct() && !ProductCatalog.getInstance().hasSingleProduct()) {
            DrawerActions.navigate(null, hostActivity, DrawerMenuItem.FIND_DICTIONARY_STATE,
                    FilterManager.FilterKind.ALL);
        } else {
            loadProducts();
            ((CatalogoActivity) getActivity()).showProduct(product);
        }
    }

    /**
     * MediaListener
     */
    @Override
    public void onMediaChanged(String action) {
        // A mounted or removed volume can change download states, so the list, the options menu
        // and any action mode are refreshed.
        refreshList();
        hostActivity.supportInvalidateOptionsMenu();

        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mode is already set by onCreate(), so only MANAGE mode asks for an options menu.
        setHasOptionsMenu(mode == Mode.MANAGE);

        // Stored for onPrepareActionMode(), which shows the shortcut action only when this
        // permission is granted.
        shortcutAllowed = ContextCompat.checkSelfPermission(hostActivity, "com.android.launcher.permission.INSTALL_SHORTCUT") == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isTestPurchaseMode() {
        // Reads a private preference file; the flag defaults to false when it was never written.
        SharedPreferences prefs = hostActivity.getSharedPreferences("TEST_MODE_PREFS", Context.MODE_PRIVATE);
        return prefs.getBoolean("TEST_PURCHASES_DEVEL", false);
    }

    /**
     * RestoreResultListener
     */
    @Override
    public void refresh() {
        // A restore refresh only redraws, unless the filtered count changed.
        refreshList();
    }

    @Override
    public void onStart() {
        super.onStart();

        refreshBanner();

        // Register to be notified of purchase, restore, subscription, media and download changes.
        PurchaseCheckManager.getInstance().addListener(this);
        // Each registration here has a matching removal in onStop(), so callbacks reach the
        // fragment only while it is started.
        SerialActivationManager.getInstance().addListener(this);
        RestoreManager.getInstance().addListener(this);
        PurchaseManager.getInstance().addListener(this);
        SubscriptionManager.getInstance().addListener(this);
        MediaMountWatcher.getInstance().addListener(this);

        BaseDownloadManager.getInstance().addDownloadListener(this);

        // Premium catalogs skip the price check, the legacy restore and the subscription call.
        if (!ProductCatalog.getInstance().isPremium()) {
            initPurchaseService();
            migrateLegacyData();
            initPromoService();
        }
    }

    @Override
    public void onStop() {
        // Mirrors onStart() so no manager keeps calling a stopped fragment.
        super.onStop();

        //
        // (Un)Register for various stuff.
        //
        PurchaseCheckManager.getInstance().removeListener(this);
        SerialActivationManager.getInstance().removeListener(this);
        RestoreManager.getInstance().removeListener(this);
        PurchaseManager.getInstance().removeListener(this);
        SubscriptionManager.getInstance().removeListener(this);
        MediaMountWatcher.getInstance().removeListener(this);

        BaseDownloadManager.getInstance().removeDownloadListener(this);
    }

//
//
// Observer interface
//
//

    @Override
    public void onChanged() {
        // Observer changes only redraw the list, or reload it when the filtered count changed.
        refreshList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past the adapter count are the footer, and placeholders are ignored.
        // While an action mode is open, a click toggles the product instead of opening it.
        if (position >= adapter.getCount()) return;
        Product2 product = adapter.getItem(position);
        if (!Product2.isPlaceholder(product)) {
            logScreen(product.code);
            //
            //If we are in the action mode - just toggle the selection
            //
            if (actionMode != null) {
                toggleSelection(product);
            } else {
                productListener.onProductClicked(product);
                // Remembered so tablet language changes can pass it back to reload().
                lastSelectedProduct = product;
            }
        }
    }

    /**
     * Callbacks to the host. onProductClicked() comes from row clicks. onDownloadAction() comes
     * from launch buttons, with a null status for games-only products and DOWNLOADED or ASSETS
     * otherwise.
     */
    public interface ProductSelectionListener {
        void onProductClicked(Product2 product);

        void onDownloadAction(Product2 product, BaseDownloadManager.DownloadState status);
    }


    /**
     * NORMAL is used for browsing. MANAGE adds the edit buttons, long-press selection and the
     * manage menus.
     */
    public enum Mode {
        NORMAL,
        MANAGE,
    }


    /**
     * Notifications
     */
    public static class DownloadErrorDialog extends CommonDialogCharSequence {

        public static DownloadErrorDialog newInstance(FragmentActivity activity, Product2 product, String errorMessage) {
            // The error text is the HTML message and the generic error string is the plain
            // message, with a single OK button.
            final CharSequenceArgs args = new CharSequenceArgs().setHtmlMessage(errorMessage)
                    .setButtons(new CommonDialogFragment.DialogButton[]{CommonDialogFragment.DialogButton.OK})
                    .setMessage(activity.getString(R.string.shdd_error));

            DownloadErrorDialog dialog = (DownloadErrorDialog) new DownloadErrorDialog().showWithType(activity, args, DialogTag.DOWNLOAD_DIALOG_ERROR_TAG, null);

            // The product code is stored in the dialog's arguments so onDismiss() can find the
            // product again.
            dialog.getArguments().putString("product_id", product.code);

            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            Product2 product = ProductCatalog.getInstance().getProduct(getArguments().getString("product_id"));
            BaseDownloadManager.getInstance().cancelProductDownloads(product, true);
        }
    }
}
