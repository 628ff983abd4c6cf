/*
 * Reports app content to the App Indexing API as schema.org actions over a GoogleApiClient.
 * Callers connect first, then use startAction, which keeps one open action and ends the previous
 * one before starting, or recordAction, which starts and ends a one-off action at once. disconnect
 * ends any open action before closing the client. buildUri turns the action type, base and word
 * into an android-app deep link from the package name and the manifest's deep_link_scheme. The
 * public methods print and swallow any exception, so indexing failures never reach callers.
 */
package com.evrivo.analytics;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.torvibex.dictionary.LaunchApplication;

public class AppIndexing {
    /**
     * Read from the application metadata when the class is first loaded, so the application
     * instance must already exist by then.
     */
    public static final String DEEP_LINK_SCHEME = LaunchApplication.getMetaData(LaunchApplication.getInstance()).getString("deep_link_scheme");

    private GoogleApiClient client;
    /**
     * The action started by startAction and not yet ended; null when none is open.
     */
    private Action pendingAction;

    public AppIndexing(Context context) {
        this.client = new GoogleApiClient.Builder(context).addApi(AppIndex.API).build();
    }

    /**
     * The four-argument form is used only with a user-facing URL; both public paths pass null, so
     * the app URI alone identifies the action.
     */
    private Action buildAction(String type, String name, Uri currentUrl, Uri userUrl) {
        return userUrl == null ?
                Action.newAction(type, name, currentUrl) :
                Action.newAction(type, name, userUrl, currentUrl);
    }

    private void endAction(Action action) {
        AppIndex.AppIndexApi.end(client, action);
    }

    /**
     * Ending the previous action first keeps at most one action open at a time.
     */
    private void startAction(ActionType actionType, String name, Uri currentUrl, Uri userUrl) {
        if (null != pendingAction) {
            endAction(pendingAction);
            pendingAction = null;
        }
        pendingAction = buildAction(actionType.schemaUrl, name, currentUrl, userUrl);
        AppIndex.AppIndexApi.start(client, pendingAction);
    }

    private void recordAction(ActionType actionType, String name, Uri currentUrl, Uri userUrl) {
        Action action = buildAction(actionType.schemaUrl, name, currentUrl, userUrl);
        AppIndex.AppIndexApi.start(client, action);
        AppIndex.AppIndexApi.end(client, action);
    }

    /**
     * With package P and scheme S: VIEW_ARTICLE, FAVOURITES and FLASHCARD give
     * P/S/open?base=<base>&word=<word>; VIEW_DICTIONARY gives P/S/wordlist?base=<base>; SHARE and
     * API give P/S/search?query=<word>, each under the android-app scheme. Only the word is
     * percent-encoded; baseDeFr goes in as given.
     */
    private Uri buildUri(ActionType actionType, String baseDeFr, String value) {
        String uriString;
        switch (actionType) {
            case VIEW_ARTICLE:
            case FAVOURITES:
            case FLASHCARD:
                uriString = String.format("android-app://%s/%s/%s?%s=%s&%s=%s",
                        LaunchApplication.getInstance().getPackageName(),
                        DEEP_LINK_SCHEME,
                        "open",
                        "base", baseDeFr,
                        "word", Uri.encode(value)
                );
                break;
            case VIEW_DICTIONARY:
                uriString = String.format("android-app://%s/%s/%s?%s=%s",
                        LaunchApplication.getInstance().getPackageName(),
                        DEEP_LINK_SCHEME,
                        "wordlist",
                        "base", baseDeFr
                );
                break;
            case SHARE:
            case API:
                uriString = String.format("android-app://%s/%s/%s?%s=%s",
                        LaunchApplication.getInstance().getPackageName(),
                        DEEP_LINK_SCHEME,
                        "search",
                        "query", Uri.encode(value)
                );
                break;
            default:
                // Reached only by an ActionType constant with no case here; the public callers
                // catch it.
                throw new IllegalStateException("Unsupported ActionType");
        }
        return Uri.parse(uriString);
    }

    public void connect() {
        client.connect();
    }

    /**
     * The word doubles as the action name.
     */
    public void startAction(ActionType actionType, String baseDeFr, String value) {
        try {
            startAction(actionType, value, buildUri(actionType, baseDeFr, value), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If ending the open action throws, it stays pending, but the client is disconnected either
     * way.
     */
    public void disconnect() {
        if (null != pendingAction) {
            try {
                endAction(pendingAction);
                pendingAction = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        client.disconnect();
    }

    public void recordAction(ActionType actionType, String baseDeFr, String value) {
        try {
            recordAction(actionType, value, buildUri(actionType, baseDeFr, value), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each type carries the schema.org action type sent with the action: the two views share one,
     * favourites and flashcards another, share and API a third.
     */
    public enum ActionType {
        VIEW_ARTICLE("http://schema.org/ViewAction"),
        VIEW_DICTIONARY("http://schema.org/ViewAction"),
        FAVOURITES("http://schema.org/BookmarkAction"),
        FLASHCARD("http://schema.org/BookmarkAction"),
        SHARE("http://schema.org/SearchAction"),
        API("http://schema.org/SearchAction");

        private String schemaUrl;

        ActionType(String schemaUrl) {
            this.schemaUrl = schemaUrl;
        }
    }
}
