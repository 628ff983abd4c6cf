/*
 * Lists card boxes for the settings screen, choosing a row layout by box type and handing all row
 * content to BrandSpecs.bindCardItem. Each row view carries a CardItemHolder tag that records the
 * type it was built for, so a recycled view is reused only for a row of the same type. Row clicks
 * go through one shared listener, which reads the position from the clicked view's tag and
 * forwards it to the ItemClickListener if one is set.
 */
package com.torvibex.container.flashcard.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.flashcard.model.CardBox;
import com.torvibex.container.flashcard.ui.FCSettingsFragment;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.adapter.ItemViewHolder;

import java.util.List;

public class CardSettingsAdapter extends BaseAdapter {

	/**
	 * Public and also settable through setListener; while it is null, clicks are dropped.
	 */
	public ItemClickListener listener;
	private List<CardBox> items;
	private final LayoutInflater inflater;
	private final Dictionary dictionary;

	/**
	 * Starts as NORMAL; a change reaches rows only as they are next bound.
	 */
	private FCSettingsFragment.SelectionMode displayMode;
	private Context context;

	public CardSettingsAdapter(Context context, List<CardBox> items) {
		this.items = items;
		displayMode = FCSettingsFragment.SelectionMode.NORMAL;
		inflater = LayoutInflater.from(context);
		this.context = context;
		dictionary = LaunchApplication.getInstance().getOrCreateSession().getDictionary();
	}


	private View createOrReuseView(int position, View target, ViewGroup parent, CardBox.CardBoxType type) {
		CardItemHolder holder;
		View view;
		// Inflates when there is nothing to recycle or the recycled row was built for another box
		// type; for example, a MANY_CARDS_FOR_ARTICLE row is never reused for a box of another
		// type.
		if (target == null || !matchesType(target.getTag(), type)) {
			if (CardBox.CardBoxType.MANY_CARDS_FOR_ARTICLE.equals(type)) {
				view = inflater.inflate(R.layout.mflashcard_settings_item_details, parent, false);
			} else {
				int layout = BrandSpecs.getInstance().getFlashcardSettingsLayout();
				view = inflater.inflate(layout, parent, false);
			}
			holder = new CardItemHolder(context, view, type);
			holder.itemView.setTag(holder);
		} else {
			holder = (CardItemHolder) target.getTag();
		}

		// Binding runs for new and recycled rows alike, so all row content comes from the current
		// box.
		bindHolder(position, holder);
		return holder.itemView;
	}

	private void bindHolder(int position, CardItemHolder holder) {
		final CardBox box = getCardBox(position);
		BrandSpecs.getInstance().bindCardItem(context, holder, box, dictionary, displayMode, position, clickListener);
	}

	/**
	 * A tag that is null or is not a holder never matches, which forces a fresh inflate.
	 */
	private boolean matchesType(Object item, CardBox.CardBoxType type) {
		return item instanceof CardItemHolder && type.equals(((CardItemHolder) item).type);
	}

	public CardBox getCardBox(int position) {
		return items.get(position);
	}

	public List<CardBox> getItems() {
		return items;
	}

	/**
	 * Finds the on-screen child by its offset from the first visible row and rebinds it in place.
	 * For example, position 12 with row 10 at the top gives child 2. The returned view is ignored.
	 */
	public void refreshItem(int position, ListView listView) {
		int wantedChild = position - listView.getFirstVisiblePosition();
		getView(position, listView.getChildAt(wantedChild), listView);
	}

	public void setDisplayMode(FCSettingsFragment.SelectionMode displayMode) {
		this.displayMode = displayMode;
	}

	public void setListener(ItemClickListener listener) {
		this.listener = listener;
	}

	public void setItems(List<CardBox> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	/**
	 * Treats each id as a list position, matching getItemId, and maps it to that box's own id; for
	 * example, ids {0, 3} give the ids of the first and fourth boxes. Every id must be a valid
	 * position.
	 */
	public long[] getItemIds(long[] ids) {
		long[] itemIds = new long[ids.length];
		int i = 0;
		for (long id : ids) {
			itemIds[i++] = items.get((int) id).getCardBoxId();
		}
		return itemIds;
	}

	public CardBox.CardBoxType getItemType(int position) {

		return items.get(position).getType();

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getCardBox(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View target, ViewGroup parent) {
		return createOrReuseView(position, target, parent, getItemType(position));
	}


	public static interface ItemClickListener {

		void onItemClick(Integer position, View v);
	}

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				// Relies on the binder having tagged the clicked view with its Integer position; a
				// tag of any other type would throw ClassCastException.
				Integer pos = (Integer) v.getTag();
				listener.onItemClick(pos, v);
			}
		}
	};


	public static class CardItemHolder extends ItemViewHolder {

		public View itemView;
		public CardBox.CardBoxType type;
		public ImageView detailsIcon;
		public ImageView selectionIcon;
		public ImageView markerIcon;
		public TextView percentageText;

		public CardItemHolder(Context context, View itemView, CardBox.CardBoxType type) {
			super(context, itemView);
			this.itemView = itemView;

			detailsIcon = (ImageView) itemView.findViewById(R.id.iv_details);
			// Only some layouts have this icon; where it exists it starts hidden but keeps its
			// space.
			if (detailsIcon != null) {
				detailsIcon.setVisibility(View.INVISIBLE);
			}
			this.type = type;
			markerIcon = (ImageView) itemView.findViewById(R.id.iv_marker);
			percentageText = (TextView) itemView.findViewById(R.id.tv_percentage);
			selectionIcon = (ImageView) itemView.findViewById(R.id.iv_contextual_selection);
		}

		@Override
		public void updateTextSizes() {
			// Sets a fixed 18 sp on every inherited text view, skipping null entries, and also on
			// the percentage text.
			for (TextView textView : textViews) {
				if (textView != null)
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			}
			percentageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
	}
}
