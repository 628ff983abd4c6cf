/*
 * Connects a WebView that shows translations to the rest of the app. setupWebView configures the
 * view, exposes a JsBridge to page scripts as "Android" and installs a client that gates
 * navigation. Both tapped page links and script lookups end in handleUrl, where dict URLs open
 * another word's translation. Callers set the current word with setWord and the load callbacks
 * with onPageShown. Subclasses react to switch changes reported by page scripts.
 */
package com.evrivo.translation;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.DictionaryUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.WordItem;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TranslationWebController {

    public final ActionBarActivity activity;
    public final boolean enabled;

    private CoreController engine;
    private WordItem currentWord;
    /**
     * Set through onPageShown; while it is null, page load events are not reported.
     */
    private TranslationView.TranslationCallbacks pageCallback;

    protected WebView webView;

    public abstract void onSwitchChanged();
    public abstract void onSwitchBlockInfo(final JSONObject info);

    public TranslationWebController(ActionBarActivity activity, CoreController controller,
                                    WebView webView, boolean enabled) {
        this.activity = activity;
        this.engine = controller;
        this.webView = webView;
        this.enabled = enabled;
    }

    public void setWord(WordItem wordItem) {
        currentWord = wordItem;
    }

    public void onPageShown(TranslationView.TranslationCallbacks callbacks) {
        pageCallback = callbacks;
    }

    /**
     * Returns true when the URL is consumed here, which stops the WebView from loading it. Every
     * scheme except table first closes the engine's popup. A dict URL is always consumed, but a
     * new translation opens only when the trimmed, decoded fragment differs from the current
     * headword or the lang parameter differs from the current language id. For example,
     * dict:/7?lang=5#cat does nothing while cat in language 5 is shown.
     */
    public boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        if (!scheme.equals("table")) {
            dismissPopup();
        }
        if (scheme.equals("dict")) {
            String lang = uri.getQueryParameter("lang");
            String newWord = URLDecoder.decode(uri.getFragment());
            if (!TextUtils.isEmpty(newWord)) {
                if (!newWord.trim().equals(currentWord.getHeadword().trim())
                        || currentWord.getGroup().getLanguage().id != Integer.parseInt(lang)) {
                    // The word is searched in the session's current dictionary; the dictionary id
                    // in the URL path is not used.
                    final WordItem wordItem = LaunchApplication.getInstance().getOrCreateSession()
                            .getCurrentDictionary().findWord(newWord , -1 , true);
                    AppUtils.openTranslation(activity, wordItem);
                }
            }
            return true;
        }
        return false;
    }

    public void setupWebView() {
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // JavaScript must be enabled for page scripts to reach the bridge registered on the next
        // line.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(activity), "Android");
        webView.setFocusableInTouchMode(false);
        webView.setFocusable(true);
        attachClient();
    }

    public void attachClient() {
        webView.setWebViewClient(new TranslationWebViewClient());
    }

    public void dismissPopup() {
        if (engine.getTranslationSession() != null) {
            engine.getTranslationSession().hidePopup();
        }
    }

    public WordItem getWord() {
        return currentWord;
    }

    public class JsBridge {
        /**
         * Bridge methods are invoked off the UI thread, so work that touches the activity or the
         * engine is posted through this handler.
         */
        private Handler mainHandler;
        private final String colorCss;

        public JsBridge(Context context) {
            mainHandler = new Handler(context.getMainLooper());
            colorCss = toRgba(AppUtils.getHighlightColor(context));
        }

        private String toRgba(int color) {
            // Builds CSS rgba text from the ARGB bytes. The alpha byte is lowered by 40 before
            // scaling, so a fully opaque color (alpha 255) gives 215/255 ≈ 0.843.
            return "rgba(" +
                    Integer.toString((color >>> 16) & 0xff) + "," +
                    Integer.toString((color >>> 8) & 0xff) + "," +
                    Integer.toString(color & 0xff) + "," +
                    Float.toString(((float)(color >>> 24) - 40) / (float)0xff) + ")";
        }

        private void lookupWord(String text, String part) {
            // part indexes the current dictionary's style list. That style's language is packed as
            // a four-character code and sent as the lang parameter.
            int i = Integer.parseInt(part);
            final String language =  String.valueOf(DictionaryUtils.packFourCc(((SldStyleInfo)engine
                                                         .getCurrentDictionary().getStyles().get(i))
                                                         .getLanguage()));

            StringBuffer sb = new StringBuffer();
            // Removes every delimiter anywhere in the text, not only at the ends, so "to be" is
            // sent as "tobe".
            for (int m = 0; m < text.length(); m++) {
                if (!TranslationUtils.isDelimiter(text.charAt(m))) {
                    sb.append(text.charAt(m));
                }
            }
            final String url = "dict:/" + engine.getCurrentDictionary().getId() + "?lang=" + language + "#" + sb;

            // Routing through handleUrl gives script lookups the same rules as tapped dict links.
            handleUrl(url);
        }

        @JavascriptInterface
        public void translate(final String text, final String part) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    lookupWord(text, part);
                }
            });
        }

        @JavascriptInterface
        public void showPopup(final int x, final int y) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    engine.sendEntryMessage(x, y);
                }
            });
        }

        @JavascriptInterface
        public void buyApp() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AppUtils.startPurchase(activity, LaunchApplication.getCurrentProduct());
                }
            });
        }

        @JavascriptInterface
        public void onSwitchStateChanged() {
            // Runs directly on the bridge's thread, unlike the posted methods, so onSwitchChanged
            // implementations get no main-thread guarantee.
            TranslationWebController.this.onSwitchChanged();
        }

        @JavascriptInterface
        public boolean isSwitchControlAffectedByAppSettings(int mode) {
            // Answered synchronously, so the script receives the brand setting as the return
            // value.
            return BrandSpecs.getInstance().isSwitchControlAffected(mode);
        }

        @JavascriptInterface
        public void log(String message) {
            Log.e("shdd", "js: " + message);
        }

        @JavascriptInterface
        public String color() {
            return colorCss;
        }

        @JavascriptInterface
        public void onSwitchBlockInfoReceived(String response) {
            // Malformed JSON only prints a stack trace, and onSwitchBlockInfo is then not called.
            try {
                TranslationWebController.this.onSwitchBlockInfo(new JSONObject(response));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    final class TranslationWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // While the current translation is busy, every navigation is blocked. Otherwise
            // handleUrl decides, and a false result lets the WebView load the URL itself.
            return (engine.getCurrentTranslation() != null
                    && engine.getCurrentTranslation().isBusy())
                    || handleUrl(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only loads whose URL starts with shdd:/translation are reported, and only once
            // callbacks have been set.
            if (url.startsWith("shdd:/" + "translation")
                    && pageCallback != null) {
                pageCallback.onLoadStarted();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (url.startsWith("shdd:/" + "translation")
                    && pageCallback != null) {
                // Before the finish callback fires, the enclosing fragment view (if it is in the
                // hierarchy) and the WebView both get the headword as their accessibility
                // description.
                final View fragment =
                        view.getRootView().findViewById(R.id.translation_fragment);
                if (fragment != null) {
                    fragment.setContentDescription(getWord().getHeadword());
                }
                view.setContentDescription(getWord().getHeadword());
                pageCallback.onLoadFinished();
            }
        }
    }
}
