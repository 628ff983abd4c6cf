/*
 * Keeps MainDrawerMenu's overall order but drops the top-level did-you-know entry, reshapes the
 * extras group and rebuilds the settings group. MainDrawerMenu.buildItems still calls each build
 * method in turn, but here the did-you-know slot contributes nothing. The extras group holds
 * flashcards, news and irregular verbs. The settings group carries the first BrandSpecs title,
 * index 0, since it no longer appears at top level.
 */
package com.evrivo.branding.drawer;

import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.util.ResourceUtils;
import com.evrivo.branding.BrandSpecs;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import static com.torvibex.container.drawer.DrawerMenuItem.*;

public class ExtrasDrawerMenu extends MainDrawerMenu {

    public ExtrasDrawerMenu(NavDrawerActivity activity, View view) {
        super(activity, view);
    }

    @Override
    protected Collection<? extends DrawerItem> buildDidYouKnowItems() {
        // An empty list makes buildItems add nothing between history and the extras group.
        return Collections.emptyList();
    }

    @Override
    protected Collection<? extends DrawerItem> buildBottomItems() {
        DrawerItem item = new DrawerItem(EXTRAS);
        item.addChild(new DrawerItem(FLASHCARD, null, null));
        item.addChild(new DrawerItem(INFO_NEWS, null, null));
        item.addChild(new DrawerItem(IRREGULAR_VERBS, null, null));
        return Arrays.asList(item);
    }

    @Override
    protected Collection<? extends DrawerItem> buildSettingsItems() {
        Product2 product = getSingleProduct();
        final DrawerItem item = new DrawerItem(SETTINGS_SECTION, R.drawable.drawer_settings,
                ResourceUtils.getStringByName("drawer_settings_section"));
        // The serial lookup row appears only when the catalog needs a text serial; its title is
        // formatted with a single null argument.
        if(ProductCatalog.getInstance().needsTextSerial())
            item.addChild(new DrawerItem(FIND_DICTIONARY_SERIAL, null,
                    FIND_DICTIONARY_SERIAL.getTitle(new Object[]{null})));
        if(canManageDictionary(product))
            item.addChild(new DrawerItem(MY_DICTIONARY_MANAGE, null, null));
        // Restore is offered only while the product is not available locally.
        if(!product.isAvailableLocally())
            item.addChild(new DrawerItem(MY_DICTIONARIES_RESTORE, null, null));
        item.addChild(new DrawerItem(SETTINGS, null, null));
        item.addChild(new DrawerItem(INFO_HELP, null, null));
        // Title and index 0 are passed together so the row stays paired with its BrandSpecs title.
        item.addChild(new DrawerItem(WISSENSWERTES, null, BrandSpecs.getInstance().getTitleAt(0, null), 0));
        item.addChild(new DrawerItem(INFO_PRIVACY_POLICY, null, ResourceUtils.getStringByName("privacy_policy")));
        item.addChild(new DrawerItem(INFO_REPORT_PROBLEM, null, ResourceUtils.getString(R.string.report_problem)));
        item.addChild(new DrawerItem(INFO_RATE_APP, null, ResourceUtils.getString(R.string.provide_feedback)));
        return Arrays.asList(item);
    }
}
