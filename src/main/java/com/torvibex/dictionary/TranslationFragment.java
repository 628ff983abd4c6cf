package com.torvibex.dictionary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.PurchaseManager;
import com.torvibex.container.ThemeHelper;
import com.torvibex.container.flashcard.FlashcardStore;
import com.torvibex.container.flashcard.model.CardBox;
import com.torvibex.container.flashcard.ui.FCAddingCardsActivity;
import com.torvibex.container.util.AppUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.core.storage.FavoritesStore;
import com.evrivo.core.storage.FolderDialogs;
import com.evrivo.translation.AdditionalHtmlInfo;
import com.evrivo.translation.ArticleHtmlBuilder.ArticleLinks;
import com.evrivo.translation.TranslationView;
import com.evrivo.translation.block.FlashCardLinkBlock;
import com.evrivo.widget.WebView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows the article of the word in its arguments ("item", "flags"), either on its own screen or as
 * the pane beside a word list, and follows the links in it.
 */
public class TranslationFragment extends Fragment implements CoreController.TranslationListener {

  public enum RequestType {
    ITEM
  }

  /**
   * Told when the article shows another word, so a list beside it can follow.
   */
  public interface NavigationHost {
    void onItemSelected(WordItem item);

    void onItemOpened(WordItem item);
  }

  public static class DefaultNavigationHost implements NavigationHost {
    @Override
    public void onItemSelected(WordItem item) {
    }

    @Override
    public void onItemOpened(WordItem item) {
    }
  }

  /**
   * The article content of a page in a pane; hidden while a demo notice stands in its place.
   */
  public static class TabletToolbar {
    public final View contentView;

    public TabletToolbar(View contentView) {
      this.contentView = contentView;
    }

    public void show() {
      contentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The handheld toolbar under the article, where the layout has one: the direction switch and the
   * button that opens the app.
   */
  static class BottomToolbar {
    final View view;
    final View directionPanel;
    final View directionButton;
    final View launchButton;

    BottomToolbar(View view) {
      this.view = view;
      directionPanel = view.findViewById(R.id.direction_panel);
      directionButton = view.findViewById(R.id.direction);
      launchButton = view.findViewById(R.id.launch);
    }

    void setVisibility(int visibility) {
      view.setVisibility(visibility);
    }
  }

  public Bundle arguments = new Bundle();
  public TranslationView translationController;
  protected CoreController dictionaryManager;
  protected ActionBarActivity activity;
  protected FavoritesStore favoritesStore;
  protected boolean translationMode;
  protected View rootView;
  protected View loadingView;
  protected View popupView;
  protected View demoView;
  protected View promoView;
  protected WebView webView;
  protected TabletToolbar tabletToolbar;
  /** The screen's expandable panel, where it has one; none here. */
  protected PanelHolder panelHolder;
  BottomToolbar bottomToolbar;
  View topToolbar;
  private NavigationHost host = new DefaultNavigationHost();
  private boolean itemShown;
  private boolean findVisible;

  boolean isTranslationActivity() {
    return activity instanceof TranslationActivity || activity instanceof ArticleActivity;
  }

  public boolean isSwipeSupported() {
    WordItem item = getCurrentWord();
    Bundle flags = arguments.getBundle("flags");
    return item != null && item.getTranslateArgs().isSwipeAllow()
        && (flags == null || !flags.getBoolean("flag_no_swipe_no_running_heads"));
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = (ActionBarActivity) activity;
    dictionaryManager = ((LaunchApplication) activity.getApplication()).getSession(activity);
    favoritesStore = (FavoritesStore) new FavoritesStore(activity).open();
    translationMode = isTranslationActivity();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.theme_web_view, container, false);
    loadingView = rootView.findViewById(R.id.loading);
    popupView = rootView.findViewById(R.id.popup);
    demoView = rootView.findViewById(R.id.demo);
    promoView = rootView.findViewById(R.id.promo);
    webView = (WebView) rootView.findViewById(R.id.web);
    View bottom = rootView.findViewById(R.id.toolbar_handheld_bottom);
    bottomToolbar = bottom != null ? new BottomToolbar(bottom) : null;
    topToolbar = rootView.findViewById(R.id.toolbar_top);
    SwipeViewSwitcher.bindPopupPanel(inflater.getContext(), rootView);
    setDemoVisibility(View.GONE);
    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setupViews();
    applyTheme();
  }

  void setupViews() {
    translationController = createTranslationController();
    translationController.setupWebView();
    if (!translationMode)
      tabletToolbar = createWebHolder(rootView, webView);
    setupListeners();
    setHasOptionsMenu(true);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Whichever article resumed last receives the translations; a pane leaves the links to its list.
    dictionaryManager.setTranslationView(translationController);
    if (translationMode)
      dictionaryManager.setListener(this);
    if (!itemShown)
      showItem();
    // The flashcard items follow the cards added or removed on another screen.
    activity.supportInvalidateOptionsMenu();
  }

  @Override
  public void onDestroy() {
    if (dictionaryManager.getCurrentTranslation() == translationController)
      dictionaryManager.setTranslationView(null);
    if (dictionaryManager.getListener() == this)
      dictionaryManager.setListener(null);
    if (translationController != null)
      translationController.releaseAudio();
    super.onDestroy();
  }

  /**
   * Shows the word of a new item bundle now, or on resume when the fragment is not showing yet.
   */
  public void applyArguments(Bundle args) {
    arguments = args;
    itemShown = false;
    if (isResumed())
      showItem();
  }

  private void showItem() {
    itemShown = true;
    if (arguments != null && arguments.containsKey("item")) {
      BrandSpecs.getInstance().updateTranslationView(dictionaryManager, this, (WordItem) arguments.getSerializable("item"), getCurrentWord());
    }
  }

  protected TabletToolbar createArticleView(LinearLayout translationLayout, WebView web) {
    return new TabletToolbar(web);
  }

  protected TabletToolbar createWebHolder(View articleLayout, WebView web) {
    return createArticleView((LinearLayout) articleLayout, web);
  }

  protected void setupListeners() {
    popupView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        v.setVisibility(View.GONE);
      }
    });
  }

  protected void setDemoVisibility(int visibility) {
    demoView.setVisibility(visibility);
  }

  protected void applyTheme() {
    ThemeHelper theme = BrandSpecs.getInstance().getThemeHelper();
    if (theme != null)
      theme.applyCachedBackground(true, rootView);
  }

  /**
   * The word a link points to; the dictionary's folder path is put back afterwards.
   */
  protected WordItem createArticleItem(ArticleLinks.ArticleLink link, Dictionary dictionary, LinkedList<Integer> linkHistoryIndexes) {
    try {
      return dictionary.getWordItemAt(link.listId, link.entryId);
    } finally {
      dictionary.setPath(linkHistoryIndexes);
    }
  }

  public void openLink(ArticleLinks.ArticleLink link) {
    Dictionary dictionary = dictionaryManager.getDictionaryById(link.listId);
    WordItem item = createArticleItem(link, dictionary, dictionary.getWordPath());
    if (item != null)
      applyArguments(AppUtils.buildItemBundle(item));
  }

  protected TranslationView createTranslationController() {
    return new TranslationView(activity, dictionaryManager, webView, true) {

      @Override
      public void onRefresh() {
        activity.supportInvalidateOptionsMenu();
      }

      @Override
      public void onSoundRequest(int listId, String label) {
      }

      @Override
      public void onSwitchBlockInfo(JSONObject json) {
      }

      @Override
      public void showArticle(WordItem item) {
        loadingView.setVisibility(View.VISIBLE);
        host.onItemSelected(item);
        if (translationMode)
          updateTitle(activity, dictionaryManager.getDictionaryFor(item), item);
      }

      @Override
      public void showSearchResult(String html, AdditionalHtmlInfo info) {
        setListener(info);
        translationController.loadTranslation(html);
        loadingView.setVisibility(View.GONE);
        host.onItemOpened(getWordItem());
        activity.supportInvalidateOptionsMenu();
      }

      @Override
      public void showTranslation(WordItem item, String key, String html, AdditionalHtmlInfo info) {
        showSearchResult(html, info);
      }

      public void showNotFound(int listId, String word) {
        loadingView.setVisibility(View.GONE);
        reload();
      }

      @Override
      public boolean isReady() {
        return getView() != null;
      }

      @Override
      public View getContentView() {
        return getView();
      }

      @Override
      public void pronounceUnsupported() {
      }

      @Override
      public void morphoUnsupported() {
        startActivity(new Intent(activity, TranslationMorphoActivity.class)
            .putExtras(AppUtils.buildItemBundle(getWordItem()))
            .putExtra("as", TranslationMorphoFragment.ContentMode.MORPHO));
      }
    };
  }

  public void updateTitle(ActionBarActivity activity, Dictionary dictionary, WordItem item) {
    Bundle flags = arguments.getBundle("flags");
    String title = flags != null ? flags.getString("flag_title") : null;
    if (activity.getSupportActionBar() != null)
      activity.getSupportActionBar().setTitle(title != null ? title : dictionary.getTitle(activity));
  }

  public WordItem getCurrentWord() {
    return translationController != null ? translationController.getWordItem() : null;
  }

  public void clearTranslation() {
    arguments.remove("item");
    if (translationController != null) {
      translationController.setWordItem(null);
      translationController.clearHistory();
      translationController.reload();
    }
    activity.supportInvalidateOptionsMenu();
  }

  public void returnToMain() {
    clearTranslation();
  }

  public void setOpen(boolean open) {
    if (getView() != null)
      getView().setVisibility(open ? View.VISIBLE : View.GONE);
  }

  public void refreshFavoriteState() {
    activity.supportInvalidateOptionsMenu();
  }

  public void setHost(NavigationHost host) {
    this.host = host != null ? host : new DefaultNavigationHost();
  }

  /**
   * A purchase made from the article shows the word again, now unlocked.
   */
  public void handleActivityResult(ActionBarActivity activity, int requestCode, int resultCode, Intent data) {
    if (PurchaseManager.getInstance().onActivityResult(activity, requestCode, resultCode, data) && getCurrentWord() != null)
      BrandSpecs.getInstance().updateTranslationView(dictionaryManager, this, getCurrentWord(), getCurrentWord());
  }

  /**
   * Back closes the find bar first, then goes back in the article's history.
   */
  public boolean handleBackKey(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (isFindVisible()) {
        hideAllSearch();
        return true;
      }
      if (translationController != null && translationController.canGoBack()) {
        translationController.goBack();
        return true;
      }
    }
    return false;
  }

  public boolean handleMenuItem(MenuItem item) {
    return item.getItemId() == android.R.id.home && handleBackKey(KeyEvent.KEYCODE_BACK, null);
  }

  @SuppressWarnings("deprecation")
  protected void setupFind() {
    if (findVisible)
      webView.showFindDialog(null, true);
  }

  public boolean toggleFind() {
    if (findVisible)
      hideAllSearch();
    else {
      findVisible = true;
      setupFind();
    }
    return true;
  }

  public boolean isFindVisible() {
    return findVisible;
  }

  public void hideAllSearch() {
    findVisible = false;
    if (webView != null)
      webView.clearMatches();
  }

  /**
   * The flashcard links of the article shown: with some, its word makes a card of each.
   */
  private List<FlashCardLinkBlock> getFlashCardLinks() {
    AdditionalHtmlInfo info = translationController.getListener();
    return info != null ? info.getFlashCardLinks() : null;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    WordItem word = getCurrentWord();
    boolean favourite = word != null && favoritesStore.containsWord(word);
    menu.add(Menu.NONE, R.id.favorites_add, Menu.NONE, R.string.dlg_import_fav_add)
        .setIcon(R.drawable.icn_toolbar_add_favorites).setVisible(word != null && !favourite);
    menu.add(Menu.NONE, R.id.favorites_del, Menu.NONE, R.string.translation_del_favorites).setVisible(favourite);
    boolean flashcards = word != null && BrandSpecs.getInstance().hasFlashcards();
    boolean card = flashcards && dictionaryManager.getDefaultFlashcards().hasBox(word, BrandSpecs.getInstance().getCardBoxType(getFlashCardLinks()));
    menu.add(Menu.NONE, R.id.flashcards_add, Menu.NONE, R.string.translation_select_flashcard)
        .setIcon(R.drawable.empty_flashcards_add_icn).setVisible(flashcards && !card);
    menu.add(Menu.NONE, R.id.flashcards_del, Menu.NONE, R.string.translation_del_flashcards).setVisible(card);
  }

  /**
   * The article adds its word to the favourites through the folder picker, or takes it out of them.
   * It adds the word's cards through the card picker (one card for the word, or one for each
   * flashcard link of the article), or takes its box out of the flashcards.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    WordItem word = getCurrentWord();
    if (word != null && BrandSpecs.getInstance().handleMenuItem(item)) {
      if (item.getItemId() == R.id.favorites_add) {
        FolderDialogs.showFolderDialog(activity, favoritesStore, word, BrandSpecs.getInstance().getFavouritesOption());
        return true;
      }
      if (item.getItemId() == R.id.favorites_del) {
        favoritesStore.removeFromRoot(word);
        activity.supportInvalidateOptionsMenu();
        return true;
      }
      List<FlashCardLinkBlock> links = getFlashCardLinks();
      CardBox.CardBoxType type = BrandSpecs.getInstance().getCardBoxType(links);
      FlashcardStore flashcards = dictionaryManager.getDefaultFlashcards();
      if (item.getItemId() == R.id.flashcards_add) {
        flashcards.selectedBox = type == CardBox.CardBoxType.MANY_CARDS_FOR_ARTICLE
            ? CardBox.createManyCards(word, links) : CardBox.createOneCard(word);
        startActivity(new Intent(activity, FCAddingCardsActivity.class));
        return true;
      }
      if (item.getItemId() == R.id.flashcards_del) {
        flashcards.removeById(flashcards.findByWord(word, type).getCardBoxId());
        flashcards.save();
        activity.supportInvalidateOptionsMenu();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    Bundle flags = arguments.getBundle("flags");
    if (flags != null && flags.getBoolean("flag_no_actions")) {
      for (int i = 0; i < menu.size(); i++)
        menu.getItem(i).setVisible(false);
    }
  }

  @Override
  public void onTranslationResult(ArticleLinks.ArticleLink link) {
    openLink(link);
  }

  @Override
  public boolean shouldOpen(WordItem item, String uri) {
    AppUtils.Condition condition = BrandSpecs.getInstance().getLinkCondition(this, item);
    return condition == null || condition.check();
  }

  @Override
  public boolean isAutoPlay() {
    return BrandSpecs.getInstance().isAutoPlayEnabled();
  }

  @Override
  public void onWordReady(WordItem item) {
  }

  public static class PanelHolder {
    public Panel panel;

    public interface Panel {
      boolean isExpanded();
    }
  }
}
