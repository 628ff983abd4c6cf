package com.torvibex.container;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ChildDrawerActivity;
import com.torvibex.container.drawer.DrawerMenuItem;

/**
 * Shows a page of HTML (title and text or an assets page from the intent, or from a subclass) inside the drawer frame.
 */
public class WebViewInfoActivity extends ChildDrawerActivity {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_HTML = "info_html";
    public static final String EXTRA_ASSETS_PATH = "assets_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.mdrawer_layout, null);
        WebView webView = new WebView(this);
        ((android.view.ViewGroup) root.findViewById(R.id.content_frame)).addView(webView);
        setContentView(root);
        updateDrawerLock(root);
        CharSequence title = getIntent().getCharSequenceExtra(EXTRA_TITLE);
        if (title != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        String assetsPath = getIntent().getStringExtra(EXTRA_ASSETS_PATH);
        // An assets path wins over HTML, and getHtml is then never called, even when a subclass
        // overrides it.
        if (assetsPath != null) {
            webView.loadUrl("file:///android_asset/" + assetsPath);
            return;
        }
        String html = getHtml();
        // No base URL is given, and a null HTML gives an empty page.
        webView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "utf-8", null);
    }

    protected String getHtml() {
        return getIntent().getStringExtra(EXTRA_HTML);
    }

    @Override
    public DrawerMenuItem getItemType() {
        return DrawerMenuItem.INFO;
    }
}
