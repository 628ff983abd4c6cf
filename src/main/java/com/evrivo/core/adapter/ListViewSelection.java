/*
 * Adapts an AbsListView to the SelectionHost interface that the dictionary screens work against.
 * SelectionHost.wrap returns this class when the view is an AbsListView and not a
 * ReorderGridLayout. Most methods pass straight through to the wrapped list. The listener setters
 * wrap each SelectionHost callback in a platform listener, so callers receive this wrapper as the
 * parent instead of the raw AdapterView.
 */
package com.evrivo.core.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.evrivo.branding.BrandSpecs;

public class ListViewSelection extends SelectionHost {

    /**
     * The same object as the superclass's view, kept with its concrete type so list calls need no
     * cast.
     */
    private AbsListView listView;

    /**
     * Package-private, so instances are made through SelectionHost.wrap.
     */
    ListViewSelection(AbsListView listView) {

        super(listView);
        this.listView = listView;

        // A transparent selector hides the platform's pressed and focus highlight, so item views
        // show their own checked look; setDrawSelectorOnTop(false) then draws even that
        // transparent layer beneath the children.
        this.listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        this.listView.setDrawSelectorOnTop(false);

    }

    @Override
    public ViewGroup getViewGroup() {
        return listView;
    }

    @Override
    public void setChoiceMode(int choiceMode) {
        listView.setChoiceMode(choiceMode);
    }

    @Override
    public void setItemChecked(int position, boolean checked) {
        listView.setItemChecked(position, checked);
    }

    @Override
    public void restoreState(Parcelable state) {
        // Counterpart of saveState: the Parcelable should come from onSaveInstanceState of a list
        // of the same kind.
        listView.onRestoreInstanceState(state);
    }

    @Override
    public void setEmptyView(View emptyView) {
        listView.setEmptyView(emptyView);
    }

    @Override
    public void setAdapter(DictionaryAdapter adapter) {
        // Each adapter set here is also handed to the BrandSpecs singleton through attachAdapter,
        // so replacing the adapter repeats that registration.
        listView.setAdapter(adapter);
        BrandSpecs.getInstance().attachAdapter(adapter);
    }

    @Override
    public void setItemClickListener(final ItemClickListener listener) {
        // Each setter replaces any earlier platform listener. Passing ListViewSelection.this as
        // the parent lets callbacks use SelectionHost methods such as getItemAt without knowing
        // the concrete view.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(ListViewSelection.this, view, position, id);
            }
        });
    }

    @Override
    public void setItemLongClickListener(final ItemLongClickListener listener) {
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The result is passed back to the platform unchanged, so returning true consumes
                // the long press and no ordinary click follows.
                return listener.onItemLongClick(ListViewSelection.this, view, position, id);
            }
        });
    }

    @Override
    public void setScrollListener(final ScrollListener listener) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listener.onScrollStateChanged(ListViewSelection.this, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listener.onScroll(ListViewSelection.this, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return listView.getAdapter();
    }

    /**
     * Left empty; choice mode for this list is set through setChoiceMode.
     */
    @Override
    public void selectPosition(int position) {

    }

    @Override
    public int getCheckedPosition() {
        // The platform returns INVALID_POSITION unless the list is in single choice mode and an
        // item is checked, which is how updateSelection detects that nothing is checked.
        return listView.getCheckedItemPosition();
    }

    @Override
    public void setSelection(int position) {
        // Moves the list's selection to the position, which is separate from the checked item
        // reported by getCheckedPosition.
        listView.setSelection(position);
    }

    @Override
    public Parcelable saveState() {
        return listView.onSaveInstanceState();
    }

    @Override
    public void clearChoices() {
        // Unchecks every item; choice mode and adapter stay as they are.
        listView.clearChoices();
    }
}
