package com.torvibex.container.irr_verbs;

import com.torvibex.container.WebViewInfoActivity;
import com.torvibex.container.drawer.DrawerMenuItem;

/**
 * The table of English irregular verbs with their forms, an assets page that the drawer names.
 */
public class IrregularVerbsHtmlActivity extends WebViewInfoActivity {

    @Override
    public DrawerMenuItem getItemType() {
        // The drawer kind that this screen reports as its own.
        return DrawerMenuItem.IRREGULAR_VERBS;
    }
}
