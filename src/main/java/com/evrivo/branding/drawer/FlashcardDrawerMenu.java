/*
 * Subscription drawer variant that allows managing no dictionary and reduces the study section to
 * a single flashcard entry.
 */
package com.evrivo.branding.drawer;

import android.view.View;

import com.torvibex.NavDrawerActivity;
import com.torvibex.container.SubscriptionDrawer;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.DrawerMenuItem;

import java.util.Arrays;
import java.util.Collection;

public class FlashcardDrawerMenu extends SubscriptionDrawer {

    public FlashcardDrawerMenu(NavDrawerActivity activity, View rootView) {
        super(activity, rootView);
    }

    @Override
    protected boolean canManageDictionary(Product2 product) {
        // Returns false for every product, including null, since the argument is never read.
        return false;
    }

    @Override
    protected Collection<? extends DrawerItem> buildStudyItems() {
        // @formatter:off
        return Arrays.asList(
                new DrawerItem(DrawerMenuItem.FLASHCARD)
        );
        // @formatter:on
    }
}
