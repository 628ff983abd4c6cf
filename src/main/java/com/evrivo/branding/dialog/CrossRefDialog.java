/*
 * Cancelable dialog that lists word items from one dictionary list as an expandable list backed by
 * CrossRefAdapter and reports the item the user picks to an ItemSelectListener. The constructor
 * checks the words, derives the list id, the smallest position and the count, and then builds the
 * views, so the adapter shows that many consecutive entries starting at the smallest position.
 * Loaded groups are expanded at start; tapping an unloaded group or any child reports it and
 * dismisses, while tapping the outside border only dismisses.
 */
package com.evrivo.branding.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.langenscheidt.german.phrasebooks.R;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import java.util.List;

public class CrossRefDialog extends Dialog {

  private final ItemSelectListener itemListener;
  private final Dictionary dictionary;
  private int listId;
  private int startIndex;
  private int itemCount;
  private List<Integer> parentPath;
  private View outsideBorderView;

  public CrossRefDialog(Activity activity, Dictionary dict, List<WordItem> words, List<Integer> path, ItemSelectListener itemListener) {
    super(activity, R.style.TransparentDialogTheme);

    this.dictionary = dict;
    this.itemListener = itemListener;
    // Checked first because findCommonListId and findMinIndex both read words.get(0).
    if (words == null || words.isEmpty()) {
      throw new IllegalArgumentException("Word items is null or empty." + words);
    }
    this.listId = findCommonListId(words);
    // For example, positions 4, 6 and 5 give startIndex 4 and itemCount 3, so the adapter reads
    // indexes 4 to 6.
    this.startIndex = findMinIndex(words);
    this.itemCount = words.size();
    this.parentPath = path;

    // Back key and touches outside the window both close the dialog.
    setCancelable(true);
    setCanceledOnTouchOutside(true);

    setupViews(activity);
  }

  /**
   * Starts from the first word's position and keeps the smallest, e.g. 9, 3, 7 gives 3.
   */
  private int findMinIndex(List<WordItem> words) {
    int index = words.get(0).getPosition();
    for (WordItem word : words) {
      index = Math.min(index, word.getPosition());
    }
    return index;
  }

  private ExpandableListAdapter createAdapter() {
    // loadItems runs before the list view gets the adapter, so rows are drawn from its cache.
    return new CrossRefAdapter(dictionary, listId, startIndex, itemCount, parentPath).loadItems();
  }

  private void setupViews(Context context) {
    final LayoutInflater inflater = LayoutInflater.from(context);
    final View rootView = inflater.inflate(getLayoutId(), null);

    outsideBorderView = rootView.findViewById(R.id.border_touch_outside);
    outsideBorderView.setOnClickListener(new TouchOutsideListener());

    final ExpandableListView listView = (ExpandableListView) rootView.findViewById(R.id.list);
    listView.setOnChildClickListener(new ChildClickListener());
    listView.setOnGroupClickListener(new GroupClickListener());
    listView.setAdapter(createAdapter());
    // Must follow setAdapter, since expandGroups reads the adapter back from the list view.
    expandGroups(listView);

    setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  private void expandGroups(ExpandableListView listView) {
    final ExpandableListAdapter adapter = listView.getExpandableListAdapter();
    for (int i = 0; i < adapter.getGroupCount(); i++) {
      WordItem groupItem = (WordItem) adapter.getGroup(i);
      // Only loaded groups have children, so expanding any other group would show nothing.
      if (groupItem.isLoaded()) {
        listView.expandGroup(i);
      }
    }
  }

  private int getLayoutId() {
    return R.layout.dlg_cross_ref;
  }

  /**
   * Every word must share the first word's list id, otherwise this throws; a single word trivially
   * passes.
   */
  private int findCommonListId(List<WordItem> words) {
    int listId = words.get(0).getDictionaryId();
    for (WordItem word : words) {
      if (listId != word.getDictionaryId()) {
        throw new IllegalArgumentException("WordItems placed in different lists");
      }
    }
    return listId;
  }

  /**
   * Re-reads the border size from resources, which resolve against the current configuration, and
   * pads all four sides so the outside-touch area surrounds the content.
   */
  public void updateBorderPadding(Configuration config) {
    int borderSize = getContext().getResources().getDimensionPixelSize(R.dimen.dummy_dlg_touch_outside_border_size);
    outsideBorderView.setPadding(borderSize, borderSize, borderSize, borderSize);
  }

  public interface ItemSelectListener {

    void onItemSelected(WordItem item);

  }

  /**
   * Returns true only when the click was handled here; returning false lets the list view expand
   * or collapse the group as usual, so loaded groups toggle while unloaded ones are selected as
   * results.
   */
  private class GroupClickListener implements ExpandableListView.OnGroupClickListener {
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
      boolean processed = false;
      if (itemListener != null) {
        ExpandableListAdapter adapter = parent.getExpandableListAdapter();
        WordItem groupItem = (WordItem) adapter.getGroup(groupPosition);
        if (!groupItem.isLoaded()) {
          itemListener.onItemSelected(groupItem);
          dismiss();
          processed = true;
        }
      }
      return processed;
    }
  }

  private class ChildClickListener implements ExpandableListView.OnChildClickListener {
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
      if (itemListener != null) {
        ExpandableListAdapter adapter = parent.getExpandableListAdapter();
        WordItem childItem = (WordItem) adapter.getChild(groupPosition, childPosition);
        itemListener.onItemSelected(childItem);
        dismiss();
      }
      // The click counts as consumed even when no listener is set.
      return true;
    }
  }

  private class TouchOutsideListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      CrossRefDialog.this.dismiss();
    }
  }
}
