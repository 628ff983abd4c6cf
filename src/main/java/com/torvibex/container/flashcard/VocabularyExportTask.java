/*
 * Uploads every card box of the session's default flashcards to a remote vocabulary service on a
 * background thread. A cancelable progress dialog shows while it runs, and a success or error
 * dialog follows. For each box, buildImportBody renders the parent article and card sides through
 * the dictionary engine into a JSON import body, and uploadCardBox posts it with the current auth
 * token. The HTTP client carries a TokenAuthenticator: when the server answers 401, it logs in
 * with the stored credentials and OkHttp retries the request, and the token it keeps is sent with
 * later boxes. The loop stops at the first failure, and the caught exception becomes the task
 * result handed to showResult.
 */
package com.torvibex.container.flashcard;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.SpannableString;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.DialogFactory;
import com.torvibex.container.dialogs.CommonDialogCharSequence;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.ivs.IvsSettings;
import com.torvibex.container.flashcard.model.CardBox;
import com.torvibex.container.flashcard.model.FlashCard;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryKey;
import com.evrivo.core.WordItem;
import com.evrivo.core.remote.RemoteTranslator;
import com.evrivo.jni.engine.TranslationCallback;
import shdd.android.components.activation.model.Credentials;

import java.io.IOException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VocabularyExportTask extends AsyncTask<Void, Integer, Exception> {
    /**
     * Not final because cancelExport clears it; showResult checks for null, so nothing is shown
     * after cancellation.
     */
    private FragmentActivity activity;

    private final String locale;
    private final String appName;
    private final Credentials credentials;
    private final Dialog progressDialog;

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Every upload goes through this client; getAuthToken casts its authenticator back to
     * TokenAuthenticator to read the cached token.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .authenticator(new TokenAuthenticator())
            .build();

    /**
     * The vocabulary service; the system property "vocab.server.url" points it elsewhere.
     */
    private static String baseUrl() {
        return System.getProperty("vocab.server.url", "https://vocab-sync.example/api/");
    }

    public VocabularyExportTask(FragmentActivity activity) {
        this.activity = activity;
        // Credentials, locale and app name are read once here, and the authenticator's login
        // request uses these fields rather than the activity.
        credentials = Credentials.load(new IvsSettings(activity));
        locale = activity.getString(R.string.locale);
        appName = activity.getString(R.string.mapp_name_full);
        progressDialog = new DialogFactory.ProgressDialog2(activity, activity.getString(R.string.ivs_loginning));
    }

    // Renders the article text of the item through a temporary translation callback
    private String renderItem(Dictionary dict, WordItem wordItem) {
        // The setters below turn off images, sounds, morphology, hints and interactivity and
        // select plain export styling, so the rendered text has none of these.
        wordItem.setShowImages(false);
        wordItem.setForExport(true);
        wordItem.setShowSounds(false);
        wordItem.setPlainStyle(true);
        wordItem.setShowMorphology(false);
        wordItem.setShowTranslationHints(false);
        wordItem.getDisplayOptions().setInteractive(false);
        wordItem.isNew = true;

        RemoteTranslator translator = new RemoteTranslator(LaunchApplication.getInstance(), dict);
        translator.addWord(wordItem);

        try {
            // The translator is registered with the engine only for the select-and-commit steps
            // below, and the finally block unregisters it even if one of them throws, so the
            // engine is not left pointing at this temporary translator.
            dict.getEngine().setSoundListener(translator);

            dict.selectList(wordItem.getDictionaryId());
            dict.setCursor(dict.getArticleByGlobalId(wordItem.getGlobalId()));

            // Selects the item's list, moves the cursor to its article found by global id and
            // commits that position; getResultText then returns what the translator collected.
            dict.commitIndex(dict.getCurrentPosition());
        } finally {
            dict.getEngine().setSoundListener((TranslationCallback)null);
        }

        return translator.getResultText();
    }

    // Both language codes joined in alphabetical order
    private String sortedPairKey(DictionaryKey dictKey) {
        String lang1 = dictKey.getFirst().code;
        String lang2 = dictKey.getSecond().code;
        // Example: codes "en" and "de" give "deen" in either order, and two equal codes give that
        // code twice.
        return lang1.compareTo(lang2) < 0 ? (lang1+lang2) : (lang2+lang1);
    }

    private JSONObject toPairJson(Dictionary dict, WordItem parentItem, WordItem item) throws JSONException {
        // Renders the parent item as the source text, while the other overload takes an already
        // prepared source string such as the HTML parent headword.
        return toPairJson(dict, renderItem(dict, parentItem), item);
    }

    private JSONObject toPairJson(Dictionary dict, String parentHeadword, WordItem item) throws JSONException {
        return new JSONObject()
                .put("source", parentHeadword)
                .put("target", renderItem(dict, item));
    }

    private boolean uploadCardBox(CardBox cardBox) throws IOException, JSONException {
        // Until a token has been fetched, getAuthToken returns an empty string; if the server then
        // answers 401, OkHttp calls TokenAuthenticator, which resends this request with a fresh
        // token.
        Request request = new Request.Builder()
                .url(baseUrl() + "vocabulary_import.json")
                .header("X-Locale", activity.getString(R.string.locale))
                .header("X-AppName", activity.getString(R.string.mapp_name_full))
                .header("X-AuthToken", getAuthToken())
                .post(buildImportBody(cardBox))
                .build();
        // Only the status is read; doInBackground treats a non-success response as an error
        // and stops the loop.
        Response response = httpClient.newCall(request).execute();
        return response.isSuccessful();
    }

    private RequestBody buildImportBody(CardBox cardBox) throws JSONException {
        // Card sides are looked up in, and rendered by, the session's current dictionary.
        Dictionary dict = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary();
        WordItem parentItem = dict.getWordItem(cardBox.getParentArticle());
        // The branded item text is turned into HTML by Html.toHtml and serves both as the headword
        // field and, for a one-card box, as the source of its only pair.
        String parentHeadword = Html.toHtml(new SpannableString(BrandSpecs.getInstance().getItemText(parentItem, activity, dict)));
        JSONObject json = new JSONObject();
            json.put("source_lang", parentItem.getGroup().getFirst().code);
            json.put("dict", sortedPairKey(parentItem.getGroup()));
            json.put("headword", parentHeadword);
            json.put("lesson_id", -1);
            json.put("arab", 0);
            json.put("row", 0);
            json.put("flip", false);
        JSONArray pairs = new JSONArray();
        // A one-card box sends one pair, the parent headword to the rendered parent article. A
        // many-card box sends one pair per card in getCards, rendered front to rendered back,
        // whatever the card's enabled or included flags.
        switch (cardBox.getType()) {
            case ONE_CARD_FOR_ARTICLE:
                json.put("single_row", true);
                pairs.put(toPairJson(dict, parentHeadword, parentItem));
                break;
            case MANY_CARDS_FOR_ARTICLE:
                json.put("single_row", false);
                for (FlashCard flashCard : cardBox.getCards()) {
                    pairs.put(toPairJson(dict, dict.getWordItem(flashCard.getFrontSide()), dict.getWordItem(flashCard.getBackSide())));
                }
                break;
        }
        // All pairs go into a single entry of the arabs array, with an empty header.
        JSONArray arabs = new JSONArray()
                .put(new JSONObject()
                        .put("header", "")
                        .put("translations", pairs));
        json.put("arabs", arabs);
        return RequestBody.create(JSON_MEDIA_TYPE, json.toString());
    }

    private String getAuthToken() {
        // Reads the token the authenticator last stored; null, before any successful login,
        // becomes an empty string because OkHttp rejects a null header value.
        String authToken = ((TokenAuthenticator) httpClient.authenticator()).authToken;
        return authToken == null ? "" : authToken;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        // Null means success. Any exception, including JSON errors and the IOException below for a
        // rejected upload, is returned instead of thrown, so it reaches onPostExecute on the UI
        // thread.
        Exception ex = null;
        try {
            Set<CardBox> cardBoxes = LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().getCardBoxes();
            for (CardBox cardBox : cardBoxes) {
                if (!uploadCardBox(cardBox)) {
                    // Stops at the first rejected box: boxes after it are not sent, while those
                    // before it stay uploaded.
                    throw new IOException("Card box upload was not accepted by the server");
                }
            }
        } catch (Exception uploadEx) {
            ex = uploadEx;
        }
        return ex;
    }

    public void cancelExport() {
        // Clearing activity turns showResult into a no-op; cancel(true) may interrupt the worker
        // thread, and AsyncTask then calls onCancelled instead of onPostExecute.
        activity = null;
        this.progressDialog.dismiss();
        this.cancel(true);
    }

    @Override
    protected void onPreExecute() {
        this.progressDialog.setCancelable(true);
        this.progressDialog.show();
        // Cancelling the dialog, for example with the back key, cancels the whole export.
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelExport();
            }
        });
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    protected void showResult(Exception e) {
        // A null activity means the export was cancelled and its dialog already dismissed, so no
        // result dialog is shown.
        if (activity != null) {
            progressDialog.dismiss();

            // The message and the open and stay button texts are string resources looked up by
            // name.
            if (e == null) {
                new CommonDialogCharSequence()
                        .showWithType(activity,
                                new CommonDialogCharSequence.CharSequenceArgs()
                                        .setHtmlMessage(ResourceUtils.getStringByName("vokabeltrainer_export_success"))
                                        .setButtons(CommonDialogFragment.DialogButton.positive(ResourceUtils.getStringByName("vokabeltrainer_export_success_open_vt")),
                                                CommonDialogFragment.DialogButton.negative(ResourceUtils.getStringByName("vokabeltrainer_export_success_stay"))),
                                DialogTag.TAG_FLASHCARDS_DIALOG_VOKABELTRAINER_OPEN,
                                null);
            } else {
                e.printStackTrace();
                com.torvibex.container.dialogs.DialogFactory.showDialog(activity, activity.getString(R.string.ivs_error));
            }
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        showResult(e);
    }

    private class TokenAuthenticator implements okhttp3.Authenticator {
        private String authToken;

        /**
         * OkHttp calls this when a response demands authentication (401). Returning null gives up
         * and hands the 401 response back to uploadCardBox, which then reports failure.
         */
        @Override
        public Request authenticate(Route route, Response response) throws IOException {
            authToken = fetchToken();
            if (authToken != null) {
                return response.request()
                        .newBuilder()
                        .header("X-AuthToken", authToken)
                        .build();
            } else {
                return null;
            }
        }

        private String fetchToken() throws IOException {
            String token = null;
            try {
                JSONObject root = new JSONObject();
                root.put("login", credentials.getLogin());
                root.put("password", credentials.getPassHash());
                RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, root.toString());

                Request authRequest = new Request.Builder()
                        .url(baseUrl() + "auth.json")
                        .header("X-Locale", locale)
                        .header("X-AppName", appName)
                        .post(body)
                        .build();

                // A plain client without the authenticator is used, so a rejected login cannot
                // trigger another authenticate call.
                OkHttpClient client = new OkHttpClient();
                Response response = client.newCall(authRequest).execute();
                // The token is read from the nested token object of the response body; a failed
                // status or a JSON error leaves token null, while an IOException propagates to
                // OkHttp.
                if (response.isSuccessful()) {
                    JSONObject rsltJson = new JSONObject(response.body().string())
                            .getJSONObject("token");
                    token = rsltJson.getString("token");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return token;
        }
    }
}
