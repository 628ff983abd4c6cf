/*
 * Customises the subscription drawer for a single-product app. It swaps the my-dictionaries
 * section for entries built around that one product, then assembles the whole drawer list from the
 * base class's section builders.
 */
package com.evrivo.branding.drawer;

import android.view.View;

import com.torvibex.NavDrawerActivity;
import com.torvibex.container.SubscriptionDrawer;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.DrawerMenuItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MyDictionariesMenu extends SubscriptionDrawer {

    public MyDictionariesMenu(NavDrawerActivity parent, View container) {
        super(parent, container);
    }

    /**
     * The product entry always comes first. The manage entry is added only when
     * canManageDictionary allows it. Serial entries are added only when the catalog needs a text
     * serial. A restore entry is added only while the product is not available locally.
     */
    @Override
    protected Collection<? extends DrawerItem> buildMyDictionaries() {
        List<DrawerItem> myProducts = new ArrayList<>();

        Product2 product = getSingleProduct();
        myProducts.add(new DrawerItem(DrawerMenuItem.MY_DICTIONARIES_PRODUCT, product));
        if (canManageDictionary(product)) {
            myProducts.add(new DrawerItem(DrawerMenuItem.MY_DICTIONARY_MANAGE));
        }

        if (ProductCatalog.getInstance().needsTextSerial()) {
            myProducts.addAll(buildSerialItems());
        }

        if (!product.isAvailableLocally()) {
            myProducts.add(new DrawerItem(DrawerMenuItem.MY_DICTIONARIES_RESTORE));
        }

        return myProducts;
    }

    /**
     * Sections are appended in this fixed order, which is the order of the returned list. The
     * my-dictionaries section comes from the override above, not from the base class.
     */
    @Override
    protected ArrayList<DrawerItem> buildItems() {
        ArrayList<DrawerItem> result = new ArrayList<>();

        result.addAll(buildMyDictionaries());
        result.addAll(buildFindItems());
        result.addAll(buildInfoItems());
        result.addAll(buildDidYouKnowItems());
        result.addAll(buildStudyItems());
        result.addAll(buildHistoryItems());
        result.addAll(buildFavoritesItems());
        result.addAll(buildSettingsItems());
        result.addAll(buildIvsLoginItems());
        result.addAll(buildTopItems());
        result.addAll(buildBottomItems());
        return result;
    }
}
