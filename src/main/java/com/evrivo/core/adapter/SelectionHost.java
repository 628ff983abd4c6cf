/*
 * Gives dictionary screens one interface over two kinds of item container. wrap returns
 * GridSelectionHost for a ReorderGridLayout, ListViewSelection for any other AbsListView, and null
 * for anything else. Subclasses supply the choice, adapter, listener and state methods. This base
 * class keeps the wrapped view and builds getCount, getItemAt and updateSelection on top of the
 * abstract getAdapter and getCheckedPosition. updateSelection checks whether the checked entry
 * still matches a given WordItem and marks the container's children as half-selected when it does
 * not.
 */
package com.evrivo.core.adapter;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.langenscheidt.german.phrasebooks.R;
import com.draritia.bildwoerterbuch.view.ReorderGridLayout;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;

public abstract class SelectionHost {

    /**
     * Implemented by child views that can show a half-selected look; HALF_SELECTION_STATE is a
     * one-element state array holding the custom state_half_selection attribute.
     */
    public interface HalfSelectable {
        int[] HALF_SELECTION_STATE = new int[] { R.attr.state_half_selection };
        void setHalfSelection(boolean enableHalfSelection);
    }

    public interface ItemClickListener {
        void onItemClick(SelectionHost parent, View view, int position, long id);
    }

    public interface ItemLongClickListener {
        /**
         * Returning true consumes the long click; ListViewSelection hands the value back to the
         * platform.
         */
        boolean onItemLongClick(SelectionHost parent, View view, int position, long id);
    }

    public interface ScrollListener {
        void onScrollStateChanged(SelectionHost view, int scrollState);
        /**
         * first, count and total carry the firstVisibleItem, visibleItemCount and totalItemCount
         * values that ListViewSelection forwards from AbsListView.
         */
        void onScroll(SelectionHost view, int first, int count, int total);
    }

    /**
     * The container given by the subclass; setHalfSelection walks its direct children.
     */
    private View view;

    protected SelectionHost(View view) {
        this.view = view;
    }

    /**
     * The ReorderGridLayout test runs first, so it decides the wrapper. Callers must handle null
     * for any other kind of view.
     */
    public static SelectionHost wrap(View view) {
        return view instanceof ReorderGridLayout ? new GridSelectionHost((ReorderGridLayout) view)
                : view instanceof AbsListView ? new ListViewSelection((AbsListView) view)
                : null;
    }

    public abstract ViewGroup getViewGroup();

    public abstract void setChoiceMode(int mode);

    public abstract void setItemChecked(int position, boolean value);

    public abstract void restoreState(Parcelable state);

    public abstract void setEmptyView(View emptyView);

    /**
     * Half selection turns on only when item is non-null, a position is checked, that position
     * yields a WordItem, and the two items differ. A null item, no checked position or an
     * out-of-range position clears it.
     */
    public void updateSelection(WordItem item) {

        boolean sameDict;
        boolean sameId;

        boolean halfSelection = false;

        if (item != null) {
            int position = getCheckedPosition();
            if (position != GridView.INVALID_POSITION) {
                WordItem selectedItem = (WordItem) getItemAt(position);
                if (selectedItem != null) {
                    // Non-editable items are matched by dictionary id and type. For editable
                    // items, the checked item is first resolved through BrandSpecs and then
                    // matched by real list id and global id.
                    if (!item.isEditable()) {
                        sameDict = item.getDictionaryId() == selectedItem.getDictionaryId();
                        sameId = item.getType() == selectedItem.getType();
                    } else {
                        selectedItem = BrandSpecs.getInstance().resolveItem(selectedItem);
                        sameDict = item.getRealListId() == selectedItem.getRealListId();
                        sameId = item.getGlobalId() == selectedItem.getGlobalId();
                    }
                    // Any single mismatch is enough, including headwords. For example, the same
                    // dictionary and type but a different headword still gives half selection.
                    if (!sameDict || !sameId || !item.getHeadword().equals(selectedItem.getHeadword())) {
                        halfSelection = true;
                    }
                }
            }
        }

        // Always called, so a half selection left from an earlier call is cleared once the items
        // match.
        setHalfSelection(halfSelection);

    }

    public abstract void setAdapter(DictionaryAdapter adapter);

    public abstract void setItemClickListener(ItemClickListener listener);

    public abstract void setItemLongClickListener(ItemLongClickListener listener);

    public abstract void setScrollListener(ScrollListener listener);

    protected void setHalfSelection(boolean halfSelection) {
        // Only the container's current direct children are touched, and children that are not
        // HalfSelectable are skipped. If the view is not a ViewGroup, nothing happens.
        if (view instanceof ViewGroup) {
            ViewGroup containerView = (ViewGroup) view;
            for (int i = 0; i < containerView.getChildCount(); i++) {
                View child = containerView.getChildAt(i);
                if (child instanceof HalfSelectable) {
                    ((HalfSelectable) child).setHalfSelection(halfSelection);
                }
            }
        }
    }

    public abstract ListAdapter getAdapter();

    public abstract void selectPosition(int position);

    public abstract int getCheckedPosition();

    public abstract void setSelection(int position);

    public abstract Parcelable saveState();

    public Object getItemAt(int position) {
        int count = getCount();
        // Bounds are checked against getCount, which is 0 without an adapter, so every position
        // then gives null. With 5 items, positions 0 to 4 are fetched, while -1 or 5 give null.
        return position >= 0 && position < count ? getAdapter().getItem(position) : null;
    }

    public abstract void clearChoices();

    public View getView() {
        return view;
    }

    public int getCount() {
        ListAdapter adapter = getAdapter();
        // A missing adapter counts as an empty container.
        return adapter != null ? adapter.getCount() : 0;
    }

}
