/*
 * Hosts the article screen for a single word. onCreate first checks that a dictionary is loaded or
 * can be opened. It then finds or adds the translation fragment under a fixed tag and hands it the
 * intent extras as its arguments. A saved "item" and "flags" from an earlier instance are first
 * copied back into the intent, so the fragment reads its input from one Bundle either way. Menu,
 * key, search and activity-result events are forwarded to that fragment, and onSaveInstanceState
 * reads the current word back out of its controller.
 */
package com.torvibex.dictionary;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.DeviceUtils2;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.DictionaryLoader;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;

public class TranslationActivity extends NavDrawerActivity {

  protected TranslationFragment translationFragment;

  /**
   * Packs the item into extras with AppUtils.buildItemBundle and starts this screen, so the result
   * returns to the caller under requestCode.
   */
  public static void launchForResult(
      ActionBarActivity activity,
      WordItem item, int requestCode) {
    Bundle arguments = AppUtils.buildItemBundle(item);
    activity.startActivityForResult(new Intent(activity, TranslationActivity.class).putExtras(arguments), requestCode);
  }

  @Override
  public boolean handleMenuItem(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
    case android.R.id.home:
      // The home button is offered to the fragment first; the activity closes only when the
      // fragment does not consume it.
      if (!translationFragment.handleMenuItem(item))
      finish();
      break;
    default:
      handled = false;
    }
    return handled;
  }

  @Override
  protected String getScreenName() {
    return "Article";
  }

  /**
   * Without a brand back icon, the stock back arrow is used and the icon is made transparent so
   * nothing shows beside it.
   */
  void configureActionBar() {
    if (BrandSpecs.getInstance().hasCustomBackIcon()) {
      // When the brand has its own icon, the product icon is left unset.
      if (!BrandSpecs.getInstance().hasCustomActionBarIcon(this)) {
        getSupportActionBar().setIcon(LaunchApplication.getCurrentProduct().getIconResId());
      }
    } else {
      getSupportActionBar().setHomeAsUpIndicator(R.drawable.appbar_back);
      getSupportActionBar().setIcon(android.R.color.transparent);
    }
  }

  @Override
  public com.torvibex.ActionBarActivity.ActivityMode getMode() {
    return ActivityMode.PRODUCT;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Guarded because onCreate can finish without creating the fragment, for example when no
    // dictionary could be opened.
    if (translationFragment != null)
      translationFragment.handleActivityResult(this, requestCode, resultCode, data);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Split layouts get their spacer weight reapplied after each configuration change, as onCreate
    // does on first layout.
    if (BrandSpecs.getInstance().isSplitLayout()) {
      DeviceUtils2.applySpacerWeight(this, com.langenscheidt.german.phrasebooks.R.dimen.left_right_spacer_weight_center);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // All setup is skipped if the activity is already finishing once super.onCreate returns.
    if (!isFinishing()) {
      LaunchApplication app = (LaunchApplication) getApplication();
      CoreController session = app.getSession(this);
      // Setup proceeds only when a dictionary is already loaded or openRegistration reports
      // ERROR_NO; any other result finishes the activity.
      if (session.isDictionaryLoaded() || session.openRegistration(false) == DictionaryLoader.OpenResult.ERROR_NO) {
        // Hardware volume keys then adjust STREAM_MUSIC while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(inflateContentView());
        if (BrandSpecs.getInstance().isSplitLayout()) {
          DeviceUtils2.applySpacerWeight(this, com.langenscheidt.german.phrasebooks.R.dimen.left_right_spacer_weight_center);
        }
        // After recreation the fragment manager restores the old fragment under this tag, so a new
        // one is added only when none is found; adding it every time would stack two fragments.
        translationFragment = (TranslationFragment) getSupportFragmentManager().findFragmentByTag("SHDD_TRANSLATION_FRAGMENT");
        if (translationFragment == null) {
          translationFragment = new TranslationSwipeFragment();
          getSupportFragmentManager().beginTransaction().add(com.langenscheidt.german.phrasebooks.R.id.translation_fragment, translationFragment, "SHDD_TRANSLATION_FRAGMENT").commit();
        }

        // The saved word replaces whatever the launch intent carried, and type is forced to ITEM
        // so the fragment treats it as a direct item request.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("item")) {
          // restore state from the saved Bundle
          getIntent().putExtra("type", TranslationFragment.RequestType.ITEM);
          getIntent().putExtra("item", savedInstanceState.getSerializable("item"));
          if (savedInstanceState.containsKey("flags"))
            getIntent().putExtra("flags", savedInstanceState.getBundle("flags"));
        }

        // The fragment shares the intent's extras Bundle; this must be set before the title lookup
        // below, which reads it.
        translationFragment.arguments = getIntent().getExtras();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        configureActionBar();

        // The title uses the dictionary that holds the item; without an item it falls back to the
        // active list index from SearchSettings.
        if (translationFragment.arguments.containsKey("item")) {
          WordItem item = (WordItem) translationFragment.arguments.getSerializable("item");
          translationFragment.updateTitle(this, session.getDictionaryById(session.getListId(item)), item);
        } else {
          translationFragment.updateTitle(this, session.getDictionaryById(SearchSettings.getActiveListIndex()), null);
        }

      } else {
        finish();
      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The fragment sees every key first, and super handles the key only if the fragment returns
    // false.
    return translationFragment.handleBackKey(keyCode, event) || super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // A null anywhere along the fragment, controller or arguments chain is caught and logged, and
    // outState is then left without the item.
    try {
      outState.putSerializable("item", translationFragment.translationController.getWordItem());
      if (translationFragment.arguments.containsKey("flags"))
        outState.putBundle("flags", translationFragment.arguments.getBundle("flags"));
    } catch (NullPointerException ne) {
      ne.printStackTrace();
    }
  }

  @Override
  public boolean onSearchRequested() {
    return translationFragment.toggleFind();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // This screen leaves the stack whenever the drawer has an OPEN_MANAGE action pending.
    if (NavDrawerController.PendingAction.isPending(NavDrawerController.PendingAction.OPEN_MANAGE)) {
      finish();
    }
  }

  protected View inflateContentView() {
    return getLayoutInflater().inflate(com.langenscheidt.german.phrasebooks.R.layout.translation_activity, null);
  }

}
