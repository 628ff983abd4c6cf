package com.torvibex.container;

import com.torvibex.container.drawer.DrawerMenuItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shdd.android.components.news.cache.NewsCacheProvider;

/**
 * Opened from the drawer and from news notifications; shows the news last fetched and marks them read.
 */
public class NewsActivity extends WebViewInfoActivity {

    @Override
    protected String getHtml() {
        NewsCacheProvider cache = new NewsCacheProvider(this);
        StringBuilder html = new StringBuilder();
        try {
            JSONArray news = cache.getNews();
            for (int i = 0; i < news.length(); i++) {
                JSONObject item = news.getJSONObject(i);
                // optString gives an empty title or text when the field is missing, so one
                // incomplete item does not stop the list.
                html.append("<h3>").append(item.optString("title")).append("</h3><p>").append(item.optString("text")).append("</p>");
            }
            // Reached only when every item parsed. On a JSONException nothing is marked read, but
            // the items built so far are still shown.
            cache.markAllRead();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AboutFragment.render(this, html.toString(), true);
    }

    @Override
    public DrawerMenuItem getItemType() {
        return DrawerMenuItem.INFO_NEWS;
    }
}
