package com.torvibex.container;

import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.drawer.DrawerMenuItem;

/**
 * The help text of the catalogue.
 */
public class HelpActivity extends WebViewInfoActivity {

    @Override
    protected String getHtml() {
        // HelpItemsActivity shows this same page, since it overrides nothing.
        return AboutFragment.render(this, ProductCatalog.getInstance().getHelpText(), true);
    }

    @Override
    public DrawerMenuItem getItemType() {
        return DrawerMenuItem.INFO_HELP;
    }
}
