/*
 * Extends StandardDrawerMenu, keeping its section order and info block while replacing the find
 * and did-you-know sections. The find section becomes one parent entry whose children describe
 * products not yet available locally. The did-you-know group lists wissenwertes items starting
 * from the second one.
 */
package com.evrivo.branding.drawer;

import android.view.View;

import com.torvibex.NavDrawerActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.WissenwertesActivity;
import com.torvibex.container.catalog.FilterManager;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ExtendedDrawerMenu extends StandardDrawerMenu {

    public ExtendedDrawerMenu(NavDrawerActivity activity, View drawer) {
        super(activity, drawer);
    }

    @Override
    protected Collection<? extends DrawerItem> buildFindItems() {
        // When every product is in-app or a full pack, the find section falls back to the
        // inherited rootItems instead of the find entry.
        if (ProductCatalog.allInAppOrFullPack()) {
            return rootItems;
        }

        DrawerItem findDictionary = new DrawerItem(DrawerMenuItem.FIND_DICTIONARY);
        if (BrandSpecs.getInstance().showDictionaryDescriptions()) {
            // Description children are added only when the brand enables them. There is one child
            // per product from the ALL-filtered ordered list that is not available locally, so
            // with nothing missing the parent has no children.
            for (Product2 p : ProductCatalog.getInstance().getOrderedProducts(FilterManager.FilterKind.ALL)
            ) {
                if (!p.isAvailableLocally())
                    findDictionary.addChild(new DrawerItem(DrawerMenuItem.FIND_DICTIONARY_DESCRIPTION, p));
            }
        }

        return Collections.singletonList(findDictionary);
    }

    @Override
    protected Collection<? extends DrawerItem> buildDidYouKnowItems() {
        List<DrawerItem> items = new ArrayList<DrawerItem>();
        if (!BrandSpecs.getInstance().isWissenwertesHidden() && AppUtils.canOpenDictionary()) {
            List<WissenwertesActivity.WissenwertesItem> list = new ArrayList<WissenwertesActivity.WissenwertesItem>();
            list.addAll(BrandSpecs.getInstance().getWissenwertesItems(LaunchApplication.getInstance().getOrCreateSession()));
            // At least two items are needed; a single item or none yields an empty section.
            if (list.size() > 1) {
                DrawerItem wissenswertes = new DrawerItem(DrawerMenuItem.WISSENSWERTES_WRAPPER);
                // Starts at index 1, so the first item never gets a child, and passes i as the
                // child's index. Example: 3 items give children for indices 1 and 2.
                // StandardDrawerMenu uses indices 0 to size-2 instead.
                for (int i = 1; i < list.size(); i++) {
                    WissenwertesActivity.WissenwertesItem item = list.get(i);
                    wissenswertes.addChild(new DrawerItem(DrawerMenuItem.WISSENSWERTES, null,
                            item.title, i));
                }
                items.add(wissenswertes);
            }
        }
        return items;
    }
}
