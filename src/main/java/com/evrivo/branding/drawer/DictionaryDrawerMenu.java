/*
 * Builds the navigation drawer for the dictionary brand by overriding the section builders of
 * NavDrawerController, and reacts to drawer events with dialogs and a language change. buildItems
 * joins the section builders in a fixed order. buildInfoItems in turn pulls in
 * buildDidYouKnowItems, so the did-you-know entry ends up inside the info block. Several sections
 * read the ProductCatalog and LaunchApplication singletons while the list is built, so their
 * content reflects catalog and session state at that moment. Product changes set the search
 * language from the first product before the base class handles them.
 */
package com.evrivo.branding.drawer;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torvibex.ActionBarActivity;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.dialog.LangsPictureDictionaryDialog;
import com.evrivo.branding.dialog.RegisterDialog;
import com.evrivo.core.SearchSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

public class DictionaryDrawerMenu extends NavDrawerController {

    public DictionaryDrawerMenu(NavDrawerActivity activity, View rootDrawerView) {
        super(activity, rootDrawerView);
    }

    /**
     * Scans the catalog's products and stops at the first one not available locally, so an empty
     * catalog yields false. The result decides whether buildMyDictionaries adds the restore entry.
     */
    private boolean hasUnavailableProduct() {
        for (com.torvibex.container.catalog.Product2 p : ProductCatalog.getInstance().getProducts2())
            if (!p.isAvailableLocally()) return true;
        return false;
    }

    @Override
    protected void onContextReady(Context context) {
        // Only a WordsActivity context gets the language dialog, and any other context does
        // nothing. The cast below relies on that activity being a FragmentActivity.
        if (context instanceof WordsActivity) {
            CommonDialogFragment.Args args = new CommonDialogFragment.Args();
            args.setMessage(ResourceUtils.getStringByName("select_language_header"));
            // Cancel is the only button and the dialog is cancelable, so the user can always leave
            // without choosing a language.
            args.setButtons(CommonDialogFragment.DialogButton.CANCEL);
            args.setCancelable(true);
            new LangsPictureDictionaryDialog().showWithType((FragmentActivity) context,
                    args, DialogTag.DRAWER_PD_DIALOG_TAG, null);
        }
    }

    @Override
    protected void setupActivity(ActionBarActivity act) {
        // Shows the serial registration dialog on the given activity with three buttons: OK,
        // Cancel, and a neutral button labelled from the reg_dlg_qr_code string resource.
        RegisterDialog.RegisterArgs args = new RegisterDialog.RegisterArgs();
        args.setMessage(ResourceUtils.getStringByName("enter_serial_bought_header"));
        args.setKey(ResourceUtils.getStringByName("enter_serial_bought_body"));
        args.setId(2);
        args.setDismissOnButton(false);
        args.setButtons(CommonDialogFragment.DialogButton.OK,
                CommonDialogFragment.DialogButton.CANCEL,
                CommonDialogFragment.DialogButton.neutral(ResourceUtils.getStringId("reg_dlg_qr_code")));
        new RegisterDialog().showWithType(act, args, DialogTag.PD_REGISTER_DIALOG_TAG, null);
    }

    @Override
    public void onProductsChanged(LinkedList<Product2> products) {
        // An empty list or a null activity leaves the search language untouched, but the base
        // handling still runs in both cases. Example: products [A, B] set the language from A
        // only.
        if (products.size() > 0 && activity != null) {
            SearchSettings.setLanguage(activity, products.get(0));
        }
        super.onProductsChanged(products);
    }

    @Override
    protected boolean canOpen() {
        // Always allows opening, unlike SingleProductDrawerMenu, which delegates this decision to
        // NavigationSelector.
        return true;
    }

    @Override
    protected Collection<? extends DrawerItem> buildMyDictionaries() {
        // Yields a single restore entry when some product is missing locally, and an empty list
        // otherwise.
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        if (hasUnavailableProduct())
            items.add(new DrawerItem(DrawerMenuItem.MY_DICTIONARIES_RESTORE, null, null));
        return items;
    }

    @Override
    protected Collection<? extends DrawerItem> buildInfoItems() {
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        items.add(new DrawerItem(DrawerMenuItem.INFO_NEWS, null, null));
        items.add(new DrawerItem(DrawerMenuItem.INFO_REPORT_PROBLEM, null, null));
        items.add(new DrawerItem(DrawerMenuItem.INFO_RATE_APP, null, null));
        // The did-you-know entry sits between rate-app and software. buildItems does not add that
        // section separately, so it appears only once.
        items.addAll(buildDidYouKnowItems());
        items.add(new DrawerItem(DrawerMenuItem.INFO_SOFTWARE, null, null));
        return items;
    }

    @Override
    protected Collection<? extends DrawerItem> buildFindItems() {
        // Contributes the inherited rootItems collection instead of new entries. The IVS-login,
        // history and study builders below do the same.
        return rootItems;
    }

    @Override
    protected Collection<? extends DrawerItem> buildDidYouKnowItems() {
        DrawerItem wissenswertes = new DrawerItem(DrawerMenuItem.WISSENSWERTES, null, null);
        return Arrays.asList(wissenswertes);
    }

    @Override
    protected ArrayList<DrawerItem> buildItems() {
        // Section order here is the drawer order: top, favorites, settings, my dictionaries,
        // serial, history, study, info, find, IVS login, bottom. buildBottomItems comes from the
        // base class.
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        // @formatter:off
        items.addAll(buildTopItems());
        items.addAll(buildFavoritesItems());
        items.addAll(buildSettingsItems());
        items.addAll(buildMyDictionaries());
        items.addAll(buildSerialItems());
        items.addAll(buildHistoryItems());
        items.addAll(buildStudyItems());
        items.addAll(buildInfoItems());
        items.addAll(buildFindItems());
        items.addAll(buildIvsLoginItems());
        items.addAll(buildBottomItems());
        // @formatter:on
        return items;
    }

    @Override
    protected Collection<? extends DrawerItem> buildTopItems() {
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        // The language entry needs both a current product and an active session, and without
        // either the top section is empty. Its label reuses the select_language_header string that
        // onContextReady shows as the dialog message.
        if (LaunchApplication.getCurrentProduct() != null &&
                LaunchApplication.getInstance().isSessionActive()) {
            items.add(new DrawerItem(DrawerMenuItem.CHOOSE_LANGUAGE, null,
                    ResourceUtils.getStringByName("select_language_header")));
        }
        return items;
    }

    @Override
    protected Collection<? extends DrawerItem> buildSettingsItems() {
        return Arrays.asList(new DrawerItem(DrawerMenuItem.SETTINGS, null, null));
    }

    @Override
    protected Collection<? extends DrawerItem> buildIvsLoginItems() {
        return rootItems;
    }

    @Override
    protected Collection<? extends DrawerItem> buildSerialItems() {
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        // The serial entry is added only when the catalog reports that a text serial is needed;
        // otherwise the section is empty.
        if (ProductCatalog.getInstance().needsTextSerial()) {
            items.add(new DrawerItem(DrawerMenuItem.FIND_DICTIONARY_SERIAL, null, null));
        }
        return items;
    }

    @Override
    protected Collection<? extends DrawerItem> buildHistoryItems() {
        return rootItems;
    }

    @Override
    protected Collection<? extends DrawerItem> buildFavoritesItems() {
        DrawerItem item = new DrawerItem(DrawerMenuItem.FAVORITES, null, null);
        return Arrays.asList(item);
    }

    @Override
    protected Collection<? extends DrawerItem> buildStudyItems() {
        return rootItems;
    }
}
