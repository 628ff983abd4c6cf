/*
 * Detects whether any activity handles speech recognition and, if one does, asks the installed
 * recognizer for its supported languages through an ordered broadcast. The reply becomes a static
 * map from two-letter codes to full locale tags. The receiver hands the list to a Handler, which
 * rebuilds the map and then notifies the static LanguageListener. activate launches recognition in
 * the active input language, or, with no recognizer, shows a hint dialog whose action opens a
 * store page. isAvailable reads the same static flag and map, so every instance sees the result of
 * the latest initLanguages call.
 */
package com.evrivo.input.handler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.DictionaryUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryVendors;
import com.evrivo.input.InputRequest;
import com.evrivo.input.SearchType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VoiceInput implements InputHandler {

    private Activity activity;
    private CoreController launcher;
    /**
     * Set by every initLanguages call from the package manager query. It is static, so
     * constructing any instance refreshes it for all.
     */
    private static boolean voiceAvailable;
    /**
     * Holds only "en" until the recognizer replies, so a size of 1 means the real list is not
     * known yet and callers then accept any language.
     */
    private static HashMap<String, String> languageMap = new HashMap<String, String>();
    private static LanguageListener listener;

    public interface LanguageListener {
        public void onLanguagesReady();
    }

    public VoiceInput(Activity activity, CoreController launcher) {
        this.activity = activity;
        this.launcher = launcher;
        initLanguages(activity);
    }

    public static void initLanguages(final Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        voiceAvailable = !activities.isEmpty();
        if (voiceAvailable) {
            String defaultLang = "en-AU";
            languageMap.put("en", defaultLang);
            // A Handler made with no Looper binds to the calling thread's Looper. initLanguages
            // must therefore run on a thread that has one, and the map rebuild and listener call
            // happen on that thread.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Bundle bundle = msg.getData();
                    if ((bundle != null) && (bundle.getStringArrayList("lang") != null)) {


                        ArrayList<String> languages = bundle.getStringArrayList("lang");
                        // A fresh map replaces the old one, so the seeded "en" entry survives only
                        // if the recognizer reports an English tag.
                        languageMap = new HashMap<String, String>();
                        for (String lang : languages) {
                            // map the base language code to the recognizer's full locale tag
                            String[] parts = lang.split("-");
                            String langCode = parts[0];
                            // The first tag per base code wins, so ["en-US", "en-GB"] gives "en" →
                            // "en-US". Codes longer than two letters are dropped, except "cmn" and
                            // "yue", which fill "zh" if it is still empty.
                            if ((langCode != null) && (!languageMap.containsKey(langCode))) {
                                if (langCode.length() == 2) {
                                    languageMap.put(langCode, lang);
                                } else if ((langCode.equals("cmn") || langCode.equals("yue"))
                                        && (!languageMap.containsKey("zh"))) {
                                    languageMap.put("zh", lang);
                                }
                            }
                        }

                        if (listener != null) {
                            listener.onLanguagesReady();
                        }
                    }
                }
            };
            // RESULT_OK with no data or extras is the starting state; the recognizer fills in the
            // extras that onReceive reads back.
            context.sendOrderedBroadcast(
                    new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS),
                    null,
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Passing false returns null rather than an empty Bundle when the
                            // recognizer set no extras, and then no message is sent.
                            Bundle results = getResultExtras(false);
                            if (results != null) {
                                ArrayList<String> languages = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);

                                // The list may be null if the extra is absent. The handler then
                                // ignores the message and keeps the current map.
                                Message message = handler.obtainMessage();
                                message.getData().clear();
                                message.getData().putStringArrayList("lang", languages);
                                handler.sendMessage(message);
                            }
                        }
                    },
                    null, Activity.RESULT_OK, null, null
            );
        }

    }


    public static void setLanguageListener(LanguageListener listener) {
        VoiceInput.listener = listener;
    }

    public static LanguageListener getLanguageListener() {
        return listener;
    }

    private Runnable createGoogleSearchAction() {
        return new Runnable() {
            @Override
            public void run() {
                openGoogleSearch();
            }
        };
    }

    private void startVoiceRecognition() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);

        // Specify how many results you want to receive. The results will be sorted
        // where the first result is the one with higher confidence.
        int maxResults = 5;
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);

        // The dictionary's input language code, such as "de", selects the recognition locale.
        String dictionaryLang = BrandSpecs.getInstance().getInputLanguage(launcher);

        String voiceLanguage = dictionaryLang;
        // The code is mapped only once the real language list has arrived, e.g. "de" → "de-DE";
        // with the seed map the plain code is sent.
        if (languageMap.size() > 1) {
            voiceLanguage = languageMap.get(dictionaryLang);
        }
        // English always goes out as "en-US", whatever the map holds.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, dictionaryLang.equals("en") ? "en-US" : voiceLanguage);

        try {
            // Request code 1 identifies this result in the activity's onActivityResult. The event
            // is tracked only after the recognizer activity has started.
            activity.startActivityForResult(intent, 1);
            LaunchApplication.getInstance().getEngine().trackEvent("INPUT_METHOD_VOICE", dictionaryLang);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void openGoogleSearch() {
        AppUtils.openStorePage(activity, "com.google.android.googlequicksearchbox");
    }

    @Override
    public void activate(InputRequest request) {
        if (voiceAvailable) {
            startVoiceRecognition();
        } else {
            // The cast requires the activity to be a FragmentActivity.
            DialogFactory.showDialog((FragmentActivity) activity, activity.getString(R.string.input_hint_voice), createGoogleSearchAction());
        }
    }

    @Override
    public boolean isAvailable() {
        if (voiceAvailable) {
            Dictionary dictionary = DictionaryUtils.getActiveDictionary(launcher);
            if (dictionary != null) {
                // With the real list, the first language of the dictionary direction must have a
                // recognizer locale; with only the seed entry, any active dictionary passes.
                if (languageMap.size() > 1) {
                    String lang = dictionary.getDirection().getFirst().code;
                    return languageMap.containsKey(lang);
                }
                return true;
            } else {
                return false;
            }
        } else {
            // Without a recognizer the result depends on the store check, so voice can still be
            // offered and lead to the install hint in activate.
            return DictionaryVendors.Store.containsGoogle(DictionaryVendors.Store.GOOGLE);
        }

    }

    @Override
    public SearchType getType() {
        return SearchType.VOICE;
    }
}
