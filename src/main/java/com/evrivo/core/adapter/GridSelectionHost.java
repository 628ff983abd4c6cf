/*
 * Shows adapter rows as child views of a ReorderGridLayout and keeps a single selected position.
 * Registering an adapter attaches a DataSetObserver, and every change clears the grid and starts a
 * refresh task. That task runs at once for an empty adapter and 300 ms later otherwise. When it
 * runs it sizes the childViews cache to the row count, binds each row, wires the shared click
 * listeners and adds the row with spans taken from BrandSpecs. Taps reach the item listener after
 * a 500 ms delay. A requested selection is scrolled into view by a separate task, which a rebuild
 * delays again.
 */
package com.evrivo.core.adapter;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import com.draritia.bildwoerterbuch.view.ReorderGridLayout;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GridSelectionHost extends SelectionHost {

	private DictionaryAdapter adapter = null;
	
	private ReorderGridLayout gridLayout;
	/**
	 * Index of the single selected row, or -1 for none. Choice mode calls are ignored, so only
	 * this one position is ever tracked.
	 */
	private int selectedPosition = -1;
	private DelayedTask refreshTask;
	private DelayedTask scrollTask;
	private DelayedTask clickTask;
	
	private ItemClickListener itemClickListener = null;
	private ItemLongClickListener itemLongClickListener = null;
	
	private ArrayList<View> childViews = new ArrayList<View>();
	private WeakReference<View> emptyView = new WeakReference<View>(null);
	
	GridSelectionHost(ReorderGridLayout gridLayout) {
		super(gridLayout);
		this.gridLayout = gridLayout;
	}
	
	/**
	 * Handler that owns one runnable, so it can be posted now, posted after a delay or withdrawn.
	 * The no-argument Handler constructor binds it to the Looper of the thread that creates it.
	 */
	private static class DelayedTask extends Handler {
		private Runnable task;
		
		DelayedTask(Runnable task) {this.task = task;}
		
		final void cancel() {
			if (task != null) super.removeCallbacks(task);
		}
		
		public final void schedule(long delay) {
			super.postDelayed(task, delay);
		}
		
		public final void execute() {
			super.post(task);
		}
	}
	
	@Override
	public ViewGroup getViewGroup() {
		return gridLayout;
	}
	
	@Override
	public void setChoiceMode(int mode) {
	}
	
	private WordItem getSelectedItem() {
		return (WordItem) getItemAt(selectedPosition);
	}

	@Override
	public void setItemChecked(int position, boolean value) {
		if (value)
			selectedPosition = position;
		else if (position == selectedPosition) {
			selectedPosition = -1;
			updateSelection((WordItem) null);
		}
	}
	
	@Override
	public void restoreState(Parcelable state) {
		// The saved state is ignored. The current selection is scrolled into view again through
		// selectPosition.
		selectPosition(selectedPosition);
	}
	
	private Runnable createClickRunnable(final View view) {
		return new Runnable() {
			@Override
			public void run() {
		    	// The position is read when the delayed task runs, from the view's index in the
		    	// grid. This index matches the adapter position because populateViews adds
		    	// children in adapter order.
		    	int position = gridLayout.indexOfChild(view);
		    	itemClickListener.onItemClick(GridSelectionHost.this, view, position, adapter.getItemId(position));
			}
		};
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
		    if (adapter != null && itemClickListener != null) {
				// A tap within 500 ms of the previous one withdraws the earlier task, so only the
				// last tap of a quick burst reaches the listener.
				if (clickTask != null) {
					clickTask.cancel();
				}
		    	clickTask = new DelayedTask(createClickRunnable(view));
		    	clickTask.schedule(500);
		    }
		}
	};
	
	private void refreshViews() {
	    gridLayout.removeAllViews();
		// The old children are already removed here. When the empty view is shown, no rebuild is
		// started and the grid stays blank.
		if (updateEmptyView()) return;
	    // One refresh task is created and then reused. Cancelling its pending run merges data
	    // changes that arrive within 300 ms into a single rebuild.
	    if (refreshTask != null) {
	    	refreshTask.cancel();
	    } else {
	    	refreshTask = new DelayedTask(createRefreshRunnable());
	    }
	    if ((adapter != null ? adapter.getCount() : 0) < 1) {
	    	refreshTask.execute();
	    } else {
	    	refreshTask.schedule(300);
	    }
	}
	
	private Runnable createScrollRunnable() {
		return new Runnable() {
			@Override
			public void run() {
		        // Scrolls only when the grid sits directly in a ScrollView and the selected index
		        // has a child view. The highlight follows 200 ms later, through setSelection.
		        if (getView().getParent() instanceof ScrollView && childViews != null && selectedPosition >= 0 && selectedPosition < childViews.size()) {
		        	ScrollView scrollView = (ScrollView)getView().getParent();
		            scrollView.scrollTo(0, childViews.get(selectedPosition).getTop());
		        	new Handler().postDelayed(new Runnable() {
						public void run() {
							setSelection(selectedPosition);
						}
		    		}, 200);
		        }
				// Clearing the field marks the scroll as done, so a later rebuild does not
				// schedule it again.
				scrollTask = null;
			}
		};
	}
    
    private Runnable createRefreshRunnable() {
    	return new Runnable() {
			private int count;
    		
			private void populateViews() {
				for (int i = 0; i < count; i++) {
					final WordItem item = adapter.getWordItem(i);
					// childViews holds the previous view for this row, or null on the first build,
					// and the adapter may reuse it. The cache is updated with whatever view comes
					// back.
					final View view = adapter.bindItem(i, item, childViews.get(i));
					view.setOnClickListener(clickListener);
					view.setOnLongClickListener(longClickListener);
					childViews.set(i, view);
					ReorderGridLayout.LayoutParams lp = new ReorderGridLayout.LayoutParams();
					// The first value of the pair becomes the row span and the second the column
					// span.
					Pair<Integer,Integer> pagePair = BrandSpecs.getInstance().getPagePair(item);
					lp.rowSpan = pagePair.first;
					lp.columnSpan = pagePair.second;
					gridLayout.addView(view, lp);
				}
			}

			// Makes the cache exactly count long, padding with nulls or trimming from the end. For
			// example, with size 5 and count 3, index 4 and then index 3 are removed.
			private void resizeViews() {
				if (childViews.size() < count) {
					childViews.ensureCapacity(count);
					for (int i = childViews.size(); i < count; i++) {
						childViews.add(null);
					}
				} else if (childViews.size() > count) {
					for (int i = childViews.size(); i > count; i--) {
						childViews.remove(i-1);
					}
				}
			}
    		
			@Override
    		public void run() {
    	        count = adapter != null ? adapter.getCount() : 0;
    			if (updateEmptyView()) return;
    	        resizeViews();
    	        populateViews();
    	        // force to recalculate bounds
    	        gridLayout.setSizeChanged(true);
    	        // A selection requested before this rebuild is scrolled to again 1000 ms after it.
    	        if (scrollTask != null) scrollTask.schedule(1000);
    		}
    	};
    }
    
	/**
	 * Returns true only when an empty view is attached and the adapter has no rows. Without an
	 * empty view it returns false, so callers still rebuild even for an empty adapter.
	 */
	private boolean updateEmptyView() {
		boolean isVisible = false;
		int count = adapter != null ? adapter.getCount() : 0;
	    // The empty view is held weakly. Once it has been collected it counts as absent.
	    View viewImpl = emptyView.get();
		if (viewImpl != null) {
			isVisible = count < 1;
			viewImpl.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
		return isVisible;
	}
	
	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			refreshViews();
		}

		@Override
		public void onInvalidated() {
			refreshViews();
		}
	};
	
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
		    if (adapter != null && itemLongClickListener != null) {
		    	int position = gridLayout.indexOfChild(view);
				return itemLongClickListener.onItemLongClick(GridSelectionHost.this, view, position, adapter.getItemId(position));
		    }
			return false;
		}
	};
	
	@Override
	public void setSelection(int position) {
		selectedPosition = position;
		gridLayout.setSelection(position);
	}
	
	@Override
	public void setEmptyView(View view) {
		emptyView = new WeakReference<View>(view);
		updateEmptyView();
	}
	
	@Override
	public void updateSelection(WordItem item) {
		super.updateSelection(item);
		// Any selected state on the children is cleared when the given item differs from the one
		// at selectedPosition.
		if (getSelectedItem() != null && !getSelectedItem().equals(item)) {
			gridLayout.dispatchSetSelected(false);
		}
	}
	
	@Override
	public void setAdapter(DictionaryAdapter adapter) {
		// The old adapter is detached first so that its later changes no longer rebuild this grid.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = adapter;
		if (this.adapter != null) {
			this.adapter.registerDataSetObserver(dataObserver);
		}
	    // Populate views for initial state
		refreshViews();
	    // BrandSpecs is told about the new adapter even when it is null.
	    BrandSpecs.getInstance().attachAdapter(adapter);
	}

	@Override
	public void setItemLongClickListener(
			ItemLongClickListener listener) {
		this.itemLongClickListener = listener;
		// The shared listeners read the listener fields when they fire, so existing children only
		// need them attached again.
		for (int i = 0; i < childViews.size(); i++) {
			childViews.get(i).setOnLongClickListener(longClickListener);
		}
	}
	
	@Override
	public void setItemClickListener(ItemClickListener listener) {
		this.itemClickListener = listener;
		for (int i = 0; i < childViews.size(); i++) {
			childViews.get(i).setOnClickListener(clickListener);
		}
	}
	
	@Override
	public void setScrollListener(ScrollListener listener) {
	}
	
	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public int getCheckedPosition () {
		return selectedPosition;
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
	public Parcelable saveState () {
		// No state is saved. restoreState relies on selectedPosition, which is kept in this
		// object.
		return null;
	}
    /**
     * {@inheritDoc}
     */
	@Override
	public void clearChoices () {
		selectedPosition= -1;
	}

	@Override
	public void selectPosition(int position) {
		selectedPosition = position;
		// A pending scroll is withdrawn, so only the latest requested position is scrolled to, 300
		// ms later.
		if (scrollTask != null) scrollTask.cancel();
		scrollTask = new DelayedTask(createScrollRunnable());
		scrollTask.schedule(300);
	}
}
