/*
 * Default drawer builder, used directly and as the base of ExtendedDrawerMenu. buildItems defines
 * the section order, and subclasses change content by overriding single builders that this order
 * then picks up. The info block is a single INFO parent whose optional children depend on brand
 * specs, feature flags, catalog fields and dictionary readiness. The did-you-know group turns
 * wissenwertes items into indexed children.
 */
package com.evrivo.branding.drawer;

import android.text.TextUtils;
import android.view.View;

import com.torvibex.NavDrawerActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.WissenwertesActivity;
import com.torvibex.container.catalog.FeatureFlag;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class StandardDrawerMenu extends NavDrawerController {

    public StandardDrawerMenu(NavDrawerActivity activity, View drawer) {
        super(activity, drawer);
    }

    @Override
    protected Collection<? extends DrawerItem> buildInfoItems() {
        DrawerItem info = new DrawerItem(DrawerMenuItem.INFO);

        // IMPRESSUM needs wissenwertes to be visible, an openable dictionary, and at least one
        // item from the session.
        if (!BrandSpecs.getInstance().isWissenwertesHidden() && AppUtils.canOpenDictionary()) {
            List<WissenwertesActivity.WissenwertesItem> items = new ArrayList<WissenwertesActivity.WissenwertesItem>();
            items.addAll(BrandSpecs.getInstance().getWissenwertesItems(LaunchApplication.getInstance().getOrCreateSession()));
            if (!items.isEmpty())
                info.addChild(new DrawerItem(DrawerMenuItem.IMPRESSUM));
        }

        info.addChild(new DrawerItem(DrawerMenuItem.INFO_SOFTWARE));
        if(FeatureFlag.getEnabledStartActions().contains(FeatureFlag.FeatureAction.SHOW_POLICY_DRAWER))
            info.addChild(new DrawerItem(DrawerMenuItem.INFO_PRIVACY_POLICY));
        if (BrandSpecs.getInstance().getEulaFiles().length > 0)
            info.addChild(new DrawerItem(DrawerMenuItem.INFO_EULA));
        // Help and the brand web link below both test getHelpUrl, so they appear together or not
        // at all.
        if (!TextUtils.isEmpty(ProductCatalog.getInstance().getHelpUrl()))
            info.addChild(new DrawerItem(DrawerMenuItem.INFO_HELP));
        if (ProductCatalog.getInstance().hasIrrVerbsBranding() && AppUtils.isActiveDictionaryReady())
            info.addChild(new DrawerItem(DrawerMenuItem.IRREGULAR_VERBS));
        // News, report-problem and rate-app are added unconditionally.
        info.addChild(new DrawerItem(DrawerMenuItem.INFO_NEWS))
                .addChild(new DrawerItem(DrawerMenuItem.INFO_REPORT_PROBLEM))
                .addChild(new DrawerItem(DrawerMenuItem.INFO_RATE_APP));
        if (!TextUtils.isEmpty(ProductCatalog.getInstance().getHelpUrl()))
            info.addChild(new DrawerItem(DrawerMenuItem.INFO_ADDITIONAL_BRAND_WEB));

        // Returns one INFO entry however many children it received.
        return Arrays.asList(info);
    }

    @Override
    protected Collection<? extends DrawerItem> buildDidYouKnowItems() {
        List<DrawerItem> items = new ArrayList<DrawerItem>();

        if (!BrandSpecs.getInstance().isWissenwertesHidden() && AppUtils.canOpenDictionary()) {
            List<WissenwertesActivity.WissenwertesItem> list = new ArrayList<WissenwertesActivity.WissenwertesItem>();
            list.addAll(BrandSpecs.getInstance().getWissenwertesItems(LaunchApplication.getInstance().getOrCreateSession()));
            // Fewer than two items leave the section empty.
            if (list.size() > 1) {
                DrawerItem wissenswertes = new DrawerItem(DrawerMenuItem.WISSENSWERTES_WRAPPER);
                // Uses indices 0 to size-2 and passes i as the child's index, so the last item is
                // left out. Example: 3 items give children 0 and 1.
                for (int i = 0; i < list.size() - 1; i++) {
                    WissenwertesActivity.WissenwertesItem item = list.get(i);
                    wissenswertes.addChild(new DrawerItem(DrawerMenuItem.WISSENSWERTES, null,
                            item.title, i));
                }
                items.add(wissenswertes);
            }
        }
        return items;
    }

    @Override
    protected ArrayList<DrawerItem> buildItems() {
        // Order: my dictionaries, top, favorites, history, study, did-you-know, find, serial, IVS
        // login, settings, info, bottom. The calls dispatch to overrides, so ExtendedDrawerMenu's
        // find and did-you-know sections land in these slots.
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        // @formatter:off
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
        // @formatter:on
        return items;
    }
}
