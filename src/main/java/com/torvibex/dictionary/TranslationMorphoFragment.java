/*
 * Shows either an article or a morphology table for one word in a WebView, chosen by the "as"
 * ContentMode in args. The host activity sets args, onAttach picks up the activity and engine,
 * onCreateView builds the WebView, and the first onResume loads the content once. Articles go
 * through the engine with a temporary TranslationView that reacts only to search results.
 * Morphology comes from TranslationLookup asynchronously, or from MorphoHtmlBuilder directly.
 * onDestroy detaches the view from the engine only if it is still the engine's current one.
 */
package com.torvibex.dictionary;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.AppUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.WordItem;
import com.evrivo.translation.AdditionalHtmlInfo;
import com.evrivo.translation.MorphoHtmlBuilder;
import com.evrivo.translation.TranslationLookup;
import com.evrivo.translation.TranslationView;

import org.json.JSONObject;

public class TranslationMorphoFragment extends Fragment {
  Bundle args;
  private CoreController engine;
  private WebView webView;
  private ActionBarActivity activity;
  private boolean contentLoaded;
  private TranslationView translationTask;

  public enum ContentMode {
    ARTICLE, MORPHO
  }

  /**
   * Registers a view whose callbacks are mostly empty, then selects the item's list and sends the
   * word to the engine; the engine's answer comes back through showSearchResult.
   */
  private void loadArticle(WordItem item) {

    // The view is kept in translationTask so onDestroy() can tell whether the engine still holds this
    // fragment's view.
    engine.setTranslationView(translationTask = new TranslationView(activity, engine, webView, false) {

      @Override
      public void onSwitchBlockInfo(JSONObject blocks) {

      }

      @Override
      public void showArticle(WordItem item) {
        
      }

      @Override
      public void showTranslation(WordItem item, String htmlTranslation, String suggestedFilter, AdditionalHtmlInfo additionalHtmlInfo) {

      }

      @Override
      public void onSoundRequest(int sepOvrNum, String sepMorphMsg) {

      }

      @Override
      public boolean isReady() {
        return false;
      }

      @Override
      public void showSearchResult(String suggestBack, AdditionalHtmlInfo additionalHtmlInfo) {
        // A result that arrives while the activity is finishing is dropped, so nothing loads into
        // a closing WebView.
        if (!activity.isFinishing())
          translationTask.loadTranslation(suggestBack);
      }

      @Override
      public void onRefresh() {
      }

      @Override
      public View getContentView() {
        return TranslationMorphoFragment.this.getView();
      }
    });
    engine.getCurrentDictionary().selectList(item.getDictionaryId());
    engine.sendWordMessage(item.getHeadword(), item.getDictionaryId(), item.getGlobalId(), null);
  }

  /**
   * Font size and text zoom are reset before either mode loads, and both modes need "item" and
   * "as" in args.
   */
  private void loadContent() {
    TranslationView.resetMinimumFontSize(webView.getContext(), webView);
    TranslationView.applyTextZoom(webView.getContext(), webView);
    WordItem item = (WordItem) args.getSerializable("item");
    switch ((ContentMode) args.getSerializable("as")) {
      case ARTICLE:
        loadArticle(item);
        break;
      case MORPHO:
        loadMorphology(item);
        break;
    }
  }

  private void loadMorphology(WordItem item) {
    if (TranslationLookup.getInstance().isTranslatable(item)) {
      // The callback may run off the UI thread and after the fragment has detached; a null
      // getActivity() means detached, so it returns, and otherwise the WebView work is posted to
      // the UI thread. Empty HTML closes the screen.
      TranslationLookup.getInstance().translateAsync(item, new AppUtils.Converter<String, Void>() {
        @Override
        public Void apply(final String html) {
          
          final Activity hostActivity = getActivity();
          if (hostActivity == null)
            return null;
          hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (TextUtils.isEmpty(html))
                hostActivity.finish();
              else
                webView.loadDataWithBaseURL("shdd:/translation", html, "text/html", null, null);
            }
          });
          return null;
        }
      });
    } else {
      // Items TranslationLookup cannot translate get morphology HTML built synchronously from the
      // item's dictionary.
      webView.loadDataWithBaseURL("shdd:/translation", new MorphoHtmlBuilder().buildMorphoHtml(item, engine.getDictionaryFor(item)), "text/html", null, null);
    }
  }

  private void prepare() {
  }

  @Override
  public void onResume() {
    super.onResume();

    // contentLoaded stops later resumes from reloading the page and resending the word to the
    // engine.
    if (!contentLoaded) {
      loadContent();
      contentLoaded = true;
    }
    prepare();
  }

  @Override
  public void onDestroy() {
    // Another screen may have registered its own view since then, so the engine's view is cleared
    // only while it is still this fragment's.
    if (engine != null && engine.getCurrentTranslation() == translationTask)
      engine.setTranslationView(null);
    super.onDestroy();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View result = inflater.inflate(R.layout.translation_morpho_view, null);
    webView = (WebView) result.findViewById(R.id.web);
    if (BrandSpecs.getInstance().getThemeHelper() != null && BrandSpecs.getInstance().isCatalogEnabled()) {
      BrandSpecs.getInstance().getThemeHelper().applyCachedBackground(true, webView);
    }

    return result;
  }

  @Override
  public void onAttach(Activity localActivity) {
    super.onAttach(localActivity);
    activity = (ActionBarActivity) localActivity;
    engine = LaunchApplication.getInstance().getSession(localActivity);
  }
}
