/*
 * Shows the phrasebook as a browsable folder tree with a breadcrumb bar, and a search field that
 * is visible only at the top level. The `breadCrumbs` tab state is shared by all paths. It holds
 * the trail of opened folders, each paired with the list state saved on entry, plus the current
 * folder path, the list host (`adapter`) and the list's current adapter (`listState`). Folder
 * clicks and translation links go through `openItem` or `onTranslationResult`, which build up the
 * trail and install a new adapter with `applyDictionary`. The back key and the bar itself undo one
 * step through `navigateBack`. Typing a query switches the search type and clears the trail.
 */
package com.torvibex.dictionary;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.FontManager;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.CountedAdapter;
import com.evrivo.core.adapter.SelectionHost;
import com.evrivo.input.SearchType;
import com.evrivo.translation.ArticleHtmlBuilder;

import java.util.LinkedList;

public class WordsFragmentPhrasebook
  extends WordsFragmentDictionary
{
  private View breadCrumbsView;
  private TextView breadCrumbsText;
  /**
   * Adapter from the last `createAdapter(Dictionary)` call. `restoreHeadword` puts it back instead
   * of rebuilding the top-level list.
   */
  private CountedAdapter phrasebookAdapter;
  private View searchView;
  /**
   * Deferred step set by `onTranslationResult`. `setSearchText` runs it once after the query reset
   * and then drops it.
   */
  private Runnable pendingAction;
  private WordsFragmentVerbtabellen.TabBar.TabState breadCrumbs;
  /**
   * Three-state flag: only `true` matters. `initialize` sets it, and `getHistoryId` consumes it
   * once.
   */
  private Boolean skipNextResult;
  
  /**
   * The extra is absent when `getSerializableExtra` returns null, and that also counts as drawer
   * navigation. Only an explicit `AS_CHILD_ACTIVITY` gives false.
   */
  public static boolean isDrawerNavigation(WordsActivity activity)
  {
    return activity.getIntent().getSerializableExtra("drawer_navigation_method") != BrandSpecs.OpenMode.AS_CHILD_ACTIVITY;
  }
  
  /**
   * Acts only in two-pane layouts, where a translation pane exists. It loads row 0 into the pane
   * unless that row is a folder.
   */
  private void reselectFirst()
  {
    if ((this.activity.translationFragment != null) && (!this.breadCrumbs.listState.getWordItem(0).isFolder()))
    {
      resetSelection();
      loadWordItem(0, true, true, true);
    }
  }
  
  private void updateBreadCrumbs()
  {
    // The search view and the breadcrumb bar are mutually exclusive: 8 is `View.GONE`, and 0 is
    // `View.VISIBLE`.
    this.searchView.setVisibility(this.breadCrumbs.hasPath() ? 8 : 0);
    this.breadCrumbsView.setVisibility(this.breadCrumbs.hasPath() ? 0 : 8);
    if (this.breadCrumbs.hasPath())
    {
      SpannableStringBuilder builder = new SpannableStringBuilder();
      int count = 0;
      // Example: a queue iterating A, B, C gives " / A", then " / B / A", and finally "C / B / A".
      for (Pair pair : this.breadCrumbs.queue)
      {
        String headword = ((WordItem)pair.first).getHeadword();
        count++;
        // Entries are prepended, so the last one in the queue ends up first and without a separator
        builder.insert(0, count == this.breadCrumbs.queue.size() ? ((WordItem)pair.first).getHeadword() : TextUtils.concat(" / ", headword));
      }
      this.breadCrumbsText.setText(builder);
    }
  }
  
  /**
   * Callers must check `hasPath()` first; both the bar's click listener and `handleKeyDown` do.
   * The step removes the last trail entry and rebuilds the list from root at the shortened path.
   * During a non-headword search, leaving the last folder reinstates the saved search list
   * instead.
   */
  private void navigateBack()
  {
    Pair pair = this.breadCrumbs.dequeue();
    Dictionary dictionary = getDictionary().toRoot().setPath(this.breadCrumbs.popPath());
    if ((this.searchType != SearchType.HEADWORD) && (!this.breadCrumbs.hasPath())) {
      restoreHeadword();
    } else {
      applyDictionary(dictionary);
    }
    Parcelable state = (Parcelable)pair.second;
    if (state != null) {
      this.breadCrumbs.adapter.restoreState(state);
    }
    // On tablets the translation pane is kept in sync. A checked row is reloaded into the pane;
    // with no checked row and no saved state, the folder just left is selected.
    if (DeviceUtils2.isTablet())
    {
      int selected = this.breadCrumbs.adapter.getCheckedPosition();
      if (-1 != selected) {
        loadWordItem(selected, false, false, false);
      } else if (state == null) {
        this.breadCrumbs.adapter.setSelection(((WordItem)pair.first).getPosition());
      }
    }
    // Back at the top level the search view is visible again, so focus returns to the input.
    if (!this.breadCrumbs.hasPath()) {
      requestInputFocus();
    }
  }
  
  /**
   * Reinstalls the stored adapter without querying again, so the earlier result list and its rows
   * come back unchanged.
   */
  private void restoreHeadword()
  {
    this.breadCrumbs.listState = this.phrasebookAdapter;
    this.breadCrumbs.adapter.setAdapter(this.breadCrumbs.listState);
    updateBreadCrumbs();
  }
  
  private int getFirstListIndex()
  {
    return this.activity.engineController.getDictionaries().getCatalogLists().get(0);
  }
  
  /**
   * Calls the super method directly, which skips the override's check that can replace
   * `breadCrumbs` and lose the trail.
   */
  private void applyDictionary(Dictionary dictionary)
  {
    this.breadCrumbs.listState = super.createAdapter(this.activity, dictionary);
    this.breadCrumbs.adapter.setAdapter(this.breadCrumbs.listState);
    updateBreadCrumbs();
  }
  
  /**
   * Snapshots the current list state first, so going back can restore its scroll position and
   * selection.
   */
  private void openItem(WordItem item)
  {
    Dictionary dictionary = getDictionary().toRoot();
    Parcelable state = this.breadCrumbs.adapter.saveState();
    // An item reached from outside its folder has its ancestors added first. Example: path ids [2,
    // 5] enqueue folder 2, then folder 5 inside it, then the item itself, adding three trail
    // entries. Only the first entry gets the saved state, because `state` is cleared after each
    // step.
    if (item.hasParentPath())
    {
      for (Integer index : item.getPathIds())
      {
        int position = index;
        this.breadCrumbs.enqueue(dictionary.getWordItem(null, position, false, false), state);
        dictionary.enterFolder(position);
        state = null;
      }
      // `enterFolder` moved the shared dictionary down, so it is reset before `setPath` applies
      // the full path.
      dictionary.toRoot();
    }
    this.breadCrumbs.enqueue(item, state);
    applyDictionary(dictionary.setPath(this.breadCrumbs.pushPath(item.getPathIds(), item.getPosition())));
    reselectFirst();
    AppUtils.hideKeyboard(this.inputField);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    this.searchView = view.findViewById(R.id.search_view);
    // Placeholder so `breadCrumbs` is never null. `createAdapter` replaces it with a state bound
    // to `wordList` while its `adapter` is still null.
    this.breadCrumbs = new WordsFragmentVerbtabellen.TabBar.TabState(null, null);
    this.breadCrumbsView = view.findViewById(R.id.bread_crumbs_view);
    this.breadCrumbsView.findViewById(R.id.bread_crumbs_view_clickable).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View clicked)
      {
        if (WordsFragmentPhrasebook.this.breadCrumbs.hasPath()) {
          WordsFragmentPhrasebook.this.navigateBack();
        }
      }
    });
    this.breadCrumbsText = ((TextView)this.breadCrumbsView.findViewById(R.id.bread_crumbs_text));
    FontManager.applyFont(this.breadCrumbsText);
    return view;
  }
  
  /**
   * Used for browse lists, such as through `showResults`. It updates `listState` but not
   * `phrasebookAdapter`.
   */
  @Override
  protected CountedAdapter createAdapter(ActionBarActivity activity, Dictionary dictionary)
  {
    if (this.breadCrumbs.adapter == null) {
      this.breadCrumbs = new WordsFragmentVerbtabellen.TabBar.TabState(this.wordList, null);
    }
    this.breadCrumbs.listState = super.createAdapter(activity, dictionary);
    return this.breadCrumbs.listState;
  }
  
  @Override
  protected CountedAdapter createAdapter(Dictionary dictionary)
  {
    if (this.breadCrumbs.adapter == null) {
      this.breadCrumbs = new WordsFragmentVerbtabellen.TabBar.TabState(this.wordList, null);
    }
    // This overload also records the adapter that `restoreHeadword` later reinstates.
    this.breadCrumbs.listState = (this.phrasebookAdapter = super.createAdapter(dictionary));
    return this.breadCrumbs.listState;
  }
  
  @Override
  public void onTranslationResult(final ArticleHtmlBuilder.ArticleLinks.ArticleLink link)
  {
    Dictionary dictionary = this.activity.engineController.getDictionary(link.listId).enterFolder(-1);
    LinkedList<Integer> path = dictionary.getIndexList(link.entryId);
    // A PATH link has to resolve as a whole; any other link needs a valid parent folder and an index inside it
    if (!path.isEmpty() && (link.kind == ArticleHtmlBuilder.ArticleLinks.LinkType.PATH ? dictionary.isValidPath(path)
        : dictionary.isValidPath(path.subList(0, path.size() - 1)) && path.getLast().intValue() < dictionary.getWordCount()))
    {
      // Links into any other list never change the trail. Only an `ARTICLE` link to a non-folder
      // entry is shown, with the link label as its transcription; everything else is ignored.
      if (link.listId != getFirstListIndex())
      {
        if ((link.kind == ArticleHtmlBuilder.ArticleLinks.LinkType.ARTICLE) && (!dictionary.isFolder(path.getLast().intValue()))) {
          showWordItem(dictionary.getWordItem(null, path.getLast().intValue(), false, false).withTranscription(link.label), false);
        }
      }
      else if (link.kind == ArticleHtmlBuilder.ArticleLinks.LinkType.PATH)
      {
        Dictionary rootDictionary = getDictionary().toRoot();
        Parcelable state = this.breadCrumbs.adapter.saveState();
        // The trail is rebuilt from the root. For [4, 1, 7], the loop enqueues items 4, 1 and 7,
        // entering each in turn and updating the path. The list then shows the contents of folder
        // 7.
        this.breadCrumbs.clearAll();
        for (Integer index : path)
        {
          int position = index;
          WordsFragmentVerbtabellen.TabBar.TabState tabState = this.breadCrumbs;
          WordItem item = rootDictionary.getWordItem(null, position, false, false);
          // In headword mode the saved list state is dropped, so no trail entry restores it.
          if (this.searchType == SearchType.HEADWORD) {
            state = null;
          }
          tabState.enqueue(item, state);
          rootDictionary.enterFolder(position);
          this.breadCrumbs.setPath(rootDictionary.getWordPath());
          state = null;
        }
        applyDictionary(rootDictionary);
        reselectFirst();
      }
      else if ((link.kind == ArticleHtmlBuilder.ArticleLinks.LinkType.ARTICLE)
          || (link.kind == ArticleHtmlBuilder.ArticleLinks.LinkType.SCROLL))
      {
        Dictionary rootDictionary = getDictionary().toRoot();
        Parcelable state = this.breadCrumbs.adapter.saveState();
        this.breadCrumbs.clearAll();
        // `removeLast` changes `path`, so the loop walks only the parents. For [4, 1, 7], it
        // enters folders 4 and 1, and row 7 is then loaded inside folder 1.
        final Integer lastIndex = path.removeLast();
        for (Integer index : path)
        {
          int position = index;
          WordsFragmentVerbtabellen.TabBar.TabState tabState = this.breadCrumbs;
          WordItem item = rootDictionary.getWordItem(null, position, false, false);
          if (this.searchType == SearchType.HEADWORD) {
            state = null;
          }
          tabState.enqueue(item, state);
          rootDictionary.enterFolder(position);
          this.breadCrumbs.setPath(rootDictionary.getWordPath());
          state = null;
        }
        // For `SCROLL` links, or `ARTICLE` links that point at a folder, both flags are false, so
        // the row is loaded without opening an article.
        final boolean openArticle = (link.kind == ArticleHtmlBuilder.ArticleLinks.LinkType.ARTICLE) && (!rootDictionary.isFolder(lastIndex.intValue()));
        Runnable runnable = new Runnable()
        {
          @Override
          public void run()
          {
            WordsFragmentPhrasebook.this.loadWordItem(lastIndex.intValue(), true, openArticle, openArticle, TextUtils.isEmpty(link.label) ? null : new WordItem.WordItemTransform()
            {
              @Override
              public WordItem transform(WordItem word)
              {
                return word.withTranscription(link.label);
              }
            });
          }
        };
        // Without a trail during an active search, the list is rebuilt by the query reset. Running
        // now would act on a list that is about to be replaced.
        if ((this.searchType != SearchType.HEADWORD) && (!this.breadCrumbs.hasPath()))
        {
          // Runs once the search text has been reset, see setSearchText
          this.pendingAction = runnable;
          this.inputField.setText("");
        }
        else
        {
          applyDictionary(rootDictionary);
          runnable.run();
        }
      }
    }
  }
  
  @Override
  protected void setSearchText(CharSequence text, boolean immediate)
  {
    // A blank or whitespace-only query means browsing (`HEADWORD`); anything else is a `WILDCARD`
    // search. The type is persisted for `initialize`.
    String query = text.toString().trim();
    WordsActivity wordsActivity = this.activity;
    SearchType type;
    if (TextUtils.isEmpty(query)) {
      type = SearchType.HEADWORD;
    } else {
      type = SearchType.WILDCARD;
    }
    this.searchType = type;
    SearchSettings.setSearchType(wordsActivity, type);
    // Both the fragment's dictionary and the engine's current dictionary go back to the first
    // list's root. This way the query is not run inside a folder.
    getDictionary().toRoot();
    this.activity.engineController.getCurrentDictionary().selectList(getFirstListIndex()).toRoot();
    super.setSearchText(query, immediate);
    // Runs after super, so the deferred load targets the freshly built list. Clearing the field
    // afterwards makes it run only once.
    if (this.pendingAction != null)
    {
      this.pendingAction.run();
      this.pendingAction = null;
    }
  }
  
  @Override
  protected boolean handleKeyDown(int keyCode, KeyEvent event)
  {
    // Back is consumed only when the trail is non-empty and the drawer is closed. Otherwise false
    // leaves default handling in place.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.breadCrumbs.hasPath()) && (!this.activity.getController().isDrawerOpen()))
    {
      navigateBack();
      return true;
    }
    return false;
  }
  
  @Override
  protected void updateSuggestions()
  {
    // Suggestions are only built while the search view is visible, which means at the top level.
    if (this.searchView.getVisibility() == 0) {
      super.updateSuggestions();
    }
  }
  
  @Override
  protected void updateSearchHint()
  {
    // The icon and hint are always the headword ones, whatever the search type. A brand's custom
    // icon is looked up by resource name.
    this.searchButton.setImageResource(SearchType.HEADWORD.iconRes);
    this.inputField.setHint(R.string.search_hint);
    if (BrandSpecs.getInstance().useCustomSearchIcon()) {
      this.searchButton.setImageResource(getResources().getIdentifier("icn_search_headword_custom", "drawable", getActivity().getPackageName()));
    }
  }
  
  @Override
  protected boolean showResults()
  {
    // Always reports success. It goes through the two-argument override, so `phrasebookAdapter`
    // stays untouched.
    this.wordList.setAdapter(createAdapter(this.activity, getDictionary()));
    return true;
  }
  
  @Override
  protected Dictionary getDictionary()
  {
    return this.activity.productTheme.selectAndGetDictionary(getFirstListIndex());
  }
  
  @Override
  protected boolean initialize()
  {
    // Set only when a non-headword type was saved earlier; a missing setting leaves the flag
    // unset.
    if ((SearchSettings.getSearchType(this.activity) != null) && (SearchSettings.getSearchType(this.activity) != SearchType.HEADWORD)) {
      this.skipNextResult = Boolean.valueOf(true);
    }
    return super.initialize();
  }
  
  @Override
  protected int getLayoutId()
  {
    return R.layout.words_view_phrasebook;
  }
  
  @Override
  protected SelectionHost.ItemClickListener createItemClickListener()
  {
    return new SelectionHost.ItemClickListener()
    {
      @Override
      public void onItemClick(SelectionHost host, View view, int position, long id)
      {
        WordItem item = (WordItem)host.getAdapter().getItem(position);
        if (item.isFolder())
        {
          // Folders open into the trail and are marked non-editable when opened from inside
          // another folder. Other rows are shown and loaded into the translation pane.
          WordsFragmentPhrasebook.this.prepareWordItem(item);
          if (WordsFragmentPhrasebook.this.breadCrumbs.hasPath()) {
            item.setEditable(false);
          }
          WordsFragmentPhrasebook.this.openItem(item);
        }
        else
        {
          WordsFragmentPhrasebook.this.showWordItem(item, true);
          WordsFragmentPhrasebook.this.loadWordItem(position, false, true, false);
        }
      }
    };
  }
  
  @Override
  protected boolean isSearchVisible()
  {
    return (super.isSearchVisible()) && (this.searchView.getVisibility() == 0);
  }
  
  @Override
  public long getHistoryId(SearchType type)
  {
    // The identity check works because `Boolean.valueOf(true)` returns the cached `Boolean.TRUE`.
    // The first call after such an `initialize` returns 0 and resets the flag; later calls
    // delegate.
    if (Boolean.TRUE == this.skipNextResult)
    {
      this.skipNextResult = null;
      return 0L;
    }
    return super.getHistoryId(type);
  }
  
  @Override
  public void onWordReady(WordItem item)
  {
    // If the item lies in the folder currently shown, it is loaded in place. Otherwise it becomes
    // an `ARTICLE` link with no label, which rebuilds the trail to its folder.
    if (item.getPathIds().equals(this.breadCrumbs.getPath())) {
      loadWordItem(item.getPosition(), true, true, false);
    } else {
      onTranslationResult(new ArticleHtmlBuilder.ArticleLinks.ArticleLink(ArticleHtmlBuilder.ArticleLinks.LinkType.ARTICLE, item.getDictionaryId(), item.getGlobalId(), null));
    }
  }
  
  @Override
  protected void onQueryPrepared(String query)
  {
    // A new query drops the whole trail, and `updateBreadCrumbs` then hides the bar and shows the
    // search view.
    this.breadCrumbs.clearAll();
    updateBreadCrumbs();
  }
}
