package com.torvibex.dictionary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.application.PenReaderInApp.PenReaderView;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.util.AppUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryHost;
import com.evrivo.core.PenReaderInput;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.CountedAdapter;
import com.evrivo.core.adapter.ResultAdapter;
import com.evrivo.core.adapter.ResultList;
import com.evrivo.core.adapter.SelectionHost;
import com.evrivo.core.adapter.WordListAdapter;
import com.evrivo.input.InputRequest;
import com.evrivo.input.SearchType;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.translation.ArticleHtmlBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Word list with a search field: typing moves the list to the matching headword, a word that is
 * not in the list shows the empty view. The search types and input methods are offered in the
 * drawer menu.
 */
public class WordsFragmentDictionary extends WordsFragment implements PanelCallback {

  protected EditText inputField;
  protected ImageView searchButton;
  protected View clearButton;
  protected View emptyView;
  protected View progressView;
  protected SearchType searchType = SearchType.HEADWORD;
  protected TextWatcher textWatcher;
  /** the panel that switches the search type and the control that opens it (null where the layout has none) */
  protected View searchTypeLayout;
  protected View methodLayout;
  /** the search types that the panel offers; set with the panel */
  protected List<SearchType> availableTypes;
  /** whether the list shows spelling suggestions for the query */
  protected boolean showingSuggestion;
  private boolean firstRun = true;
  private PenReaderView penReader;
  /** a search of another type than HEADWORD, waiting for the typing to pause */
  private Runnable pendingSearch;
  /** whether the list holds search results rather than the headword list */
  private boolean resultsShown;
  /**
   * Pause after the last keystroke before a search other than HEADWORD runs, as passed to
   * handler.postDelayed.
   */
  private static final int SEARCH_DELAY = 300;

  /**
   * Drawer listener that rebuilds the search-type menu each time the drawer opens.
   */
  static class SearchTypeDrawerListener
    extends DrawerLayout.SimpleDrawerListener
  {
    WordsFragmentDictionary.SearchTypeMenu.SearchTypeInfoPopup dialog;
    final WordsFragmentDictionary fragment;
    final DrawerLayout drawerLayout;
    final View listView;
    final LinkedList menuItems;
    final Product2 product;
    final Collection searchTypes;
    /**
     * Field initializers run before the constructor body, so the refresh() in the constructor
     * already has this callback.
     */
    WordsFragmentDictionary.SearchTypeMenu.MenuAdapter.MenuCallback listener = new SearchTypeMenuCallback(this);

    SearchTypeDrawerListener(WordsFragmentDictionary fragment, DrawerLayout layout, View view, LinkedList items, Product2 product, Collection types)
    {
      this.fragment = fragment;
      this.drawerLayout = layout;
      this.listView = view;
      this.menuItems = items;
      this.product = product;
      this.searchTypes = types;
      // The menu is filled once here so it is not empty before the drawer is first opened.
      refresh();
    }

    /**
     * Rebuilds the drawer's expandable list from the stored items, product and search types; it runs
     * at construction and each time the drawer opens.
     */
    final void refresh()
    {
      this.fragment.setupDrawerMenu((ExpandableListView)this.listView, this.menuItems, this.product, this.searchTypes, this.listener);
    }

    @Override
    public void onDrawerOpened(View view)
    {
      // The list is rebuilt on every open so that it matches the current search type.
      super.onDrawerOpened(view);
      // The list is rebuilt on each open so the selected row matches searchType, which the panel
      // can change while the drawer is closed.
      refresh();
      AppUtils.hideKeyboard(this.listView);
      this.fragment.activity.supportInvalidateOptionsMenu();
      this.fragment.activity.onDrawerOpened(view);
    }

    @Override
    public void onDrawerClosed(View view)
    {
      super.onDrawerClosed(view);
      // The info popup can outlive the drawer, so it is dismissed here if it is still showing.
      if ((this.dialog != null) && (this.dialog.isShowing())) {
        this.dialog.dismiss();
      }
      this.fragment.activity.onDrawerClosed(view);
      // The options menu is not refreshed while the activity is finishing.
      if (!this.fragment.activity.isFinishing()) {
        this.fragment.activity.supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Callback from the search-type menu; it rebuilds the drawer list and closes the drawer, and keeps
   * the info popup so it can be dismissed later.
   */
  static class SearchTypeMenuCallback
    implements WordsFragmentDictionary.SearchTypeMenu.MenuAdapter.MenuCallback
  {
    final SearchTypeDrawerListener drawerListener;

    SearchTypeMenuCallback(SearchTypeDrawerListener outer)
    {
      drawerListener = outer;
    }

    @Override
    public void onDismissRequested()
    {
      drawerListener.refresh();
      drawerListener.drawerLayout.closeDrawers();
    }

    @Override
    public void onInfoRequested(WordsFragmentDictionary.SearchTypeMenu.SearchTypeInfoPopup popup)
    {
      // Only the latest popup is kept, and onDrawerClosed dismisses it if it is still showing.
      drawerListener.dialog = popup;
    }
  }

  /**
   * The drawer menu: one group of search types and one of input methods.
   */
  public static class SearchTypeMenu {

    /** Popup with the help text of a search type. */
    public static class SearchTypeInfoPopup extends PopupWindow {
      SearchTypeInfoPopup(View anchor, SearchType type) {
        super(anchor.getContext());
        TextView text = new TextView(anchor.getContext());
        text.setText(type.getHelpText());
        setContentView(text);
        setOutsideTouchable(true);
        setFocusable(true);
      }
    }

    public static class MenuAdapter extends BaseExpandableListAdapter {

      public interface MenuCallback {
        void onDismissRequested();

        void onInfoRequested(SearchTypeInfoPopup popup);
      }

      private final WordsFragmentDictionary fragment;
      private final List<SearchType> types;
      private final List<InputHandler> inputs;
      private final MenuCallback callback;

      MenuAdapter(WordsFragmentDictionary fragment, List<SearchType> types, List<InputHandler> inputs, MenuCallback callback) {
        this.fragment = fragment;
        this.types = types;
        this.inputs = inputs;
        this.callback = callback;
      }

      @Override
      public int getGroupCount() {
        // Group 0 always holds the search types; the input-method group exists only while at least
        // one handler is available.
        return inputs.isEmpty() ? 1 : 2;
      }

      @Override
      public int getChildrenCount(int group) {
        return group == 0 ? types.size() : inputs.size();
      }

      @Override
      public Object getGroup(int group) {
        return group == 0 ? types : inputs;
      }

      @Override
      public Object getChild(int group, int child) {
        return group == 0 ? types.get(child) : inputs.get(child);
      }

      @Override
      public long getGroupId(int group) {
        return group;
      }

      @Override
      public long getChildId(int group, int child) {
        return child;
      }

      @Override
      public boolean hasStableIds() {
        // Child ids are just positions within a group, so they are not stable.
        return false;
      }

      @Override
      public boolean isChildSelectable(int group, int child) {
        return true;
      }

      @Override
      public View getGroupView(int group, boolean expanded, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView
            : (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.search_type_group, parent, false);
        view.setText(group == 0 ? R.string.search_types_title : R.string.input_types_title);
        return view;
      }

      @Override
      public View getChildView(int group, int child, boolean last, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
            : LayoutInflater.from(parent.getContext()).inflate(R.layout.search_type_item, parent, false);
        // An input row shows the type of its handler, but only a search-type row can be marked
        // selected.
        final SearchType type = group == 0 ? types.get(child) : inputs.get(child).getType();
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        boolean selected = group == 0 && type == fragment.searchType;
        // A selectedIconRes of -1 means the type has no separate selected icon, and the normal
        // icon is used.
        icon.setImageResource(selected && type.selectedIconRes != -1 ? type.selectedIconRes : type.iconRes);
        ((TextView) view.findViewById(R.id.title)).setText(type.titleRes);
        view.setSelected(selected);
        // A recycled row gets a new listener on each bind, so the popup always shows the type of
        // the row as it is now.
        view.findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View info) {
            SearchTypeInfoPopup popup = new SearchTypeInfoPopup(info, type);
            popup.showAsDropDown(info);
            callback.onInfoRequested(popup);
          }
        });
        return view;
      }
    }
  }

  void setupDrawerMenu(ExpandableListView listView, LinkedList<InputHandler> items, Product2 product,
      Collection<SearchType> types, final SearchTypeMenu.MenuAdapter.MenuCallback callback)
  {
    // The copy is the list the adapter shows, so the child index in the click listener refers to
    // the same entry.
    final List<SearchType> searchTypes = new ArrayList<SearchType>(types);
    final List<InputHandler> inputs = new ArrayList<InputHandler>();
    // Availability is checked on every refresh, which happens on each drawer open, so a handler
    // can come and go between opens.
    for (InputHandler handler : items) {
      if (handler.isAvailable()) {
        inputs.add(handler);
      }
    }
    listView.setAdapter(new SearchTypeMenu.MenuAdapter(this, searchTypes, inputs, callback));
    // All groups are expanded so that both lists show without tapping their headers.
    for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
      listView.expandGroup(i);
    }
    listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View view, int group, int child, long id) {
        if (group == 0) {
          setSearchType(searchTypes.get(child));
        } else {
          inputs.get(child).activate(new InputRequest());
        }
        // The callback rebuilds the list, so the new selection shows, and then closes the drawer.
        callback.onDismissRequested();
        return true;
      }
    });
  }

  /**
   * The search types and input methods go into the drawer beside the list; the search button opens
   * it, also where the screen is a child and its drawers are locked to the user's swipe.
   */
  private void setupDrawer()
  {
    final ExpandableListView listView = (ExpandableListView) activity.findViewById(R.id.search_type_list);
    final DrawerLayout drawerLayout = activity.getDrawerLayout(1) != null ? activity.getDrawerLayout(1) : (DrawerLayout) activity.findViewById(R.id.drawer_layout);
    // Without the list or a drawer, the search button gets no click listener.
    if ((listView != null) && (drawerLayout != null))
    {
      LinkedList<InputHandler> items = new LinkedList<InputHandler>(
          BrandSpecs.getInstance().getWordListItems(activity, activity.engineController, this));
      drawerLayout.addDrawerListener(new SearchTypeDrawerListener(this, drawerLayout, listView, items,
          LaunchApplication.getCurrentProduct(), BrandSpecs.getInstance().getSearchTypes(activity)));
      searchButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View clicked) {
          drawerLayout.openDrawer(listView);
        }
      });
    }
  }

  /**
   * The speech recognizer's answer to VoiceInput (request 1): its best match goes into the search
   * field, which searches it.
   */
  @Override
  boolean handleActivityResult(ActionBarActivity activity, int requestCode, int resultCode, Intent data)
  {
    if ((requestCode == 1) && (resultCode == Activity.RESULT_OK))
    {
      // The first entry of EXTRA_RESULTS is the recognizer's best match. Setting the text fires
      // the text watcher, which runs the search; a type other than HEADWORD waits for the delay.
      inputField.setText(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0));
      return true;
    }
    return super.handleActivityResult(activity, requestCode, resultCode, data);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    inputField = (EditText) view.findViewById(R.id.input);
    searchButton = (ImageView) view.findViewById(R.id.search_button);
    clearButton = view.findViewById(R.id.clear);
    emptyView = view.findViewById(R.id.empty);
    progressView = view.findViewById(R.id.progress);
    // These ids are looked up by name, so a layout without them still builds. The fields are then
    // null, and setupSearchPanel checks for that.
    searchTypeLayout = view.findViewById(getResources().getIdentifier("search_type_layout", "id", activity.getPackageName()));
    methodLayout = view.findViewById(getResources().getIdentifier("method_layout", "id", activity.getPackageName()));
    textWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable text) {
        updateClearButton(text.toString());
        setSearchText(text, false);
      }
    };
    inputField.addTextChangedListener(textWatcher);
    // The search action of the keyboard (or Enter) runs a waiting search at once and opens the word.
    inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // An IME action arrives with a null event; a hardware Enter sends both a down and an up
        // event, and only the down acts.
        if ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN)) {
          // A headword search already ran while typing; only a delayed search of another type is
          // still waiting and is forced here. setSearchText cancels the waiting one first.
          if (pendingSearch != null) {
            setSearchText(inputField.getText(), true);
          }
          rememberWord(inputField.getText().toString().trim());
        }
        return true;
      }
    });
    if (!isAutoCompleteEnabled()) {
      // OR keeps the input type's other flags.
      inputField.setInputType(inputField.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }
    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View clicked) {
        // The empty text goes through the text watcher, which shows the list again from its start.
        inputField.setText("");
        requestInputFocus();
      }
    });
    installTouchListener();
    return view;
  }

  /**
   * A touch listener on the search field, for subclasses; none here.
   */
  protected void installTouchListener()
  {
  }

  /**
   * Wires the search-type panel where the layout has one: the method control opens it, a tap on
   * it switches the search type.
   */
  protected void setupSearchPanel()
  {
    if ((searchTypeLayout == null) || (methodLayout == null)) {
      return;
    }
    availableTypes = BrandSpecs.getInstance().getSearchTypes(activity);
    // The control is hidden when the brand offers no search types.
    methodLayout.setVisibility(availableTypes.isEmpty() ? View.GONE : View.VISIBLE);
    methodLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View clicked) {
        searchTypeLayout.setVisibility(searchTypeLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
      }
    });
    searchTypeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View clicked) {
        toggleSearchType(LaunchApplication.getCurrentProduct());
      }
    });
  }

  /**
   * Closes the panel and switches between headword and full-text search.
   */
  protected void toggleSearchType(Product2 product)
  {
    searchTypeLayout.setVisibility(View.GONE);
    // Any type other than HEADWORD, FULLTEXT included, switches to HEADWORD.
    setSearchType(searchType == SearchType.HEADWORD ? SearchType.FULLTEXT : SearchType.HEADWORD);
    enterFulltextMode(product);
  }

  /**
   * Shows the search field in the mode of the current search type.
   */
  protected void enterFulltextMode(Product2 product)
  {
    updateSearchHint();
  }

  @Override
  protected boolean initialize()
  {
    // The saved search type is restored before anything below builds the list or the hint from
    // searchType.
    prepareSearch(activity);
    boolean initialized = super.initialize();
    wordList.setItemClickListener(createItemClickListener());
    SelectionHost.ScrollListener scrollListener = createScrollListener();
    if (scrollListener != null) {
      wordList.setScrollListener(scrollListener);
    }
    showResults();
    showResultsView();
    setupDrawer();
    setupSearchPanel();
    updateSearchHint();
    String input = SearchSettings.getUserInput(activity);
    // setText fires the text watcher, so the restored query is searched again and the list moves
    // to it.
    if (!TextUtils.isEmpty(input)) {
      inputField.setText(input);
    }
    // On the first start a two-pane screen opens the first word so the article pane is not empty.
    if (firstRun && (activity.translationFragment != null) && (wordList.getCount() > 0)) {
      loadWordItem(0, true, true, true);
    }
    return initialized;
  }

  protected Dictionary getDictionary()
  {
    return activity.productTheme.getCurrentDictionary();
  }

  /**
   * Adapter over the headwords of the dictionary's current list.
   */
  protected CountedAdapter createAdapter(ActionBarActivity activity, Dictionary dictionary)
  {
    return new WordListAdapter(activity, this, dictionary, dictionary.getCurrentListId(), dictionary.getWordCount(), false, isSelectable());
  }

  /**
   * Adapter over the results of a search that is not a headword search.
   */
  protected CountedAdapter createAdapter(Dictionary dictionary)
  {
    return new WordListAdapter(this.activity, this, dictionary, dictionary.getCurrentListId(), dictionary.getWordCount(), true, isExpandable());
  }

  protected ResultAdapter createResultAdapter(Dictionary dictionary, List<ResultList> results)
  {
    return new ResultAdapter(this.activity, this, dictionary, results);
  }

  /** whether the items of the headword list are read active (DictionaryAdapter.setActive) */
  protected boolean isSelectable()
  {
    return false;
  }

  /** the same for the lists of search results */
  protected boolean isExpandable()
  {
    return true;
  }

  protected SelectionHost.ItemClickListener createItemClickListener()
  {
    return new SelectionHost.ItemClickListener()
    {
      @Override
      public void onItemClick(SelectionHost host, View view, int position, long id)
      {
        // The item is taken from the current adapter, so a result list and the headword list are
        // handled alike.
        WordItem item = (WordItem)host.getAdapter().getItem(position);
        AppUtils.hideKeyboard(inputField);
        showWordItem(item, true);
        loadWordItem(position, false, true, false);
      }
    };
  }

  /**
   * A listener for the scrolling of the word list, or null for none.
   */
  protected SelectionHost.ScrollListener createScrollListener()
  {
    return null;
  }

  /**
   * Puts the word list of the current search type in place; showResultsView() shows it.
   */
  protected boolean showResults()
  {
    // HEADWORD shows the dictionary's headword list; any other type shows a result list built by
    // createAdapter(Dictionary).
    resultsShown = searchType != SearchType.HEADWORD;
    wordList.setAdapter(searchType == SearchType.HEADWORD ? createAdapter(this.activity, getDictionary()) : createAdapter(getDictionary()));
    return true;
  }

  protected void showResultsView()
  {
    wordList.getView().setVisibility(View.VISIBLE);
    emptyView.setVisibility(View.GONE);
    if (progressView != null) {
      progressView.setVisibility(View.GONE);
    }
  }

  protected void showNotFound(String text)
  {
    wordList.getView().setVisibility(View.GONE);
    if (progressView != null) {
      progressView.setVisibility(View.GONE);
    }
    emptyView.setVisibility(View.VISIBLE);
  }

  /**
   * Runs the query of the search field: empty text shows the list from its start, a headword
   * search moves the list to the first headword that starts with the text, other search types
   * list what the dictionary finds, once the typing pauses (at once when immediate).
   */
  @Override
  protected void setSearchText(CharSequence text, boolean immediate)
  {
    // Every call first drops a search still waiting from an earlier keystroke, so quick typing
    // runs only one search, for the text as it stands once the typing pauses. For example, "c",
    // "ca", "cat" typed within the delay lead to a single search for "cat".
    cancelPendingSearch();
    final String query = text.toString().trim();
    // The trimmed query is saved before the navigation check, so it is kept even while typing does
    // not move the list; initialize() puts it back into the field.
    SearchSettings.setUserInput(activity, query);
    onQueryPrepared(query);
    if (!isNavigationEnabled())
    {
      return;
    }
    if (TextUtils.isEmpty(query))
    {
      showResults();
      showResultsView();
    }
    else if (searchType == SearchType.HEADWORD)
    {
      searchHeadword(query, getDictionary());
    }
    else if (immediate)
    {
      search(query);
    }
    else
    {
      pendingSearch = new Runnable()
      {
        @Override
        public void run()
        {
          // The field is cleared before the search runs, so that the editor action no longer sees
          // a waiting search and does not run the same query twice.
          pendingSearch = null;
          search(query);
        }
      };
      // The delay can be set per type by overriding getSearchDelay.
      handler.postDelayed(pendingSearch, getSearchDelay(searchType));
    }
  }

  protected void searchHeadword(String query, Dictionary dictionary)
  {
    // -1 means no headword starts with the query.
    int index = dictionary.getSectionIndex(query);
    if (index != -1)
    {
      // The list is rebuilt only when it shows results, has another adapter, or is hidden after a
      // not-found. Otherwise each keystroke just moves the selection.
      if (resultsShown || !(wordList.getAdapter() instanceof WordListAdapter) || (wordList.getView().getVisibility() != View.VISIBLE)) {
        showResults();
        showResultsView();
      }
      // The old checked row is cleared so that only the new position is marked.
      resetSelection();
      wordList.setSelection(index);
    }
    else
    {
      showNotFound(query);
    }
  }

  /**
   * Lists what the dictionary finds for the query with the current search type.
   */
  protected void search(String query)
  {
    startSearch(searchType, query);
  }

  protected void startSearch(SearchType type, final String query)
  {
    startSearch(type, query, new Runnable()
    {
      @Override
      public void run()
      {
        showNotFound(query);
      }
    });
  }

  /**
   * Runs a search of the given type; onNotFound runs when it finds nothing.
   */
  protected void startSearch(SearchType type, String query, Runnable onNotFound)
  {
    Dictionary found = getDictionary().search(type, query);
    // A search that finds no words leaves the current list in place and runs onNotFound.
    if (found.getWordCount() == 0)
    {
      onNotFound.run();
    }
    else
    {
      updateAdapter(type, found);
      showResultsView();
    }
  }

  /**
   * Records the query as the search input and brings the word at index (null for none) into the
   * list; open also selects it, updateUI refreshes it at once.
   */
  protected void startSearch(String query, boolean open, Integer index, boolean updateUI)
  {
    SearchSettings.setUserInput(activity, query);
    // Without an index, only the input is recorded.
    if (index != null) {
      loadWordItem(index, open, open, updateUI);
    }
  }

  protected void updateAdapter(SearchType type, Dictionary dictionary)
  {
    resultsShown = true;
    wordList.setAdapter(createAdapter(dictionary));
  }

  protected int getSearchDelay(SearchType type)
  {
    return SEARCH_DELAY;
  }

  protected void cancelPendingSearch()
  {
    if (pendingSearch != null)
    {
      handler.removeCallbacks(pendingSearch);
      pendingSearch = null;
    }
  }

  /**
   * Reads the search type saved for the words screen.
   */
  protected void prepareSearch(Context context)
  {
    SearchType saved = SearchSettings.getSearchType(activity);
    if (saved != null) {
      searchType = saved;
    }
  }

  /**
   * Typing moves the list only while this is true.
   */
  protected boolean isNavigationEnabled()
  {
    return true;
  }

  protected boolean isAutoCompleteEnabled()
  {
    return true;
  }

  protected boolean isSearchBarHidden()
  {
    return false;
  }

  /**
   * The search action of the input field: opens the word that the query leads to.
   */
  protected void rememberWord(String query)
  {
    AppUtils.hideKeyboard(inputField);
    // When the list is hidden after a not-found, or the query is empty, only the keyboard is
    // hidden.
    if (TextUtils.isEmpty(query) || (wordList.getView().getVisibility() != View.VISIBLE)) {
      return;
    }
    // For other search types the first result is opened. A -1 from getSectionIndex falls outside
    // the range check, so nothing opens.
    int position = searchType == SearchType.HEADWORD ? getDictionary().getSectionIndex(query) : 0;
    if ((position >= 0) && (position < wordList.getCount()))
    {
      showWordItem((WordItem) wordList.getItemAt(position), true);
      loadWordItem(position, false, true, false);
    }
  }

  /**
   * Keeps a word that is opened as a folder, not as an article, in the history.
   */
  protected void rememberWord(WordItem item)
  {
    // A word is added to the stats database only while the brand keeps a history.
    if (!BrandSpecs.getInstance().isHistoryDisabled()) {
      activity.engineController.getStatsDb().addWord(item);
    }
  }

  protected boolean isSingleWord(String query)
  {
    // Runs of whitespace count as one gap: "  big   cat " gives 2. A blank query also gives 1,
    // since splitting an empty string yields one element.
    return (query != null) && (query.trim().split("\\s+").length == 1);
  }

  /**
   * The words to highlight for the item: its own.
   */
  protected HashSet<String> getHighlightWords(WordItem item)
  {
    return item.getSynonyms();
  }

  /**
   * Called after a step back in the list (onBackPressed: by the Back key); nothing here.
   */
  protected void onBackNavigation(boolean onBackPressed)
  {
  }

  protected void bindItemPosition(SelectionHost itemView, int position)
  {
    itemView.setItemChecked(position, true);
  }

  protected void hideTabs()
  {
    // Layouts without tabs are left as they are.
    View tabs = getView().findViewById(R.id.tabs);
    if (tabs != null) {
      tabs.setVisibility(View.GONE);
    }
  }

  /** height of the search header above the list */
  protected int getHeaderHeight()
  {
    View header = getView().findViewById(R.id.search_view);
    // The height is 0 when the layout has no header, or before it has been laid out.
    return header != null ? header.getHeight() : 0;
  }

  /** where the article starts: below the header */
  protected int getArticleTopOffset()
  {
    return getHeaderHeight();
  }

  protected boolean isUnknownWord(String query)
  {
    // The query is trimmed first; a null query is not counted as unknown.
    return (query != null) && (getDictionary().findIndex(query.trim()) == -1);
  }

  /**
   * Shows the search field again, e.g. once a trail of opened folders is empty.
   */
  protected void showSearchView()
  {
    View searchView = getView().findViewById(R.id.search_view);
    if ((searchView != null) && !isSearchBarHidden()) {
      searchView.setVisibility(View.VISIBLE);
    }
    requestInputFocus();
  }

  protected void selectInputText()
  {
    inputField.selectAll();
  }

  protected void onQueryPrepared(String query)
  {
  }

  protected void updateClearButton(String text)
  {
    clearButton.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
  }

  protected void updateSuggestions()
  {
    setSearchText(inputField.getText(), true);
  }

  protected void updateSearchHint()
  {
    searchButton.setImageResource(searchType.iconRes);
    inputField.setHint(searchType.titleRes);
  }

  protected void setSearchType(SearchType type)
  {
    searchType = type;
    // Saving the type lets prepareSearch restore it on the next start.
    SearchSettings.setSearchType(activity, type);
    updateSearchHint();
    // The current text is searched again at once with the new type.
    updateSuggestions();
  }

  public long getHistoryId(SearchType type)
  {
    // The id is the enum ordinal, so reordering SearchType changes the ids of these types.
    return type.ordinal();
  }

  protected boolean isSearchVisible()
  {
    return inputField.getVisibility() == View.VISIBLE;
  }

  protected void requestInputFocus()
  {
    inputField.requestFocus();
  }

  protected void resetSelection()
  {
    wordList.clearChoices();
  }

  protected WordItem prepareWordItem(WordItem item)
  {
    return item;
  }

  protected void showWordItem(WordItem item, boolean saveState)
  {
    if (item != null) {
      openWord(prepareWordItem(item), saveState);
    }
  }

  @Override
  protected void openWord(WordItem wordItem, boolean saveState)
  {
    if (activity.translationFragment != null) {
      activity.engineController.showWordResult(wordItem);
    } else {
      AppUtils.startTranslation(activity, AppUtils.buildItemBundleWith(wordItem, new Bundle()));
    }
  }

  @Override
  public void onTranslationResult(ArticleHtmlBuilder.ArticleLinks.ArticleLink link)
  {
    Dictionary dictionary = activity.engineController.getDictionaryById(link.listId);
    showWordItem(dictionary.getWordItem(null, link.entryId, false, false), false);
  }

  @Override
  public boolean isAutoPlay()
  {
    return false;
  }

  @Override
  protected void onOpenPath()
  {
    // This goes through the text watcher too, so the full list comes back.
    inputField.setText("");
  }

  /**
   * Back closes the pen pane while it is open.
   */
  @Override
  protected boolean handleKeyDown(int keyCode, KeyEvent event)
  {
    // Back is taken only while the pen pane is visible. Otherwise false lets the key go on to
    // other handlers.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && shouldHandleBack())
    {
      hidePenReader();
      return true;
    }
    return false;
  }

  /**
   * Whether Back is taken here (it closes the pen pane).
   */
  protected boolean shouldHandleBack()
  {
    return isPenReaderVisible();
  }

  @Override
  protected int getLayoutId()
  {
    return R.layout.words_view_dictionary;
  }

  void clearFirstRun()
  {
    firstRun = false;
  }

  boolean isPenReaderVisible()
  {
    return (penReader != null) && (penReader.getVisibility() == View.VISIBLE);
  }

  void hidePenReader()
  {
    onClose();
  }

  /**
   * Opens the pen pane under the search field; what it reads goes into the search field.
   */
  @Override
  public void onOpen()
  {
    AppUtils.hideKeyboard(inputField);
    // The pen pane is built once, added to its container and reused; later opens only show it
    // again.
    if (penReader == null)
    {
      penReader = new PenReaderView(activity, new PenReaderInput(activity, new DictionaryHost()
      {
        @Override
        public void dispatchPenTouch(MotionEvent event)
        {
          // Pen touches are passed on to the search field.
          inputField.dispatchTouchEvent(event);
        }

        @Override
        public Dictionary getDictionary()
        {
          return WordsFragmentDictionary.this.getDictionary();
        }

        @Override
        public void onDirectionChanged()
        {
          // After the direction is switched, the list is rebuilt for the new direction.
          getDictionary().switchDirection();
          showResults();
          showResultsView();
        }
      }), null, false, null, true, 0, 0);
      ((ViewGroup) getView().findViewById(R.id.pen_reader_container)).addView(penReader);
      // What the pen reads is written into the search field, whose watcher then searches it.
      penReader.setExternalEditText(inputField);
    }
    penReader.setVisibility(View.VISIBLE);
    penReader.updateLanguage();
  }

  @Override
  public void onClose()
  {
    if (penReader != null) {
      // The pane is cleared on close, so an old stroke does not show when it opens again.
      penReader.clearView();
      penReader.setVisibility(View.GONE);
    }
  }

}
