package com.torvibex.dictionary;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ExpandableListView;

import com.torvibex.container.catalog.Product2;
import com.torvibex.container.util.AppUtils;

import java.util.Collection;
import java.util.LinkedList;

class WordsFragmentDictionary$38
  extends DrawerLayout.d
{
  WordsFragmentDictionary.SearchTypeMenu.SearchTypeInfoPopup dialog;
  final WordsFragmentDictionary this$0;
  final DrawerLayout drawerLayout;
  final View listView;
  final LinkedList menuItems;
  final Product2 product;
  final Collection searchTypes;
  WordsFragmentDictionary.SearchTypeMenu.MenuAdapter.MenuCallback listener = new WordsFragmentDictionary$38$1(this);
  
  WordsFragmentDictionary$38(WordsFragmentDictionary fragment, DrawerLayout layout, View view, LinkedList items, Product2 product, Collection types)
  {
    this.this$0 = fragment;
    this.drawerLayout = layout;
    this.listView = view;
    this.menuItems = items;
    this.product = product;
    this.searchTypes = types;
    refresh();
  }
  
  /**
   * Rebuilds the drawer's expandable list from the stored items, product and search types; it runs
   * at construction and each time the drawer opens.
   */
  final void refresh()
  {
    this.this$0.setupDrawerMenu((ExpandableListView)this.listView, this.menuItems, this.product, this.searchTypes, this.listener);
  }
  
  @Override
  public void a(View view)
  {
    // The list is rebuilt on every open so that it matches the current search type.
    super.a(view);
    refresh();
    AppUtils.hideKeyboard(this.listView);
    this.this$0.activity.refreshOptionsMenu();
    this.this$0.activity.onDrawerOpened(view);
  }
  
  @Override
  public void b(View view)
  {
    super.b(view);
    // The info popup can outlive the drawer, so it is dismissed here if it is still showing.
    if ((this.dialog != null) && (this.dialog.isShowing())) {
      this.dialog.dismiss();
    }
    this.this$0.activity.onDrawerClosed(view);
    // The options menu is not refreshed while the activity is finishing.
    if (!this.this$0.activity.isFinishing()) {
      this.this$0.activity.refreshOptionsMenu();
    }
  }
}
