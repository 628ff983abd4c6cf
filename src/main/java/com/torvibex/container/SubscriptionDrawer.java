/*
 * Builds the navigation drawer for a single-product app. It has a My Dictionaries section for that
 * product, with manage and restore entries when they apply, and one Info parent whose children
 * depend on feature flags, brand license files, catalog text and dictionary readiness. The find
 * and did-you-know sections reuse the inherited root items unchanged.
 */
package com.torvibex.container;

import com.torvibex.container.util.AppUtils;
import android.text.TextUtils;
import android.view.View;

import com.torvibex.NavDrawerActivity;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.FeatureFlag;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.drawer.NavigationSelector;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class SubscriptionDrawer extends NavDrawerController {

    public SubscriptionDrawer(final NavDrawerActivity activity, View drawerLayout) {
        super(activity, drawerLayout);
    }

    @Override
    protected boolean canOpen() {
        return NavigationSelector.selectDefault(this);
    }

    @Override
    protected Collection<? extends DrawerItem> buildMyDictionaries() {
        Collection<DrawerItem> res = new ArrayList<DrawerItem>();
        // Needs a non-null product, since its methods are called directly below.
        Product2 product = getSingleProduct();
        res.add(new DrawerItem(DrawerMenuItem.MY_DICTIONARIES_PRODUCT, product));
        if (canManageDictionary(product)) {
            res.add(new DrawerItem(DrawerMenuItem.MY_DICTIONARY_MANAGE));
        }
        // Restore is offered only while the product is not available locally.
        if (!product.isAvailableLocally()) {
            res.add(new DrawerItem(DrawerMenuItem.MY_DICTIONARIES_RESTORE));
        }
        return res;
    }

    /**
     * Managing is blocked while a subscription is active or the product is locked. Otherwise it is
     * allowed when the default item's download state is anything but ASSETS; in the ASSETS state
     * it is allowed only if the product has a sound component.
     */
    protected boolean canManageDictionary(Product2 product) {
        boolean result;
        if (SubscriptionManager.getInstance().isActive() || product.isLocked()) {
            result = false;
        } else {
            if (BaseDownloadManager.getInstance().getStatus(product, product.getDefaultItem()) != BaseDownloadManager.DownloadState.ASSETS) {
                result = true;
            } else {
                if (product.hasItemOfType(Component.ComponentType.SOUND)) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    protected Collection<? extends DrawerItem> buildInfoItems() {
        // Children are added in display order: software first, then the optional policy, license,
        // help and irregular verbs entries, then news, problem report and rating, and finally an
        // optional brand web link.
        DrawerItem info = new DrawerItem(DrawerMenuItem.INFO)
                .addChild(new DrawerItem(DrawerMenuItem.INFO_SOFTWARE));
        if (FeatureFlag.getEnabledStartActions().contains(FeatureFlag.FeatureAction.SHOW_POLICY_DRAWER)) {
            info.addChild(new DrawerItem(DrawerMenuItem.INFO_PRIVACY_POLICY));
        }
        if (BrandSpecs.getInstance().getEulaFiles().length > 0) {
            info.addChild(new DrawerItem(DrawerMenuItem.INFO_EULA));
        }
        if (!TextUtils.isEmpty(ProductCatalog.getInstance().getHelpText())) {
            info.addChild(new DrawerItem(DrawerMenuItem.INFO_HELP));
        }
        if (ProductCatalog.getInstance().hasIrrVerbsBranding()) {
            // The irregular verbs entry needs both the catalog branding and a ready active
            // dictionary.
            if (AppUtils.isActiveDictionaryReady()) {
                info.addChild(new DrawerItem(DrawerMenuItem.IRREGULAR_VERBS));
            }
        }
        info.addChild(new DrawerItem(DrawerMenuItem.INFO_NEWS))
                .addChild(new DrawerItem(DrawerMenuItem.INFO_REPORT_PROBLEM));
        info.addChild(new DrawerItem(DrawerMenuItem.INFO_RATE_APP));
        if (!TextUtils.isEmpty(ProductCatalog.getInstance().getHelpUrl())) {
            info.addChild(new DrawerItem(DrawerMenuItem.INFO_ADDITIONAL_BRAND_WEB));
        }
        // Returns a one-element list holding the Info parent.
        return Arrays.asList(info);
    }

    @Override
    protected Collection<? extends DrawerItem> buildFindItems() {
        // The root items are returned as they are, for both this section and the next.
        return rootItems;
    }

    @Override
    protected Collection<? extends DrawerItem> buildDidYouKnowItems() {
        return rootItems;
    }
}
