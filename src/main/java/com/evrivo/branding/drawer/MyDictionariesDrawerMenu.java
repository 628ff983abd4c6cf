/*
 * Builds a single MY_DICTIONARIES group with one child per product that
 * ProductCatalog.getProductsByType returns for an empty type array. A manage row follows when the
 * catalog reports an owned product, then a restore-purchases row unless allInAppOrFullPack holds.
 * Only buildMyDictionaries is overridden.
 */
package com.evrivo.branding.drawer;

import android.view.View;

import com.torvibex.NavDrawerActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static com.torvibex.container.drawer.DrawerMenuItem.*;

public class MyDictionariesDrawerMenu extends NavDrawerController {

    public MyDictionariesDrawerMenu(NavDrawerActivity activity, View view) {
        super(activity, view);
    }

    @Override
    protected Collection<? extends DrawerItem> buildMyDictionaries() {
        final DrawerItem item = new DrawerItem(MY_DICTIONARIES);
        final List<Product2> products = ProductCatalog.getProductsByType(new PurchaseType[0]);
        if (!products.isEmpty()) {
            for (Product2 product : products) {
                // Each product is attached directly to its child row.
                item.addChild(new DrawerItem(MY_DICTIONARIES_PRODUCT, product));
            }
        }

        if (ProductCatalog.hasOwnedProduct())
            item.addChild(new DrawerItem(MY_DICTIONARIES_MANAGE));
        if (!ProductCatalog.allInAppOrFullPack()) {
            // The label is chosen by AppUtils for this activity.
            item.addChild(new DrawerItem(
                    MY_DICTIONARIES_RESTORE, null, AppUtils.getRestorePurchasesLabel(activity)));
        }

        return Arrays.asList(item);
    }
}
