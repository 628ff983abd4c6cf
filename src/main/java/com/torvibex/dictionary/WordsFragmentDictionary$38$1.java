package com.torvibex.dictionary;

/**
 * Callback from the search-type menu; it rebuilds the drawer list and closes the drawer, and keeps
 * the info popup so it can be dismissed later.
 */
class WordsFragmentDictionary$38$1
  implements WordsFragmentDictionary.SearchTypeMenu.MenuAdapter.MenuCallback
{
  final WordsFragmentDictionary$38 this$1;
  
  WordsFragmentDictionary$38$1(WordsFragmentDictionary$38 outer)
  {
    this$1 = outer;
  }
  
  @Override
  public void onDismissRequested()
  {
    this$1.refresh();
    this$1.drawerLayout.b();
  }
  
  @Override
  public void onInfoRequested(WordsFragmentDictionary.SearchTypeMenu.SearchTypeInfoPopup popup)
  {
    this$1.dialog = popup;
  }
}
