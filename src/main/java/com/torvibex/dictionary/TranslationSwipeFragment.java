/*
 * Extends the article fragment so the user can swipe between neighbouring headwords. A
 * SwipeViewSwitcher holds the pages, and on each page switch the fragment rebinds its loading,
 * popup, demo and promo views and its webView to the visible page. A swipe asks the favourites
 * folder or the dictionary's running heads for a neighbour pair, prepares the incoming page,
 * animates, and applies the neighbour's arguments. The translation controller wraps the base one
 * and forwards most callbacks. On each search result it records the word's TranslateArgs in
 * wordFlags, so links opened from the article inherit them.
 */
package com.torvibex.dictionary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.DeviceIdChecker;
import com.torvibex.container.ThemeHelper;
import com.torvibex.container.flashcard.model.ArticleRef;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.DictionaryUtils;
import com.torvibex.container.util.ResourceUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.TranslateArgs;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.SortedWordAdapter;
import com.evrivo.translation.AdditionalHtmlInfo;
import com.evrivo.translation.ArticleHtmlBuilder;
import com.evrivo.translation.TranslationSwipePage;
import com.evrivo.translation.TranslationView;
import com.evrivo.widget.SwitcherLayout;
import com.evrivo.widget.WebView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class TranslationSwipeFragment extends TranslationFragment {

  public class SwipeListener implements SwitcherLayout.OnSwipeListener {
    @Override
    public void onSwipe(boolean left, float velocity) {
      if (isSwipeEnabled()) {
        AppUtils.hideKeyboard(getView());
        WordItem item = translationController.getWordItem();
        WordItem neighbor = null;
        Pair<WordItem, WordItem> neibors = null;
        // Favourites items look for neighbours within their folder first and fall back to the
        // session's running head items; all other items use the default dictionary's running head
        // pair.
        if (item.getTranslateArgs().isFromFavourites()) {
          neibors = findNeighbors(item);
          if (neibors == null) {
            neibors = dictionaryManager.getTranslationSession().getRunningHeadItems();
          }
        } else {
          neibors = dictionaryManager.getDefaultDictionary().getRunningHeadPair(item);
        }
        if (neibors != null) {
          // A left swipe takes the pair's second item and a right swipe its first.
          neighbor = left ? neibors.second : neibors.first;
        }
        if (neighbor != null) {
          // The incoming page's demo views are set before the animation starts, so the page slides
          // in already in its final state.
          updateDemoViews(neighbor);
          switcherManager.swipe(left, velocity);
          // The neighbour copies the current item's TranslateArgs, so favourites context survives
          // repeated swipes.
          neighbor.setTranslateArgs(new TranslateArgs(item.getTranslateArgs()));
          CoreController.TranslationListener listener = dictionaryManager.getListener();
          if (listener != null && BrandSpecs.getInstance().isAutoPlayEnabled())
            listener.onWordReady(neighbor);
          // Only "flags" is carried over from the current arguments; all else comes from the
          // neighbour.
          Bundle neighborArgs = new Bundle();
          if (arguments.containsKey("flags"))
            neighborArgs.putBundle("flags", arguments.getBundle("flags"));
          applyArguments(AppUtils.buildItemBundleWith(neighbor, neighborArgs));
        }
        // This runs on every enabled swipe, even one that found no neighbour.
        if (translationMode) {
          activity.supportInvalidateOptionsMenu();
          if (!BrandSpecs.getInstance().hasCustomActionBarIcon(activity)) {
            activity.getSupportActionBar().setIcon(LaunchApplication.getCurrentProduct().getIconResId());
          }
        }
      }
    }
  }

  /**
   * Gives each page the base class's article view, while translation mode decides whether that
   * article counts as visible.
   */
  private class SwipeHolderFactory implements ArticleHost {

    @Override
    public boolean isArticleVisible() {
      return translationMode;
    }

    @Override
    public TabletToolbar createArticleView(LinearLayout translationLayout, WebView res) {
      return TranslationSwipeFragment.super.createArticleView(translationLayout, res);
    }
  }

  private SwipeViewSwitcher switcherManager;
  private View demoDivider;

  public TranslateArgs wordFlags = new TranslateArgs();

  /**
   * These base-class fields point into a single page, so they are rebound on every page switch to
   * follow the visible one.
   */
  private void bindViews(final SwitcherLayout layout) {
    loadingView = layout.findViewById(R.id.loading);
    popupView = layout.findViewById(R.id.popup);
    demoView = layout.findViewById(R.id.demo);
    demoDivider = layout.findViewById(R.id.demo_divider);
    promoView = layout.findViewById(R.id.promo);
  }

  private boolean isSwipeEnabled() {
    // A swipe needs all of these: swipe support, no visible popup, no animation in progress, sound
    // enabled by the brand, and a playable current item.
    return isSwipeSupported() && popupView.getVisibility() != View.VISIBLE && !switcherManager.isAnimating() && BrandSpecs.getInstance().isSoundEnabled() && BrandSpecs.getInstance().isPlayable(translationController.getWordItem());
  }

  /**
   * Any exception becomes null, which makes the swipe handler fall back to the session's running
   * head items.
   */
  private Pair<WordItem, WordItem> findNeighbors(WordItem item) {
    Pair<WordItem, WordItem> neibors = null;
    try {
      List<String> names = item.getTranslateArgs().getFavouriteFolder();
      neibors = SortedWordAdapter.findNeighbors(dictionaryManager.getDefaultDictionary(), favoritesStore, names, item);
    } catch (Exception ex) {
      // ignored
    }
    return neibors;
  }

  private void updateDemoViews(WordItem neighbor) {
    // Demo views show only in demo mode and only when the neighbour's card is searchable in the
    // default dictionary.
    boolean setVisible = LaunchApplication.isDemoMode() && DictionaryUtils.WordChecker.isCardSearchable(ArticleRef.fromWordItem(neighbor), dictionaryManager.getDefaultDictionary());
    SwipeViewSwitcher.SwitcherPage next = switcherManager.getNextPage();
    if (setVisible) {
      // Outside translation mode the overlay content is removed from the layout while the demo
      // shows, and only hidden otherwise.
      if (!translationMode)
        next.getOverlay().contentView.setVisibility(View.GONE);
      // The divider shows only without a theme helper, matching setDemoVisibility.
      next.getLayout().findViewById(R.id.demo_divider).setVisibility(BrandSpecs.getInstance().getThemeHelper() == null ? View.VISIBLE : View.GONE);
      next.getLayout().findViewById(R.id.demo).setVisibility(View.VISIBLE);
    } else {
      if (!translationMode)
        next.getOverlay().contentView.setVisibility(View.INVISIBLE);
      next.getLayout().findViewById(R.id.demo_divider).setVisibility(View.GONE);
      next.getLayout().findViewById(R.id.demo).setVisibility(View.GONE);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.translation_swipe_view, container, false);

    ViewSwitcher switcher = (ViewSwitcher) rootView.findViewById(R.id.switcher);

    switcherManager = new SwipeViewSwitcher(switcher, inflater, new SwipeListener(), new SwipeHolderFactory());
    // Shows the first page before the listener is added, so the initial binding below is done by
    // hand rather than through onPageShown.
    switcherManager.showNext();
    switcherManager.addListener(new SwipeViewSwitcher.SwitchListener() {
      @Override
      public void onPageShown(SwipeViewSwitcher.SwitcherPage page) {
        SwitcherLayout layout = switcherManager.getCurrentPage().getLayout();
        bindViews(layout);
        // webView is reassigned so base-class code acts on the visible page.
        webView = page.getWebView();
        if (translationMode)
          setupFind();
        else {
          tabletToolbar = page.getOverlay();
          tabletToolbar.show();
        }
        setupListeners();
      }

      @Override
      public void onPageHidden() {
        // The page that will come in next has its demo views reset, so a reused page starts
        // without stale demo content.
        SwitcherLayout layout = switcherManager.getNextPage().getLayout();
        layout.findViewById(R.id.demo).setVisibility(View.GONE);
        layout.findViewById(R.id.demo_divider).setVisibility(View.GONE);
        if (!translationMode)
          switcherManager.getNextPage().getOverlay().contentView.setVisibility(View.GONE);
      }
    });

    webView = switcherManager.getCurrentPage().getWebView();
    bindViews(switcherManager.getCurrentPage().getLayout());

    setDemoVisibility(View.GONE);

    if (DeviceIdChecker.isEnabled() && DeviceIdChecker.isKnownDevice(getActivity())) {
      DeviceIdChecker.clickArticleLinks(getActivity(), webView);
    }

    return rootView;
  }

  /**
   * Reuses the current page's overlay instead of building a new holder.
   */
  @Override
  protected TabletToolbar createWebHolder(View articleLayout, WebView res) {
    return switcherManager.getCurrentPage().getOverlay();
  }

  @Override
  protected WordItem createArticleItem(ArticleHtmlBuilder.ArticleLinks.ArticleLink link, Dictionary dictionary, LinkedList<Integer> linkHistoryIndexes) {
    WordItem item = super.createArticleItem(link, dictionary, linkHistoryIndexes);
    // Links followed from the article carry the flags recorded at the last search result.
    item.setTranslateArgs(wordFlags);
    return item;
  }

  @Override
  protected void applyTheme() {
    super.applyTheme();
    // The page layout is applied to every page, not only the visible one, so the next swipe
    // already shows themed content.
    for (SwipeViewSwitcher.SwitcherPage page : switcherManager.getPages())
      BrandSpecs.getInstance().applyPageLayout(page.layout, getActivity() instanceof StartTranslateActivity);
    ThemeHelper theme = BrandSpecs.getInstance().getThemeHelper();
    if (theme != null)
      theme.applyCachedBackground(true, rootView.findViewById(R.id.switcher));
  }

  @Override
  protected TranslationView createTranslationController() {
    // The base controller is kept as superView, and the swipe page forwards almost every callback
    // to it.
    final TranslationView superView = super.createTranslationController();
    return new TranslationSwipePage(activity, dictionaryManager, switcherManager, false, new SwipeListener()) {

      // On tablets, clears the first-run state of a words fragment shown beside the article, when
      // that fragment is a WordsFragmentDictionary.
      private void refreshWordsInTablet() {
        if (DeviceUtils2.isTablet()) {
          int id = ResourceUtils.getIdResourceId("words_fragment_in");
          if (id > 0) {
            Fragment favFragment = TranslationSwipeFragment.this.getActivity().getSupportFragmentManager().findFragmentById(id);
            if (favFragment instanceof WordsFragmentDictionary) {
              ((WordsFragmentDictionary) favFragment).clearFirstRun();
            }
          }
        }
      }

      @Override
      public void onRefresh() {
        superView.onRefresh();
      }

      @Override
      public void onSoundRequest(int sepOvrNum, String sepMorphMsg) {
        superView.onSoundRequest(sepOvrNum, sepMorphMsg);
      }

      @Override
      public void showArticle(WordItem item) {
        superView.showArticle(item);
        refreshWordsInTablet();
      }

      @Override
      public void showTranslation(WordItem item, String htmlTranslation, String suggestedFilter, AdditionalHtmlInfo additionalHtmlInfo) {
        superView.showTranslation(item, htmlTranslation, suggestedFilter, additionalHtmlInfo);
      }

      @Override
      public void showSearchResult(String suggestBack, AdditionalHtmlInfo additionalHtmlInfo) {
        superView.showSearchResult(suggestBack, additionalHtmlInfo);
        WordItem item = getWordItem();
        // Works on a copy, so later changes to wordFlags leave the item's own args untouched; with
        // no item or args it starts from defaults.
        wordFlags = (item != null) && (item.getTranslateArgs() != null) ? new TranslateArgs(item.getTranslateArgs()) : new TranslateArgs();
        // Words opened from the article are not treated as favourites, and when the brand
        // disallows swipe navigation they also lose swiping and running heads.
        if (wordFlags.isFromFavourites()) {
          wordFlags.setFromFavourites(false);
          if (!BrandSpecs.getInstance().isSwipeNavigable()) {
            wordFlags.setSwipeAllow(false);
            wordFlags.setShowRunningHeads(false);
          }
        }
      }

      @Override
      public void onSwitchBlockInfo(JSONObject blocks) {
        superView.onSwitchBlockInfo(blocks);
      }

      @Override
      public boolean isReady() {
        return true;
      }

      @Override
      public View getContentView() {
        return TranslationSwipeFragment.this.getView();
      }

      @Override
      public void pronounceUnsupported() {
        superView.pronounceUnsupported();
      }

      @Override
      public void morphoUnsupported() {
        superView.morphoUnsupported();
      }
    };
  }

  public SwipeViewSwitcher getSwitcherManager() {
    return switcherManager;
  }

  @Override
  protected void setDemoVisibility(int visibility) {
    super.setDemoVisibility(visibility);
    // The divider stays hidden whenever a theme helper exists, whatever visibility is requested.
    demoDivider.setVisibility(BrandSpecs.getInstance().getThemeHelper() != null ? View.GONE : visibility);
  }

}
