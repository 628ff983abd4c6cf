/*
 * Lists the word items that carry a note, sorted by headword. On construction, and again on every
 * notifyDataSetChanged, the notes are reloaded from the NotesManager store. Each note is resolved
 * to its word item by selecting the note's dictionary list and fetching the item by its global id.
 * A DictionarySnapshot puts the dictionary back into its previous state afterwards. Binding shows
 * the item text in the brand colours, a note line and, when conditions allow, a flag image or a
 * flag name for the item's group.
 */
package com.evrivo.core.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.notes.Note;
import com.torvibex.container.notes.NotesManager;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionarySnapshot;
import com.evrivo.core.ResultListener;
import com.evrivo.core.WordItem;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotesAdapter extends DictionaryAdapter {

	private List<Note> notes;
	private List<WordItem> items;

	/**
	 * Orders rows by String.compareTo on the headword, which is case-sensitive and follows the
	 * character values.
	 */
	private Comparator<WordItem> comparator = new Comparator<WordItem>() {
		public int compareItems(WordItem object1, WordItem object2) {
			return object1.getHeadword().compareTo(object2.getHeadword());
		}

		@Override
		public int compare(WordItem lhs, WordItem rhs) {
			return compareItems(lhs, rhs);
		}
	};

	public NotesAdapter(final ActionBarActivity activity,
			Dictionary dictionary) throws SQLException {
		super(activity, dictionary);
		loadNotes(activity, dictionary);
	}

	/**
	 * Linear scan that returns the first note whose global id and dictionary id both match the
	 * item, or null when none does.
	 */
	private Note findNote(WordItem item) {
		Note result = null;
		for (Note note : notes) {
			if (note.getGlobalId() == item.getGlobalId()
					&& note.getDictionaryId() == item.getDictionaryId()) {
				result = note;
				break;
			}
		}
		return result;
	}

	private void loadNotes(Context context, Dictionary d) throws SQLException {
		// Old lists are emptied before being replaced. items is always non-null afterwards, so
		// getCount works even when the store has no notes.
		clearAll(notes, items);

		notes = NotesManager.getInstance(context).getStore().getNotes();
		items = new ArrayList<WordItem>();
		if (notes != null && !notes.isEmpty()) {
			loadItems(d, notes);
		}
		Collections.sort(items, comparator);
	}

	private void bindNote(TextView tv2, WordItem item) {
		try {
			Note note = findNote(item);
			if (note != null) {
				tv2.setText(ResourceUtils.getStringByName("note") + ": "
						+ note.getText());
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private void loadItems(Dictionary d, List<Note> notes) {
		// selectList changes the dictionary's current list, so its state is captured first and
		// restored after the loop. Items are added in note order and sorted by the caller.
		DictionarySnapshot dds = DictionarySnapshot.capture(d);
		for (Note note : notes) {
			d.selectList(note.getDictionaryId());
			items.add(d.getWordItem(null, note.getGlobalId(), false));
		}
		dds.restore();
	}
	
	private void clearAll(Collection...collections) {
		for (Collection c : collections) {
			if (c != null) {
				c.clear();
			}
		}
	}
	
	/**
	 * Flags are shown only in a dictionary product with history disabled and a dictionary that has
	 * a reverse direction.
	 */
	private boolean isNotesAvailable() {
		return CoreController.ProductType.detect().isDictionary()
			&& !BrandSpecs.getInstance().isHistoryEnabled()
			&& dictionary.hasReverseDirection();
	}

	@Override
	public WordItem getWordItem(int position) {
		return items.get(position);
	}

	@Override
	public ResultListener getSectionHeader() {
		return null;
	}

	@Override
	public void bindView(int position, ItemViewHolder vh, WordItem item) {
		final Context ctx = LaunchApplication.getInstance().getApplicationContext();
		// A colour state list from BrandSpecs is preferred. Otherwise the single accent colour is
		// used.
		ColorStateList ctl = BrandSpecs.getInstance().getTextColors(item, ctx);
		if (ctl != null) {
			vh.textView.setTextColor(ctl);
		} else {
			vh.textView.setTextColor(BrandSpecs.getInstance().getAccentColor(item, ctx));
		}
		vh.textView.setText(BrandSpecs.getInstance().getItemText(item, ctx, (Dictionary) null));
		vh.textView.setVisibility(View.VISIBLE);

		bindNote(vh.text2View, item);
		vh.text2View.setVisibility(View.VISIBLE);
		
		vh.rightIconView.setVisibility(View.GONE);
		vh.leftIconView.setVisibility(View.GONE);
		vh.text1View.setVisibility(View.GONE);
		if (isNotesAvailable() && item.getGroup() != null) {
			if (BrandSpecs.getInstance().hasSecondaryDictionary()) {
				ImageView flagView = BrandSpecs.getInstance().getFlagView(vh);
				// The drawable is found by name from the code of the group's first entry.
				// Resources.getIdentifier returns 0 when no such drawable exists.
				int resId = LaunchApplication
						.getAppResources()
						.getIdentifier(
								"flag_history_"
										+ item.getGroup().getFirst()
												.code, "drawable",
								LaunchApplication.getInstance()
										.getPackageName());
				flagView.setImageResource(resId);
				// The group's full name is set as the content description so accessibility
				// services can read the flag.
				flagView.setContentDescription(item.getGroup().toFullString());
				flagView.setVisibility(View.VISIBLE);
			} else {
				vh.text1View.setText(BrandSpecs.getInstance().getFlagName(item));
				vh.text1View.setContentDescription(item.getGroup().toFullString());
				vh.text1View.setVisibility(View.VISIBLE);
			}
		}
	}

	public void clearNotes(Context context) {
		try {
			NotesManager.getInstance(context).getStore().clear();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteNote(Context context, WordItem item) {
		try {
			NotesManager.getInstance(context).getStore().delete(findNote(item));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected View newItemView() {
		return inflater.inflate(R.layout.list_item_notes, null);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getWordItem(position);
	}

	@Override
	public void notifyDataSetChanged() {
		// Reload and notification are posted to the UI thread. The lists are rebuilt before the
		// parent notifies, so observers read the new counts.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					loadNotes(activity, NotesAdapter.this.dictionary);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				NotesAdapter.super.notifyDataSetChanged();
			}
		});
	}

}
