/*
 * Same drawer as ExtrasDrawerMenu except in the settings group, where the row for the first
 * BrandSpecs title uses the INFO_SOFTWARE type instead of WISSENSWERTES. The did-you-know slot
 * stays empty and the extras group is inherited, so MainDrawerMenu.buildItems yields product,
 * favorites, history, extras and this settings group.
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

import static com.torvibex.container.drawer.DrawerMenuItem.*;

public class SoftwareDrawerMenu extends ExtrasDrawerMenu {

    public SoftwareDrawerMenu(NavDrawerActivity activity, View view) {
        super(activity, view);
    }

    @Override
    protected Collection<? extends DrawerItem> buildSettingsItems() {
        Product2 product = getSingleProduct();
        final DrawerItem item = new DrawerItem(SETTINGS_SECTION, R.drawable.drawer_settings,
                ResourceUtils.getStringByName("drawer_settings_section"));
        // Serial lookup, manage and restore appear only under their conditions; settings, help and
        // the rows after them are always added.
        if(ProductCatalog.getInstance().needsTextSerial())
            item.addChild(new DrawerItem(FIND_DICTIONARY_SERIAL, null, FIND_DICTIONARY_SERIAL.getTitle(new Object[]{null})));
        if(canManageDictionary(product))
            item.addChild(new DrawerItem(MY_DICTIONARY_MANAGE, null, null));
        if(!product.isAvailableLocally())
            item.addChild(new DrawerItem(MY_DICTIONARIES_RESTORE, null, null));
        item.addChild(new DrawerItem(SETTINGS, null, null));
        item.addChild(new DrawerItem(INFO_HELP, null, null));

        // Index 0 together with INFO_SOFTWARE ties this row to the first BrandSpecs title.
        item.addChild(new DrawerItem(INFO_SOFTWARE, null, BrandSpecs.getInstance().getTitleAt(0, null), 0));
        item.addChild(new DrawerItem(INFO_PRIVACY_POLICY, null, ResourceUtils.getStringByName("privacy_policy")));
        item.addChild(new DrawerItem(INFO_REPORT_PROBLEM, null, ResourceUtils.getString(R.string.report_problem)));
        item.addChild(new DrawerItem(INFO_RATE_APP, null, ResourceUtils.getString(R.string.provide_feedback)));
        return Arrays.asList(item);
    }
}
