/*
 * Subscription drawer that folds the information links into a single INFO parent and shows
 * wissenwertes items as a did-you-know group. Both builders check the same brand switch,
 * dictionary readiness and session-based item list. The IMPRESSUM child and the did-you-know group
 * therefore depend on the same conditions, apart from their item counts. The info block matches
 * StandardDrawerMenu's except that it has no help entry.
 */
package com.evrivo.branding.drawer;

import android.text.TextUtils;
import android.view.View;

import com.torvibex.NavDrawerActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.SubscriptionDrawer;
import com.torvibex.container.WissenwertesActivity;
import com.torvibex.container.catalog.FeatureFlag;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class InfoDrawerMenu extends SubscriptionDrawer {

    public InfoDrawerMenu(NavDrawerActivity activity, View drawer) {
        super(activity, drawer);
    }

    @Override
    protected Collection<? extends DrawerItem> buildInfoItems() {
        DrawerItem info = new DrawerItem(DrawerMenuItem.INFO);

        // IMPRESSUM appears only when wissenwertes are not hidden, a dictionary can be opened, and
        // the session yields at least one item.
        if (!BrandSpecs.getInstance().isWissenwertesHidden() && AppUtils.canOpenDictionary()) {
            List<WissenwertesActivity.WissenwertesItem> items = new ArrayList<WissenwertesActivity.WissenwertesItem>();
            items.addAll(BrandSpecs.getInstance().getWissenwertesItems(LaunchApplication.getInstance().getOrCreateSession()));
            if (!items.isEmpty())
                info.addChild(new DrawerItem(DrawerMenuItem.IMPRESSUM));
        }

        info.addChild(new DrawerItem(DrawerMenuItem.INFO_SOFTWARE));
        // The privacy policy entry shows only when the SHOW_POLICY_DRAWER start action is enabled.
        if(FeatureFlag.getEnabledStartActions().contains(FeatureFlag.FeatureAction.SHOW_POLICY_DRAWER))
            info.addChild(new DrawerItem(DrawerMenuItem.INFO_PRIVACY_POLICY));
        // The EULA entry needs at least one EULA file from the brand specs.
        if (BrandSpecs.getInstance().getEulaFiles().length > 0)
            info.addChild(new DrawerItem(DrawerMenuItem.INFO_EULA));
        // Irregular verbs require both the branding flag and a ready active dictionary.
        if (ProductCatalog.getInstance().hasIrrVerbsBranding() && AppUtils.isActiveDictionaryReady())
            info.addChild(new DrawerItem(DrawerMenuItem.IRREGULAR_VERBS));
        // News, report-problem and rate-app are added in every case.
        info.addChild(new DrawerItem(DrawerMenuItem.INFO_NEWS))
                .addChild(new DrawerItem(DrawerMenuItem.INFO_REPORT_PROBLEM))
                .addChild(new DrawerItem(DrawerMenuItem.INFO_RATE_APP));
        // TextUtils.isEmpty treats null and "" alike, so either one omits the brand web link.
        if (!TextUtils.isEmpty(ProductCatalog.getInstance().getHelpUrl()))
            info.addChild(new DrawerItem(DrawerMenuItem.INFO_ADDITIONAL_BRAND_WEB));

        // Always returns a one-element list, even when INFO holds only its unconditional children.
        return Arrays.asList(info);
    }

    @Override
    protected Collection<? extends DrawerItem> buildDidYouKnowItems() {
        List<DrawerItem> items = new ArrayList<DrawerItem>();

        if (!BrandSpecs.getInstance().isWissenwertesHidden() && AppUtils.canOpenDictionary()) {
            List<WissenwertesActivity.WissenwertesItem> list = new ArrayList<WissenwertesActivity.WissenwertesItem>();
            list.addAll(BrandSpecs.getInstance().getWissenwertesItems(LaunchApplication.getInstance().getOrCreateSession()));
            // At least two items are required; fewer leave the section empty.
            if (list.size() > 1) {
                DrawerItem wissenswertes = new DrawerItem(DrawerMenuItem.WISSENSWERTES_WRAPPER);
                // Covers indices 0 to size-2, so the last item gets no child, and each child
                // carries its index i. Example: 4 items give children 0, 1 and 2.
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
}
