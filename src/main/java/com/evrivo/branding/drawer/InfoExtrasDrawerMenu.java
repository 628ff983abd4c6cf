/*
 * Subscription drawer that groups the info links under INFO and moves favorites and notes into an
 * EXTRAS group at the bottom. A standalone news entry sits between the info group and settings.
 * buildItems fixes the order of all sections and calls buildDidYouKnowItems itself, since
 * buildInfoItems here does not. Unlike StandardDrawerMenu's info block, this one has no IMPRESSUM
 * or news child and gates help on the help text.
 */
package com.evrivo.branding.drawer;

import android.text.TextUtils;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.SubscriptionDrawer;
import com.torvibex.container.catalog.FeatureFlag;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class InfoExtrasDrawerMenu extends SubscriptionDrawer {

    public InfoExtrasDrawerMenu(NavDrawerActivity activity, View drawer) {
        super(activity, drawer);
    }

    @Override
    protected Collection<? extends DrawerItem> buildInfoItems() {
        // Software is the first child, added while the parent is created, and the optional entries
        // follow in order.
        DrawerItem children = new DrawerItem(DrawerMenuItem.INFO)
                .addChild(new DrawerItem(DrawerMenuItem.INFO_SOFTWARE));
        if(FeatureFlag.getEnabledStartActions().contains(FeatureFlag.FeatureAction.SHOW_POLICY_DRAWER))
            children.addChild(new DrawerItem(DrawerMenuItem.INFO_PRIVACY_POLICY));
        if (BrandSpecs.getInstance().getEulaFiles().length > 0)
            children.addChild(new DrawerItem(DrawerMenuItem.INFO_EULA));
        // Help depends on getHelpText here, unlike the settings-text check in StandardDrawerMenu.
        if (!TextUtils.isEmpty(ProductCatalog.getInstance().getHelpText()))
            children.addChild(new DrawerItem(DrawerMenuItem.INFO_HELP));
        if (ProductCatalog.getInstance().hasIrrVerbsBranding() && AppUtils.isActiveDictionaryReady())
            children.addChild(new DrawerItem(DrawerMenuItem.IRREGULAR_VERBS));
        // Report-problem and rate-app are always present.
        children.addChild(new DrawerItem(DrawerMenuItem.INFO_REPORT_PROBLEM));
        children.addChild(new DrawerItem(DrawerMenuItem.INFO_RATE_APP));
        // The brand web link checks the help URL, which is separate from the help-text check
        // above.
        if (!TextUtils.isEmpty(ProductCatalog.getInstance().getHelpUrl()))
            children.addChild(new DrawerItem(DrawerMenuItem.INFO_ADDITIONAL_BRAND_WEB));

        return Collections.singletonList(children);
    }

    @Override
    protected ArrayList<DrawerItem> buildItems() {
        // Order: my dictionaries, top, favorites, history, study, did-you-know, find, serial, IVS
        // login, info, news, settings, bottom.
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();

        items.addAll(buildMyDictionaries());
        items.addAll(buildTopItems());
        items.addAll(buildFavoritesItems());
        items.addAll(buildHistoryItems());
        items.addAll(buildStudyItems());
        items.addAll(buildDidYouKnowItems());
        items.addAll(buildFindItems());
        items.addAll(buildSerialItems());
        items.addAll(buildIvsLoginItems());
        items.addAll(buildInfoItems());
        // News is a top-level entry whose icon and title come from resources read through the
        // activity field, so that field must be non-null when items are built.
        items.add(new DrawerItem(DrawerMenuItem.INFO_NEWS, R.drawable.drawer_news_icon,
                activity.getString(R.string.news_title)));
        items.addAll(buildSettingsItems());
        items.addAll(buildBottomItems());

        return items;
    }

    @Override
    protected Collection<? extends DrawerItem> buildBottomItems() {
        // Favorites and notes live under EXTRAS, while buildFavoritesItems below returns the
        // inherited rootItems instead of a favorites entry.
        DrawerItem extras = new DrawerItem(DrawerMenuItem.EXTRAS);
        extras.addChild(new DrawerItem(DrawerMenuItem.FAVORITES, null, null))
                .addChild(new DrawerItem(DrawerMenuItem.NOTES, null, null));
        return Collections.singletonList(extras);
    }

    @Override
    protected Collection<? extends DrawerItem> buildFavoritesItems() {
        return rootItems;
    }
}
