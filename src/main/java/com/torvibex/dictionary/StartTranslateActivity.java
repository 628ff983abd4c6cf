package com.torvibex.dictionary;

import android.os.Bundle;
import android.text.TextUtils;

import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryLoader;
import com.evrivo.core.remote.DictionaryHelper;

/**
 * Shows the article of a word handed over by another app, a deep link or the API service
 * (extras "client", "query" = "look_elsewhere" and "value" = the word).
 */
public class StartTranslateActivity extends TranslationActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    String word = getIntent().getStringExtra("value");
    if ((savedInstanceState == null) && !TextUtils.isEmpty(word)) {
      CoreController session = ((LaunchApplication) getApplication()).getSession(this);
      if (session.isDictionaryLoaded() || session.openRegistration(false) == DictionaryLoader.OpenResult.ERROR_NO) {
        Dictionary dictionary = session.getDictionaryById(DictionaryHelper.resolveDictionaryId(session.getDictionaries()));
        int index = dictionary.findIndex(word.trim());
        // A word that is not a headword opens the nearest one, where the word list would stand.
        if (index == -1) {
          index = dictionary.getNearestWordIndex(word.trim());
        }
        if (index != -1) {
          getIntent().putExtra("type", TranslationFragment.RequestType.ITEM);
          getIntent().putExtra("item", dictionary.getWordItem(null, index, false, false));
        }
      }
    }
    super.onCreate(savedInstanceState);
  }
}
