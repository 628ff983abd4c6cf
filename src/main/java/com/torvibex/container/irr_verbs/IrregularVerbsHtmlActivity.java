package com.torvibex.container.irr_verbs;

import com.torvibex.container.WebViewInfoActivity;
import com.torvibex.container.drawer.DrawerMenuItem;

/**
 * The table of irregular verbs of the current dictionary.
 */
public class IrregularVerbsHtmlActivity extends WebViewInfoActivity {

    @Override
    public DrawerMenuItem getItemType() {
        return DrawerMenuItem.IRREGULAR_VERBS;
    }
}
