/*
 * Info screen whose page is the catalog's about text rendered in the bundled font, listed under
 * the drawer's software info item.
 */
package com.torvibex.container;

import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.drawer.DrawerMenuItem;

/**
 * About the application, for screens without an open dictionary.
 */
public class AboutActivity extends WebViewInfoActivity {

    @Override
    protected String getHtml() {
        return AboutFragment.render(this, ProductCatalog.getInstance().getAppAboutText(), true);
    }

    @Override
    public DrawerMenuItem getItemType() {
        return DrawerMenuItem.INFO_SOFTWARE;
    }
}
