/*
 * Shows an HTML page in a WebView and, in PREVIEW mode, injects a script when each page finishes
 * loading. The script hides every element named 'hideblock', then shows again only those whose
 * 'shdd-label' is in the product's semicolon-separated list from HideSettings. The WebView stays
 * invisible while this runs and becomes visible again through the bridge's onDone. The HTML and
 * mode come from params and are loaded once, on the first onResume, after onCreateView has set
 * webView.
 */
package com.torvibex.dictionary;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.HideSettings;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.translation.TranslationView;

public class SettingsHideBlocksPreviewFragment extends android.support.v4.app.Fragment
        implements SettingsHideBlocksControlFragment.PreviewCallback {

    /**
     * Read keys: "a" holds a Mode and "h" holds the HTML to load.
     */
    Bundle params;
    /**
     * Keeps loadContent to one run per instance, so later resumes do not reload the page.
     */
    private boolean initialized;
    private ActionBarActivity activity;
    private WebView webView;

    enum Mode {PREVIEW, TIPP}

    /**
     * With no params the client and bridge are installed but no HTML is loaded. In TIPP mode the
     * HTML loads without the script, so the view is never hidden.
     */
    private void loadContent() {
        if (params == null) {
            setupWebView();
        } else {
            if (params.getSerializable("a") == Mode.PREVIEW) {
                // Runs before loadHtml so that the client is in place when the page finishes.
                setupWebView();
            }
            TranslationView.loadHtml(webView, params.getString("h"));
        }
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The view stays hidden until the page script reports that blocks have been hidden
        webView.addJavascriptInterface(new SettingsHideBlocksControlFragment.HbsBridge() {
            {
                // Runs when the bridge is created, so the view hides as soon as setup starts.
                webView.setVisibility(View.INVISIBLE);
            }

            @Override
            protected void onDone() {
                webView.setVisibility(View.VISIBLE);
            }
        }, "hbs");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // With a list of "a;b", preview sets display:none on every block, then clears it
                // on blocks labelled a or b; a 100 ms timer then calls done. control strikes
                // through and greys every block, makes a click toggle the strike on all blocks
                // sharing the clicked label and report it via changed, then clears the strike on
                // listed labels. background walks all descendants with an explicit stack and sends
                // elements holding a single space to z-index -1.
                String js = "{if (!('hbs' in window)) window.hbs = {};" +
                        "hbs.blocks = document.getElementsByName('hideblock');" +
                        "hbs.hideAll = function(name, hide) {" +
                        "for (var i=0; i<this.blocks.length; i++) " +
                        "if (this.blocks[i].getAttribute('shdd-label') == name) " +
                        "this.hideSingle(this.blocks[i], hide);" +
                        "};" +
                        "hbs.hideSingle = function(el, hide) { " +
                        "el.style.setProperty('display', hide ? 'none' : null); " +
                        "};" +
                        "hbs.lineAll = function(name, through) {" +
                        "for (var i=0; i<this.blocks.length; i++) " +
                        "if (this.blocks[i].getAttribute('shdd-label') == name) " +
                        "this.lineSingle(this.blocks[i], through);" +
                        "};" +
                        "hbs.lineSingle = function(el, through) { " +
                        "el.style.setProperty('text-decoration', through ? 'line-through' : null); " +
                        "};" +
                        "hbs.control = function(items) {" +
                        "var l = function(e) {" +
                        "var t = e.target; " +
                        "while (!t.hasAttribute('shdd-label')) { " +
                        "t = t.parentElement == null ? t.parentNode : t.parentElement; }" +
                        "var b = t.style.getPropertyValue('text-decoration') == 'line-through';" +
                        "var n = t.getAttribute('shdd-label');" +
                        "hbs.lineAll(n, !b);" +
                        "hbs.changed(n, !b);" +
                        "};" +
                        "for (var i=0; i<this.blocks.length; i++) {" +
                        "var b = this.blocks[i];" +
                        "hbs.background(b, '#efefef');" +
                        "this.lineSingle(b, true);" +
                        "b.onclick = l;}" +
                        "var itemsAr = items.split(';');" +
                        "for (var i=0; i<itemsAr.length; this.lineAll(itemsAr[i++], false));" +
                        "window.setTimeout(function() {hbs.done();}, 100);" +
                        "};" +
                        "hbs.preview = function(items) {" +
                        "for (var i=0; i<this.blocks.length; this.hideSingle(this.blocks[i++], true));" +
                        "var itemsAr = items.split(';');" +
                        "for (var i=0; i<itemsAr.length; this.hideAll(itemsAr[i++], false));" +
                        "window.setTimeout(function() {hbs.done();}, 100);" +
                        "};" +
                        "hbs.background = function(item, value) {" +
                        "if (item.children.length == 0) {item.style.setProperty('background', value);return;}" +
                        "var els = []; for (var i=0;i<item.children.length; els.push(item.children[i++]));" +
                        "do { var el = els.pop();" +
                        "if (el.childNodes.length == 1 && el.firstChild instanceof Text && el.firstChild.nodeValue == ' ') {" +
                        "el.style.setProperty('position', 'relative');" +
                        "el.style.setProperty('z-index', '-1');" +
                        "}" +
                        "el.style.setProperty('background', value);" +
                        "for (var i=0; i<el.children.length; els.push(el.children[i++]));" +
                        "} while (els.length > 0);" +
                        "};" +
                        "hbs.preview('" + HideSettings.forProduct(LaunchApplication.getCurrentProduct()).getHiddenList() + "');}";

                // Runs after every finished page load, so each reload in PREVIEW mode applies the
                // list again.
                webView.loadUrl("javascript:" + js);
            }

        });
    }

    /**
     * Empty; it is called on every resume, not only the first.
     */
    private void onContentReady() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!initialized) {
            loadContent();
            initialized = true;
        }

        onContentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so nothing is attached to the container here.
        View v = inflater.inflate(com.langenscheidt.german.phrasebooks.R.layout.settings_hide_blocks_preview_view, null);
        webView = (WebView) v.findViewById(com.langenscheidt.german.phrasebooks.R.id.web);

        // Background theming is skipped when no theme helper is set.
        if (BrandSpecs.getInstance().getThemeHelper() != null) {
            BrandSpecs.getInstance().getThemeHelper()
                    .applyCachedBackground(true, v)
                    .applyCachedBackground(true, webView);
        }

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not an ActionBarActivity.
        this.activity = (ActionBarActivity) activity;
    }

    /**
     * Loads the given string into webView as HTML. If the PREVIEW client is installed, the script
     * runs again when loading finishes.
     */
    @Override
    public void onTextChanged(String hiddenList) {
        TranslationView.loadHtml(webView, hiddenList);
    }

    @Override
    public WebView getWebView() {
        return webView;
    }
}
