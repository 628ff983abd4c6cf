/*
 * Supplies an expandable list with word items from a Dictionary: the groups are a run of
 * groupCount consecutive entries under parentPath in list listId, starting at startIndex, and each
 * loaded group's children are the entries one level below it. Until loadItems runs, every lookup
 * goes to the dictionary. loadItems walks all groups and children once through those same lookups
 * and caches them, after which getGroupItem and getChildItem read only the cache. Group and child
 * rows share one item layout bound through BrandSpecs and differ only in which arrow and spacer
 * views are visible.
 */
package com.evrivo.branding.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import com.langenscheidt.german.phrasebooks.R;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.ItemViewHolder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CrossRefAdapter extends BaseExpandableListAdapter {

  private final int listId;
  /**
   * Number of consecutive dictionary entries shown as groups, fixed when the adapter is built.
   */
  private int groupCount;
  /**
   * Dictionary index of group 0; group i is read at startIndex + i.
   */
  private final int startIndex;
  private final Dictionary dictionary;
  /**
   * Null until loadItems assigns it, and that null is what sends lookups to the dictionary instead
   * of the cache.
   */
  private ArrayList<WordItem> groups;
  private ArrayList<ArrayList<WordItem>> childrenByGroup;
  private final List<Integer> parentPath;

  public CrossRefAdapter(Dictionary dictionary, int listId, int startIndex, int groupCount, List<Integer> parentPath) {
    this.groupCount = groupCount;
    this.startIndex = startIndex;
    this.listId = listId;
    this.dictionary = dictionary;
    this.parentPath = parentPath;
  }

  /**
   * Reuses the holder stored in a recycled view's tag, or inflates a new row and stores its holder
   * in the tag so the next reuse finds it; text sizes are refreshed on every bind, not only when
   * the row is created.
   */
  private View bindView(View childView, WordItem childItem, Context context) {
    final LayoutInflater inflater = LayoutInflater.from(context);
    final View view;
    final ItemViewHolder holder;
    if (childView == null) {
      view = inflater.inflate(getItemLayoutId(), null);
      holder = new ItemViewHolder(context, view);
      view.setTag(holder);
    } else {
      view = childView;
      holder = (ItemViewHolder) childView.getTag();
    }
    holder.updateTextSizes();

    BrandSpecs.getInstance().bindItemView(holder, childItem, null, dictionary);

    return view;
  }

  private int getItemLayoutId() {
    return R.layout.dlg_cross_ref_list_item;
  }

  /**
   * Builds both lists in locals and assigns the fields only after the loops, because the loops'
   * own getGroupItem/getChildItem calls must still reach the dictionary while the fields are null;
   * returns this so it can be chained after the constructor.
   */
  public CrossRefAdapter loadItems() {
    final ArrayList<WordItem> groups = new ArrayList<WordItem>(getGroupCount());
    final ArrayList<ArrayList<WordItem>> allChildren = new ArrayList<ArrayList<WordItem>>();

    for (int i = 0; i < getGroupCount(); i++) {
      final WordItem groupItem = getGroupItem(i);
      groups.add(groupItem);

      final int childrenCount = getChildrenCount(i);
      final ArrayList<WordItem> children = new ArrayList<WordItem>(childrenCount);
      allChildren.add(children);
      for (int j = 0; j < childrenCount; j++) {
        final WordItem childItem = getChildItem(i, j);
        children.add(childItem);
      }
    }
    this.groups = groups;
    this.childrenByGroup = allChildren;
    return this;
  }

  public WordItem getGroupItem(int groupPosition) {
    final WordItem group;
    if (groups != null) {
      group = groups.get(groupPosition);
    } else {
      // For example, startIndex 5 and groupPosition 2 read dictionary index 7.
      int index = startIndex + groupPosition;
      group = dictionary.getItem(listId, parentPath, index);
    }
    return group;
  }

  public WordItem getChildItem(int groupPosition, int childPosition) {
    final WordItem child;
    if (childrenByGroup != null) {
      child = childrenByGroup.get(groupPosition).get(childPosition);
    } else {
      final WordItem groupItem = getGroupItem(groupPosition);
      // Only loaded groups have a child level; getChildrenCount reports 0 for the others, so this
      // is reached only by asking for a child that count never offered.
      if (!groupItem.isLoaded()) {
        throw new IllegalStateException("Try get child for group without hierarchy; "
            + groupPosition + "," + childPosition + "," + groupItem.getHeadword() + " " + groupItem.toString());
      }
      // Copies parentPath so the shared list is not extended; the child's path is the parent path
      // plus the group's own position, e.g. [3] and group position 7 give [3, 7].
      final List<Integer> path = new LinkedList<Integer>(parentPath);
      path.add(groupItem.getPosition());
      child = dictionary.getItem(listId, path, childPosition);
    }
    return child;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return getChildItem(groupPosition, childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    // Positions serve as ids, which hasStableIds declares stable.
    return childPosition;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    WordItem wordItem = getChildItem(groupPosition, childPosition);
    final View result = bindView(convertView, wordItem, parent.getContext());

    // Child rows are indented by the left spacer and show neither arrow nor right icon.
    View rightIcon = result.findViewById(R.id.icon_right);
    rightIcon.setVisibility(View.GONE);
    View leftSpacer = result.findViewById(R.id.left_spacer);
    leftSpacer.setVisibility(View.VISIBLE);
    View leftIcon = result.findViewById(R.id.arrow);
    leftIcon.setVisibility(View.GONE);

    return result;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    WordItem wordItem = getGroupItem(groupPosition);
    // An unloaded group reports zero children without consulting the dictionary.
    return (wordItem.isLoaded()) ? dictionary.getChildCount(wordItem) : 0;
  }

  @Override
  public Object getGroup(int groupPosition) {
    return getGroupItem(groupPosition);
  }

  @Override
  public int getGroupCount() {
    return groupCount;
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    WordItem wordItem = getGroupItem(groupPosition);
    final View result = bindView(convertView, wordItem, parent.getContext());

    View rightIcon = result.findViewById(R.id.icon_right);
    rightIcon.setVisibility(View.GONE);
    View leftSpacer = result.findViewById(R.id.left_spacer);
    leftSpacer.setVisibility(View.GONE);
    View leftIcon = result.findViewById(R.id.arrow);
    // The arrow appears only on loaded groups, which are the ones that can expand, and its image
    // flips between collapse and expand with isExpanded.
    leftIcon.setVisibility(wordItem.isLoaded() ? View.VISIBLE : View.GONE);
    ((ImageView)result.findViewById(R.id.arrow)).setImageResource(isExpanded ? R.drawable.drawer_navigation_collapse : R.drawable.drawer_navigation_expand);

    return result;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

}
