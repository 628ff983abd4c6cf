/*
 * Connects a WebView that shows dictionary article HTML to the dictionary session and the hosting
 * activity. handleUrl routes each clicked link by its URI scheme to lookups, sounds, pictures,
 * tables, mail and audio recording. The nested JsBridge is exposed to page scripts as "Android"
 * and posts most of its work as Handler messages to the main thread, and loadTranslation,
 * cancelLoading and reload cancel those messages. TranslationWebViewClient sends navigations into
 * handleUrl, pushes the shown word into history when a translation page starts, and reports load
 * start and finish through TranslationCallbacks. Subclasses supply rendering, readiness and the
 * content view, and setupWebView must run before link clicks or bridge calls reach this class.
 */
package com.evrivo.translation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.drawer.DrawerActions;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.irr_verbs.IrregularVerbsHtmlActivity;
import com.torvibex.container.util.DictionaryUtils;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.SupportMailHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.TranslationImageActivity;
import com.torvibex.permissions.PermissionHolder;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.recorder.AudioRecorder;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.Language;
import com.evrivo.core.WordItem;
import com.evrivo.search.sound.SoundPlayer;
import com.evrivo.translation.ArticleHtmlBuilder.ArticleLinks;

import java.net.URLDecoder;
import java.util.EnumSet;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TranslationView {
    public final boolean interactive;
    public final ActionBarActivity activity;
    protected WebView webView;
    private JsBridge jsBridge;
    private TranslationCallbacks callbacks;
    private AdditionalHtmlInfo listener;
    private AudioRecorder audioController;
    /**
     * Set to true before each TranslationImageActivity launch and passed to it as
     * holding_translate_busy. It is volatile, so a read on any thread sees the latest write.
     */
    private volatile boolean busy;
    /**
     * Consumes every touch by returning true. setTouchBlocked installs it or removes it.
     */
    private View.OnTouchListener touchBlocker = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return true;
        }
    };
    /**
     * The word currently shown. onPageStarted pushes it into history, onPageFinished builds the
     * content description from it, the dict branch passes it to canOpenDictionaryLink, and
     * scrollToFirstHighLight checks it before scrolling.
     */
    private WordItem wordItem;
    private CoreController session;
    /**
     * Non-null only when BrandSpecs.usesApiClient() is true, and handleUrl uses it only under that
     * same check.
     */
    private ApiClient apiClient;
    public History<WordItem> history;

    /**
     * Creates an instance of TranslationView
     *
     * @param activity    Owning activity
     * @param session     Dictionary session
     * @param web         Associated WebView
     * @param interactive Interactive mode flag
     */
    public TranslationView(ActionBarActivity activity, CoreController session, WebView web, boolean interactive) {
        // Passes a null history, so the other constructor creates a new, empty History.
        this(activity, session, web, interactive, null);
    }

    public TranslationView(ActionBarActivity activity, CoreController session, WebView web, boolean interactive, History<WordItem> history) {
        this.activity = activity;
        this.session = session;
        webView = web;
        this.interactive = interactive;
        // A History passed in is used as is, so two views built with it share one back and forward
        // list.
        this.history = (history != null) ? history : new History<WordItem>();
        if (BrandSpecs.getInstance().usesApiClient()) {
            // Reuses an ApiClient fragment already registered under "API_CLIENT" in this
            // activity's fragment manager, so creating the view again does not add a second one.
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("API_CLIENT");
            if (fragment != null && fragment instanceof ApiClient) {
                apiClient = (ApiClient) fragment;
            } else {
                apiClient = new ApiClient();
                activity.getSupportFragmentManager().beginTransaction().add(apiClient, "API_CLIENT").commit();
            }
        }
        if (BrandSpecs.getInstance().usesRecorder()) {
            // Recorder events are turned back into page script calls, so the page's play and
            // record buttons return to their idle state when playback ends or a recording is
            // saved.
            audioController = new AudioRecorder(new AudioRecorder.RecordListener() {
                @Override
                public void onPlaybackFinished(String id) {
                    stopPlay(id);
                }

                @Override
                public void onRecordSaved(String id) {
                    stopRecord(id);
                }
            });
        }
    }

    public static void applyTextZoom(Context ctx, WebView webView) {
        // The system font scale becomes a percentage, and the cast truncates. A scale of 1.5 gives
        // 150, and 2.0 gives 200.
        webView.getSettings().setTextZoom((int) (ctx.getResources().getConfiguration().fontScale * 100));
    }

    /**
     * Loads HTML into WebView
     *
     * @param webView WebView to load HTML to
     * @param html    HTML to load
     */
    public static void loadHtml(WebView webView, String html) {
        // Empties the WebView's own back and forward list before every load. Back and forward in
        // this class use the history field instead.
        webView.clearHistory();
        webView.loadDataWithBaseURL(createPageTag(webView, html), html, "text/html", null, null);
    }

    // Builds a base URL for the page and remembers it in the WebView's tag
    private static String createPageTag(WebView webView, String html) {
        // The parameter is reused to hold the base URL "shdd:/translation" + hash + "h". A hash of
        // -42 gives "shdd:/translation-42h". The prefix is what TranslationWebViewClient checks,
        // so only pages loaded this way trigger history and callbacks.
        html = "shdd:/translation" + html.hashCode() + "h";
        // Stored under the same key that getPageTag reads, so "self" links can jump to anchors on
        // the current page.
        webView.setTag(-1168244736, html);
        return html;
    }

    private static String getPageTag(WebView webView) {
        String tag = "shdd:/translation";
        try {
            // If no tag was stored, getTag returns null and null is returned. The default survives
            // only if the cast throws.
            tag = (String) webView.getTag(-1168244736);
        } catch (Exception ignored) {
        }
        return tag;
    }

    /**
     * Handles `extsnd:` links
     *
     * @param activity  Activity to start intents from
     * @param session   Session from which to retrieve sounds
     * @param uri       Link
     * @param id        Dictionary identifier in the session to find sound in
     * @param extDictId Dictionary Id to find sound in
     */
    public static void openExtSound(final ActionBarActivity activity, CoreController session, Uri uri, int id, String extDictId) {
        final Product2 p = LaunchApplication.getCurrentProduct();
        // The dictionary id is looked up in the current product, using demo mode as the flag. If
        // it is not found, the user may be offered a purchase.
        final Component item = p.findItem(extDictId, LaunchApplication.isDemoMode());
        if (item == null) {
            promptBuyForSound(activity, extDictId);
        } else {
            // Uri.getFragment already returns a decoded fragment, and this second decode also
            // turns '+' into a space.
            String label = URLDecoder.decode(uri.getFragment());
            BaseDownloadManager.DownloadState status = BaseDownloadManager.getInstance().getStatus(p, item);
            // The sound is served from the session only when its component is downloaded or
            // bundled in assets. Otherwise it is streamed if external sound is enabled, or a
            // dialog leads to dictionary management.
            if (EnumSet.of(BaseDownloadManager.DownloadState.DOWNLOADED, BaseDownloadManager.DownloadState.ASSETS).contains(status)) {
                session.showEntryWithLabel(DictionaryUtils.swapBytes(DictionaryUtils.packFourCc(extDictId)), id, label);
            } else if (BrandSpecs.getInstance().isExternalSoundEnabled()) {
                SoundPlayer.play(activity, id, extDictId, label);
            } else {
                showMissingDialog(activity, "missing_ext_sound", new Runnable() {
                    @Override
                    public void run() {
                        DrawerActions.navigate(null, activity, DrawerMenuItem.MY_DICTIONARIES_MANAGE);
                    }
                });
            }
        }
    }

    private static void promptBuyForSound(final ActionBarActivity activity, String extDictId) {
        // The purchase prompt appears only in demo mode, and only when the full product contains
        // the dictionary. Otherwise nothing is shown.
        if (LaunchApplication.isDemoMode() && LaunchApplication.getCurrentProduct().findItem(extDictId, false) != null) {
            showMissingDialog(activity, "promo_buy_to_get_sound_message", new Runnable() {
                @Override
                public void run() {
                    AppUtils.startPurchase(activity, LaunchApplication.getCurrentProduct());
                }
            });
        }
    }

    private static void showMissingDialog(ActionBarActivity activity, String name, Runnable action) {
        // If the named string cannot be found, the Resources.NotFoundException is printed and no
        // dialog appears.
        try {
            DialogFactory.showOptionDialog(activity, ResourceUtils.getStringByName(name), action);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays a sound from a dictionary list
     *
     * @param session Session to find sound in
     * @param id      Dictionary identifier
     * @param key     Word key to play sound for
     */
    public static void openSound(CoreController session, int id, int key) {
        session.showListEntry(id, key);
    }

    /**
     * Opens a cross reference, if exists
     *
     * @param id  Cross reference entry label
     * @param key Key of a language / dictionary to look up for a cross reference
     */
    private void openCrossReference(String id, String key) {
        WordItem w = session.findWord(id, key);
        // With TTS disabled the word opens without asking. With TTS enabled, the session
        // listener's shouldOpen must agree. In both cases BrandSpecs has the final say.
        if (w != null
                && (!BrandSpecs.getInstance().isTtsEnabled() || session.getListener().shouldOpen(w, id))) {
            if (BrandSpecs.getInstance().canShowCrossReference(session, w)) {
                w.setCrossReference(true);
                LaunchApplication.getInstance().getEngine().trackEvent("OPEN_ARTICLE", "CROSS_REFERENCE");
                // Resets blocks, unlike back and forward navigation, which keep them.
                showWord(w, true);
            }
        }
    }

    /**
     * Loads translation into associated WebView
     *
     * @param html HTML to load translation
     */
    public void loadTranslation(String html) {
        if (jsBridge != null) {
            // Drops bridge messages still queued from the previous page, so their Runnables do not
            // act on the new article.
            jsBridge.cancelPending();
        }
        loadHtml(webView, html);
    }

    /**
     * Called when a switch state changes in the page
     */
    public abstract void onRefresh();

    public abstract void onSoundRequest(int listId, String label);

    /**
     * Callback called on `onSwitchBlockInfo` event
     *
     * @param json Received JSON
     */
    public abstract void onSwitchBlockInfo(JSONObject json);

    /**
     * Handles URL
     *
     * @param uri URI to handle
     */
    public boolean handleUrl(String uri) {
        Uri url = Uri.parse(uri);
        String scheme = url.getScheme();
        // Every scheme except "table" first releases the audio of the session's current
        // translation.
        if (!scheme.equals("table")) {
            closeSession();
        }
        int listId = 0;
        // The list id comes from the first path segment and stays 0 if there is none or it is not
        // numeric. For example, "sound:/12?id=7" gives listId 12 and id 7, which leads to
        // showListEntry(12, 7). Links from openDictionaryLink carry the dictionary name here, so
        // listId is 0 unless that name is numeric.
        try {
            listId = Integer.parseInt(url.getPathSegments().get(0));
        } catch (Exception dontcare) {
        }
        if (scheme.equals("dict")) {
            String lang = url.getQueryParameter("lang");
            session.getDefaultDictionary().selectList(listId);
            String entry = URLDecoder.decode(url.getFragment());
            if (BrandSpecs.getInstance().canOpenDictionaryLink(lang, entry, wordItem)) {
                if (BrandSpecs.getInstance().usesApiClient()) {
                    apiClient.sendMessage(lang, entry);
                } else if (BrandSpecs.getInstance().usesSessionNavigation(activity, session)) {
                    // lang must parse as an integer. A result of -1 means no list holds that
                    // dictionary, and then nothing is sent.
                    int dIndex = session.getDictionaries().findListIdByDictionary(Integer.parseInt(lang));
                    if (dIndex != -1) {
                        session.sendPopupMessage(entry, dIndex, -1, null);
                    }
                } else {
                    openCrossReference(entry, lang);
                }
            }
        } else if (scheme.equals("sound")) {
            int id = Integer.valueOf(url.getQueryParameter("id"));
            openSound(session, listId, id);
        } else if (scheme.equals("extsnd")) {
            // The external dictionary id is read from the extDixtId parameter, and the list id
            // from the path.
            String extDictId = url.getQueryParameter("extDixtId");
            openExtSound(activity, session, url, listId, extDictId);
        } else if (scheme.equals("link")) {
            String label = url.getFragment();
            if (url.getQueryParameter("swipe") != null) {
                // Any swipe value other than "forward" reports false. The base onBusyChanged does
                // nothing.
                onBusyChanged("forward".equals(url.getQueryParameter("swipe")));
            } else if (Boolean.parseBoolean(url.getQueryParameter("self"))) {
                // Loading the bare "#" first means the second load always changes the fragment,
                // even when the label equals the current one.
                webView.loadUrl(getPageTag(webView) + "#");
                webView.loadUrl(getPageTag(webView) + "#" + label);
            } else {
                // An empty or missing fragment becomes a null label.
                if (!TextUtils.isEmpty(label)) {
                    label = URLDecoder.decode(label);
                } else {
                    label = null;
                }
                // A missing or non-numeric id throws out of handleUrl, because this parse sits
                // outside the try below.
                int wordId = Integer.parseInt(url.getQueryParameter("id"));
                if (listId >= 0 && wordId >= 0) {
                    if (session.getListener() != null) {
                        // On large screens, ids of known dictionary lists are sent as an entry
                        // message. Every other case builds an ArticleLink for the listener.
                        if (DeviceUtils2.isLargeScreen() && session.getDictionaries().getDictionaryLists().contains(listId)) {
                            session.sendEntryMessage(listId, wordId);
                        } else {
                            ArticleLinks.ArticleLink toOpen;
                            try {
                                // type is an index into LinkType.values(). A non-numeric or
                                // out-of-range value throws and is logged by the catch below.
                                toOpen = new ArticleLinks.ArticleLink(ArticleLinks.LinkType.values()[Integer.parseInt(url.getQueryParameter("type"))], listId, wordId, label);
                                if (toOpen.kind == ArticleLinks.LinkType.PATH) {
                                    Dictionary dictionary = session.getDictionaryById(toOpen.listId);
                                    // The word path is saved, so the check below can move the
                                    // dictionary index and then put everything back.
                                    LinkedList<Integer> oldPath = dictionary.getWordPath();
                                    try {
                                        dictionary.setIndex(-1);
                                        // A PATH link whose entry does not resolve to a valid
                                        // index is opened as a plain ARTICLE instead.
                                        if (!dictionary.isIndexValid(dictionary.resolveIndex(toOpen.entryId))) {
                                            toOpen = new ArticleLinks.ArticleLink(ArticleLinks.LinkType.ARTICLE, toOpen.listId, toOpen.entryId, toOpen.label);
                                        }
                                    } finally {
                                        // Runs even if the check throws, leaving the dictionary at
                                        // index -1 with its earlier path.
                                        dictionary.setIndex(-1).setPath(oldPath);
                                    }
                                }
                                LaunchApplication.getInstance().getEngine().trackEvent("OPEN_ARTICLE", "LINK");
                                session.getListener().onTranslationResult(toOpen);
                            } catch (Exception e) {
                                new Exception("Can't open link: " + url, e).printStackTrace();
                            }
                        }
                    }
                }
            }
        } else if (scheme.equals("info")) {
            openInfoLink(url, listId);
        } else if (scheme.equals("image")) {
            setBusy(true);
            activity.startActivity(new Intent(activity, TranslationImageActivity.class)
                            .putExtra("holding_translate_busy", isBusy())
                            .putExtra("w", activity.getMode())
                            .putExtra("tag", "img")
                            .putExtra(
                                    "url",
                                    new Uri.Builder().scheme("http")
                                            .encodedAuthority(url.getAuthority())
                                            .encodedPath(url.getPath())
                                            .build().toString()
                            )
            );
        } else if (scheme.equals("extimage")) {
            openExtImage(url);
        } else if (scheme.equals("table")) {
            setBusy(true);
            // Only the path, without its leading slash, is passed on, so "table:/t5" gives "t5".
            activity.startActivity(new Intent(activity, TranslationImageActivity.class)
                            .putExtra("holding_translate_busy", isBusy())
                            .putExtra("w", activity.getMode())
                            .putExtra("tag", "table")
                            .putExtra(
                                    "url",
                                    url.getPath().substring(1)
                            )
            );
        } else if (scheme.equals("mailto")) {
            Intent intent = BrandSpecs.getInstance().getMailIntent(activity, uri);
            // The mail intent starts only if some activity can handle it, which avoids
            // ActivityNotFoundException.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        } else if (scheme.equals("http")) {
            AppUtils.openUrl(activity, URLDecoder.decode(uri));
        } else if (scheme.equals("startrecord")) {
            // The URI authority is the record id. The page switches to its recording state only if
            // the recorder reports that it started.
            if (com.torvibex.permissions.RecordAudioPermission.hasPermission(activity.getApplicationContext())) {
                if (audioController.startRecordMedia(url.getAuthority())) {
                    startRecord(url.getAuthority());
                }
            } else {
                // Without permission, the raw link is kept. RecordAudioPermission replays it
                // through handleUrl once access is granted.
                activity.onCardSelected(new RecordAudioPermission(activity, this, uri));
            }
        } else if (scheme.equals("stoprecord")) {
            // The page state is updated before the recorder is stopped.
            stopRecord(url.getAuthority());
            audioController.stopRecording();
        } else if (scheme.equals("startplay")) {
            if (audioController.playRecord(url.getAuthority())) {
                playSound(url.getAuthority());
            }
        } else if (scheme.equals("stopplay")) {
            stopPlay(url.getAuthority());
            audioController.stopPlayback();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Calls the page's onPlayClick for the given record id. It does nothing once there is no
     * WebView.
     */
    private void playSound(String input) {
        if (webView != null) {
            webView.loadUrl("javascript:onPlayClick('" + input + "')");
        }
    }

    public void startRecord(String id) {
        if (webView != null) {
            webView.loadUrl("javascript:onRecordClick('" + id + "')");
        }
    }

    /**
     * Also called by the AudioRecorder listener when a recording is saved.
     */
    public void stopRecord(String id) {
        if (webView != null) {
            webView.loadUrl("javascript:onStopRecordClick('" + id + "')");
        }
    }

    /**
     * Also called by the AudioRecorder listener when playback finishes.
     */
    public void stopPlay(String id) {
        if (webView != null) {
            webView.loadUrl("javascript:onStopPlayClick('" + id + "')");
        }
    }

    private void openExtImage(Uri uri) {
        final Product2 p = LaunchApplication.getCurrentProduct();
        // Uses the first PICT component of the current product, so at least one must exist,
        // because get(0) throws on an empty list.
        final Component item = p.getItemsOfTypes(LaunchApplication.isDemoMode(), Component.ComponentType.PICT).get(0);
        BaseDownloadManager.DownloadState status = BaseDownloadManager.getInstance().getStatus(p, item);
        // Opens the picture when the component is downloaded or bundled. Otherwise a dialog
        // appears only when print is enabled, and in any other case nothing happens. Unlike the
        // image branch, the encoded authority and path are kept.
        if (EnumSet.of(BaseDownloadManager.DownloadState.DOWNLOADED, BaseDownloadManager.DownloadState.ASSETS).contains(status)) {
            setBusy(true);
            activity.startActivity(new Intent(activity, TranslationImageActivity.class)
                            .putExtra("holding_translate_busy", isBusy())
                            .putExtra("w", activity.getMode())
                            .putExtra("tag", "extimage")
                            .putExtra(
                                    "url",
                                    new Uri.Builder().scheme("http")
                                            .encodedAuthority(uri.getEncodedAuthority())
                                            .encodedPath(uri.getEncodedPath())
                                            .build().toString()
                            )
            );
        } else if (BrandSpecs.getInstance().isPrintEnabled()) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    DrawerActions.navigate(null, activity, DrawerMenuItem.MY_DICTIONARIES_MANAGE);
                }
            };
            DialogFactory.showOptionDialog(activity, ResourceUtils.getStringByName("missing_ext_img"), action);
        }
    }

    private void openInfoLink(Uri url, int dictId) {
        // Sends the link's fragment, as the word, to the list taken from the path.
        session.sendWordToList(dictId, url.getFragment());
    }

    public void cancelLoading() {
        // Cancels queued bridge messages before stopping the load. Messages already running are
        // not affected.
        if (jsBridge != null) {
            jsBridge.cancelPending();
        }
        webView.stopLoading();
    }

    public abstract void showArticle(WordItem word);

    public abstract void showSearchResult(String word, AdditionalHtmlInfo listener);

    /**
     * Synchronized, so two displays do not interleave. A null word is ignored. Queued page work is
     * cancelled, audio is released and callbacks are told to refresh before BrandSpecs displays
     * the word.
     */
    private synchronized void showWord(WordItem w, boolean resetBlocks) {
        if (w != null) {
            cancelLoading();
            closeSession();
            notifyDisplayed();
            BrandSpecs.getInstance().display(session, w, resetBlocks);
        }
    }

    public abstract void showTranslation(WordItem wordItem, String key, String html, AdditionalHtmlInfo listener);

    public void setListener(AdditionalHtmlInfo info) {
        listener = info;
    }

    public void releaseAudio() {
        if (audioController != null) audioController.releaseAll();
    }

    public void setupWebView() {
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is created here and exposed to scripts as "Android". Scripts see it from the
        // next page load, so this must run before loadTranslation. Until it runs, jsBridge is null
        // and cancelPending calls are skipped.
        webView.addJavascriptInterface((jsBridge = new JsBridge(this)), "Android");
        webView.setFocusableInTouchMode(false);
        webView.setFocusable(true);
        // Installs the client that routes link clicks into handleUrl, so links do nothing here
        // before this call.
        setupClient();
        applyTextZoom(activity, webView);
        resetMinimumFontSize(activity, webView);
    }

    public static void resetMinimumFontSize(Context context, WebView webView) {
        // Sets the minimum font size to 1, so small text sizes in the page are kept.
        webView.getSettings().setMinimumFontSize(1);
    }

    public void setupClient() {
        webView.setWebViewClient(new TranslationWebViewClient());
    }

    public void onPageShown(TranslationCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void closeSession() {
        // Releases audio of the session's current translation, which may be a different view from
        // this one.
        if (session.getCurrentTranslation() != null) {
            session.getCurrentTranslation().releaseAudio();
        }
    }

    public void pronounceUnsupported() {
        throw new IllegalAccessError();
    }

    private void notifyDisplayed() {
        if (callbacks != null) {
            callbacks.onRefreshNeeded();
        }
    }

    public boolean canGoBack() {
        return history.hasBack();
    }

    public boolean canGoForward() {
        return history.hasForward();
    }

    public void clearHistory() {
        history.clear();
    }

    /**
     * Hook for "swipe" links: true means forward. The base version ignores it.
     */
    protected void onBusyChanged(boolean val) {
    }

    public abstract boolean isReady();

    public void goBack() {
        LaunchApplication.getInstance().getEngine().trackEvent("OPEN_ARTICLE", "SESSION_BACK");
        // Shows the word history moves back to, keeping block state. A null result does nothing.
        showWord(history.back(), false);
    }

    public void goForward() {
        LaunchApplication.getInstance().getEngine().trackEvent("OPEN_ARTICLE", "SESSION_FORWARD");
        // Shows the word history moves forward to, keeping block state.
        showWord(history.forward(), false);
    }

    public AdditionalHtmlInfo getListener() {
        return listener;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public WordItem getWordItem() {
        return wordItem;
    }

    public void setWordItem(WordItem word) {
        this.wordItem = word;
    }

    public abstract View getContentView();

    public boolean isBusy() {
        return busy;
    }

    public void morphoUnsupported() {
        throw new IllegalAccessError();
    }

    public void showBlocks() {
        webView.loadUrl("javascript:ShowBlocks()");
    }

    public void hideBlocks() {
        webView.loadUrl("javascript:HideBlocks()");
    }

    public void scrollToHighlight() {
        webView.loadUrl("javascript:scrollToFirstHighLight()");
    }

    public void setTouchBlocked(boolean blocked) {
        // A null listener restores normal touch handling.
        webView.setOnTouchListener(blocked ? touchBlocker : null);
    }

    public void switchBlocks(String method) {
        // A null or empty method calls SwitchBlocks with no argument. Otherwise the name is passed
        // inside double quotes.
        if (TextUtils.isEmpty(method)) {
            webView.loadUrl("javascript:SwitchBlocks()");
        } else {
            webView.loadUrl("javascript:SwitchBlocks(\"" + method + "\")");
        }
    }

    public void requestSwitchState(String method) {
        // A null method sends nothing.
        if (method != null) {
            webView.loadUrl("javascript:OnSwitchStateInfoRequested('" + method + "')");
        }
    }

    public void reload() {
        // Clears the page rather than reloading it. Queued bridge messages are dropped, loading
        // stops and an empty page is loaded at "shdd:/clear".
        if (jsBridge != null) {
            jsBridge.cancelPending();
        }
        stopAndClear(webView);
    }

    public void stopAndClear(WebView webView) {
        webView.stopLoading();
        // The "shdd:/clear" base URL does not start with "shdd:/translation", so the client skips
        // history and callbacks for this empty page.
        webView.loadDataWithBaseURL("shdd:/clear", "", "text/html", null, null);
    }

    public static class RecordAudioPermission extends PermissionHolder {
        public final TranslationView owner;
        public final String text;

        /**
         * Stores the raw link, so the same startrecord request can be handled again after the
         * permission result.
         */
        public RecordAudioPermission(ActionBarActivity activity, TranslationView owner, String rawUri) {
            super(activity, "android.permission.RECORD_AUDIO");
            this.owner = owner;
            text = rawUri;
        }

        @Override
        public void notifyResult(GrantResult result) {
            // Replays the link only when access was already granted or has just been granted. A
            // denial drops the request.
            if (EnumSet.of(GrantResult.ALREADY_GRANTED, GrantResult.GRANTED).contains(result)) {
                owner.handleUrl(text);
            }
        }
    }

    /**
     * onLoadStarted and onLoadFinished come from the WebView client, canShow decides whether
     * queued bridge messages run, and onRefreshNeeded is called whenever a word is displayed.
     */
    public interface TranslationCallbacks {
        void onLoadStarted();

        void onLoadFinished();

        boolean canShow();

        void onRefreshNeeded();
    }

    /**
     * Methods marked JavascriptInterface run on a WebView thread, not the main thread. UI work is
     * therefore posted to a Handler on the main looper with a message code, while
     * onSwitchStateChanged, onSwitchBlockInfoReceived and isSwitchControlAffectedByAppSettings run
     * directly on the calling thread.
     */
    public static class JsBridge {
        private final String rgbaColor;
        private final LinkedList<Integer> pendingIds;
        private TranslationView owner;
        private Handler handler;

        private JsBridge(TranslationView owner) {
            pendingIds = AppUtils.getIntConstants(PendingMessageKind.class);
            this.owner = owner;
            handler = new Handler(owner.activity.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // When canShow returns false, the message is dropped, not postponed. With no
                    // callbacks set, every message runs.
                    if (JsBridge.this.owner.callbacks == null || JsBridge.this.owner.callbacks.canShow()) {
                        switch (msg.what) {
                            // these messages carry a Runnable
                            case 0:
                            case 3:
                            case 5:
                            case 6:
                            case 7:
                                ((Runnable) msg.obj).run();
                                break;
                            case 1:
                                JsBridge.this.owner.pronounceUnsupported();
                                break;
                            case 2:
                                JsBridge.this.owner.morphoUnsupported();
                                break;
                            case 4:
                                AppUtils.startPurchase(JsBridge.this.owner.activity, LaunchApplication.getCurrentProduct());
                                break;
                        }
                    }
                }
            };
            // The highlight color is turned into a CSS string once, at construction.
            this.rgbaColor = toRgba(AppUtils.getHighlightColor(owner.activity));
        }

        private String toRgba(int color) {
            // Splits ARGB into channels and lowers the alpha by 40. For example, 0xFF336699 gives
            // red 51, green 102, blue 153 and alpha (255 - 40) / 255, about 0.843.
            return "rgba(" + Integer.toString((color >>> 16) & 0xFF) + "," + Integer.toString((color >>> 8) & 0xFF) + "," + Integer.toString(color & 0xFF) + "," + Float.toString(((color >>> 24) - 40) / ((float) 0xFF)) + ")";
        }

        @JavascriptInterface
        public String color() {
            return rgbaColor;
        }

        @JavascriptInterface
        public void pronounce() {
            // Message code 1 makes the owner's pronounceUnsupported run on the main thread.
            handler.sendEmptyMessage(1);
        }

        private void cancelPending() {
            // Removes still-queued messages for each code in pendingIds. Those ids come from
            // AppUtils.getIntConstants over PendingMessageKind.
            for (int id : pendingIds) {
                handler.removeMessages(id);
            }
        }

        @JavascriptInterface
        public void morpho() {
            // Message code 2 makes the owner's morphoUnsupported run on the main thread.
            handler.sendEmptyMessage(2);
        }

        @JavascriptInterface
        public void buyApp() {
            // Message code 4 starts a purchase of the current product.
            handler.sendEmptyMessage(4);
        }

        @JavascriptInterface
        public void translate(final String text, final String style) {
            // Code 3 carries a Runnable, so the lookup runs on the main thread and is dropped if
            // cancelPending runs first.
            handler.sendMessage(Message.obtain(handler, 3, new Runnable() {
                @Override
                public void run() {
                    openDictionaryLink(text, style);
                }
            }));
        }

        @JavascriptInterface
        public boolean isSwitchControlAffectedByAppSettings(int scope) {
            // Answered synchronously on the bridge thread from BrandSpecs.
            return BrandSpecs.getInstance().isSwitchManaged(scope);
        }

        @JavascriptInterface
        public void onSwitchBlockInfoReceived(String info) {
            try {
                // Calls the owner on the bridge thread. Malformed JSON is printed and dropped.
                owner.onSwitchBlockInfo(new JSONObject(info));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void openDictionaryLink(String text, String style) {
            // style is a letter followed by a style index, so "s3" selects style 3 of the current
            // dictionary. That style's language id, byte-swapped, becomes the decimal lang
            // parameter. Irregular verbs pages always use English.
            String cLang = String.valueOf(DictionaryUtils.swapBytes(owner.session.getCurrentDictionary().getStyles().get(Integer.parseInt(style.substring(1))).getLanguage()));
            if (owner.activity instanceof IrregularVerbsHtmlActivity) {
                cLang = String.valueOf(Language.English.getId());
            }

            StringBuffer cEntry = new StringBuffer();
            // Keeps only the characters that TranslationUtils.isDelimiter rejects.
            for (int i = 0; i < text.length(); ++i) {
                if (!TranslationUtils.isDelimiter(text.charAt(i))) {
                    cEntry.append(text.charAt(i));
                }
            }
            // Builds "dict:/<dictionary name>?lang=<id>#<entry>" and sends it through handleUrl,
            // so it takes the same dict branch as a clicked link.
            owner.handleUrl("dict:/" + owner.session.getCurrentDictionary().getDictionaryName() + "?lang=" + cLang + "#" + cEntry);
        }

        @JavascriptInterface
        public void goMarket() {
            // Code 7 opens this app's store page on the main thread.
            handler.sendMessage(Message.obtain(handler, 7, new Runnable() {
                @Override
                public void run() {
                    AppUtils.openStorePage(JsBridge.this.owner.activity, JsBridge.this.owner.activity.getPackageName());
                }
            }));
        }

        @JavascriptInterface
        public void scrollToFirstHighLight(final int listId, final int wordIndex) {
            handler.sendMessage(Message.obtain(handler, 0, new Runnable() {
                @Override
                public void run() {
                    // Scrolls only when the page's list id and word index still match the current
                    // word, so a call from an earlier article is ignored.
                    if (owner.wordItem != null && owner.wordItem.getRealListId() == listId && owner.wordItem.getPosition() == wordIndex) {
                        owner.scrollToHighlight();
                    }

                }
            }));
        }

        @JavascriptInterface
        public void onSwitchStateChanged() {
            // Runs the owner's onRefresh directly on the bridge thread, not through the Handler.
            owner.onRefresh();
        }

        @JavascriptInterface
        public void mailTo(final String address, final String body) {
            handler.sendMessage(Message.obtain(handler, 6, new Runnable() {
                @Override
                public void run() {
                    try {
                        // Removes "<br>" from the body before sending. If no mail app is present,
                        // the ActivityNotFoundException is only logged.
                        SupportMailHelper.sendSupportMail(
                                JsBridge.this.owner.activity,
                                address,
                                body.replaceAll("<br>", ""),
                                SupportMailHelper.buildSupportInfo((Context) (JsBridge.this.owner.activity))
                        );
                    } catch (ActivityNotFoundException anfe) {
                        Log.e("shdd", "Try send mailTo intent", anfe);
                    }
                }
            }));

        }

        @JavascriptInterface
        public void showPopup(final int listId, final int articleIndex) {
            handler.sendMessage(Message.obtain(handler, 5, new Runnable() {
                @Override
                public void run() {
                    // Code 6 carries the mail Runnable above, and code 5 carries this one, which
                    // asks the session to show the entry at this list and index.
                    owner.session.sendEntryMessage(listId, articleIndex);
                }
            }));
        }

        @JavascriptInterface
        public void log(String message) {
            // Logs page script messages under the "shdd" tag with a "js: " prefix.
            Log.e("shdd", "js: " + message);
        }

        // Source of the message codes removed by cancelPending()
        private interface PendingMessageKind {
        }
    }

    final class TranslationWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL. This happens while the
            // session handler is busy or when the activity is not current. Otherwise handleUrl
            // decides, and unknown schemes return false, so the WebView loads them.
            if (session.getHandler() != null && session.getHandler().isBusy() || !activity.isCurrent()) {
                return true;
            }
            return handleUrl(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only pages loaded through createPageTag count, so the cleared page and "self" anchor
            // loads on other bases are skipped.
            if (activity.isFinishing()
                    || !url.startsWith("shdd:/translation")) {
                return;
            }
            // The current word is pushed when the page starts, so setWordItem must be called
            // before the article HTML is loaded.
            if (wordItem != null && session.isNotInList(wordItem.getRealListId())) {
                history.push(wordItem);
            }

            if (callbacks != null) {
                callbacks.onLoadStarted();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Nothing is reported without callbacks or a content view, so onLoadFinished is never
            // sent without a matching view.
            if (activity.isFinishing()
                    || !url.startsWith("shdd:/translation")
                    || callbacks == null
                    || getContentView() == null) {
                return;
            }
            if (wordItem != null) {
                StringBuilder contentDescriptionValue = new StringBuilder();
                // The content description is "headword,label", plus optional part of speech and
                // sort key. For example, headword "run", label "v" and part of speech "verb" give
                // "run,v,wordPartOfSpeech-verb".
                contentDescriptionValue.append(wordItem.getHeadword()).append(",").append(wordItem.getLabel());
                if (wordItem.getPartOfSpeech() != null && !wordItem.getPartOfSpeech().equals("")) {
                    contentDescriptionValue.append(",wordPartOfSpeech-").append(wordItem.getPartOfSpeech());
                }
                if (wordItem.getSortName() != null && !wordItem.getSortName().equals("")) {
                    contentDescriptionValue.append(",wordSortKey-").append(wordItem.getSortName());
                }
                getContentView().setContentDescription(contentDescriptionValue);
            }
            // Reported even when no word item is set.
            callbacks.onLoadFinished();
        }
    }
}
