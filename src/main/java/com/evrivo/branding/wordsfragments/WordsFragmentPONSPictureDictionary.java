/*
 * Base for picture-dictionary lists shown as a grid whose column count depends on device class and
 * orientation. Subclasses supply the grid view that is inflated for the tag "SomeGridView" and
 * fill a 3×2 table of column counts; the table is built once and cached until resetColumnCache
 * clears it. View creation and configuration changes reapply the count, and picture indexes read
 * from the backend at view creation are written to its picture settings on resume.
 */
package com.evrivo.branding.wordsfragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v4.view.LayoutInflaterFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.dictionary.WordsFragmentDictionary;
import com.draritia.bildwoerterbuch.view.ReorderGridLayout;
import com.evrivo.core.adapter.SelectionHost;

import java.util.List;

public abstract class WordsFragmentPONSPictureDictionary extends WordsFragmentDictionary {

	protected List<Integer> pictureIndexes = null;
	private int[][] columnCountTable = null;

	/**
	 * Rows: 0 phone, 1 tablet, 2 large tablet; the column is 0 when the orientation has the
	 * portrait bit set and 1 otherwise, so a large tablet in landscape reads table[2][1].
	 */
	public static int getColumnCount(Context context, int[][] table) {
		Configuration configuration = context.getResources().getConfiguration();
		int deviceIndex = DeviceUtils2.isTablet() ? DeviceUtils2.isLargeTablet() ? 2 : 1 : 0;
		int orientIndex = (configuration.orientation & Configuration.ORIENTATION_PORTRAIT) == 0 ? 1 : 0;

		return table[deviceIndex][orientIndex];
	}

	private int resolveColumnCount (Context context) {
		int result = 1;

		// A context that is not a WordsActivity gets one column, and no table is built.
		if (context instanceof WordsActivity) {
			if (columnCountTable == null) {
				columnCountTable = new int[3][2];
				computeColumnCounts(columnCountTable);
			}
			result = getColumnCount(context, columnCountTable);
		}
		return result;
	}

	@Override
	public void onResume () {
		super.onResume();

		if (activity != null) {
			activity.productTheme.getBackend().getPictureSettings().setPictureIndexes(pictureIndexes);
		}
	}

	protected abstract View createPictureView (Context context, AttributeSet attrs);

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflater is cloned and given the grid factory only while an activity is attached.
		if (activity != null) {
			final LayoutInflaterFactory baseFactory = LayoutInflaterCompat.getFactory(inflater);
			inflater = inflater.cloneInContext(activity);

			// the cloned inflater creates the picture grid itself and leaves other tags to the original factory
			LayoutInflaterCompat.setFactory(inflater, new LayoutInflaterFactory() {
				@Override
				public View onCreateView (View parent, String name, Context context, AttributeSet attrs) {
					View view = name.equals("SomeGridView")
							? createPictureView(context, attrs) : null;
					if (view == null && baseFactory != null) {
						view = baseFactory.onCreateView(parent, name, context, attrs);
					}
					return view;
				}
			});
		}

		View view = super.onCreateView(inflater, container, savedInstanceState);

		if (activity != null) {
			// Picture indexes are read after the parent has inflated the view and are written back
			// in onResume.
			pictureIndexes = activity.productTheme.getBackend().getPictureIndexes();
		}

		updateGridColumns();

		return view;
	}

	@Override
	protected void rememberWord (String word) {

	}

	@Override
	protected void bindItemPosition (SelectionHost itemView, int position) {
		super.bindItemPosition(itemView, position);
		// The item view receives its position after the parent's binding.
		itemView.setSelection(position);
	}

	protected abstract void computeColumnCounts (int[][] outResult);

	protected final void updateGridColumns () {
		if (wordList == null || activity == null) {
			return;
		}

		View view = wordList.getView();
		int column = resolveColumnCount(activity);

		// Only a ReorderGridLayout or a GridView gets the count; any other view is left as it is.
		if (view instanceof ReorderGridLayout) {
			((ReorderGridLayout) view).setColumnCount(column);
		} else if (view instanceof GridView) {
			((GridView) view).setNumColumns(column);
		}
	}

	protected final void resetColumnCache () {
		// The table is rebuilt on the next resolve; updateGridColumns must be called to apply it.
		columnCountTable = null;
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateGridColumns();
	}
}
