package com.torvibex.dictionary;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.LaunchTarget;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.util.AppUtils;
import com.evrivo.core.CoreController;
import com.evrivo.core.DictionaryLoader;
import com.evrivo.core.WordItem;
import com.evrivo.morphology.MorphologyAnalyzer;
import com.evrivo.morphology.MorphologyAnalyzer.MorphologyResult;

/**
 * Translates a shared text (ACTION_SEND, extra EXTRA_TEXT, optionally "PRODUCT_ID" = the product
 * code): its words above, the article of the selected word below.
 */
public class ShareActivity extends NavDrawerActivity {

  CoreController dictionaryManager;
  private ShareWordsFragment wordsFragment;
  private ShareTranslationFragment translationFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without a text there is nothing to show: the screen ends before its fragments are made.
    if (TextUtils.isEmpty(getIntent().getStringExtra(Intent.EXTRA_TEXT)))
      finish();
    if (isFinishing())
      return;
    dictionaryManager = ((LaunchApplication) getApplication()).getSession(this);
    // A text shared for another product opens that product's dictionary first.
    String productId = getIntent().getStringExtra("PRODUCT_ID");
    Product2 product = productId != null ? ProductCatalog.getInstance().getProduct(productId) : null;
    boolean reopen = product != null && product != LaunchApplication.getCurrentProduct();
    if (reopen)
      LaunchTarget.openSource(product, true);
    if ((dictionaryManager.isDictionaryLoaded() && !reopen) || dictionaryManager.openRegistration(reopen) == DictionaryLoader.OpenResult.ERROR_NO) {
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      setContentView(R.layout.share_activity);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      wordsFragment = (ShareWordsFragment) getSupportFragmentManager().findFragmentById(R.id.share_words_fragment);
      translationFragment = (ShareTranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
      translationFragment.setHost(new TranslationFragment.DefaultNavigationHost() {
        @Override
        public void onItemSelected(WordItem item) {
          wordsFragment.selectWord(item);
        }
      });
      showText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
    } else {
      finish();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    if (wordsFragment != null)
      showText(intent.getStringExtra(Intent.EXTRA_TEXT));
  }

  private void showText(String text) {
    if (TextUtils.isEmpty(text)) {
      finish();
      return;
    }
    wordsFragment.setContent(new MorphologyAnalyzer(dictionaryManager).analyze(text), text);
  }

  /**
   * Shows the article of the first word item found for the selected word of the text.
   */
  void showMorphologyResult(MorphologyResult result, boolean fromClick) {
    translationFragment.applyArguments(AppUtils.buildItemBundle(result.wordItems.getFirst()));
  }

  /**
   * No word of the text is in the dictionary: the purchase of the product is offered.
   */
  void showPurchaseDialog() {
    AppUtils.startPurchase(this, LaunchApplication.getCurrentProduct());
  }

  @Override
  public ActivityMode getMode() {
    return ActivityMode.PRODUCT;
  }

  @Override
  protected boolean handleMenuItem(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return false;
  }
}
