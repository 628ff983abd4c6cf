package com.torvibex.container;

import com.torvibex.container.drawer.DrawerMenuItem;

/**
 * Opened from the drawer and from news notifications; shows the news page handed in the intent.
 */
public class NewsActivity extends WebViewInfoActivity {

    @Override
    public DrawerMenuItem getItemType() {
        return DrawerMenuItem.INFO_NEWS;
    }
}
