/*
 * Lists saved word entries from a database cursor and turns each row into a WordItem through the
 * dictionary. The constructor registers the adapter as a dictionary listener and puts two
 * observers on the cursor: data-set changes are passed to the list view, and content changes
 * trigger a requery. closeCursor undoes that registration and closes the cursor; after that,
 * getCount reports zero and getWordItem returns null. A dictionary change notification closes the
 * cursor outright, so the adapter empties itself instead of reloading.
 */
package com.evrivo.core.adapter;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.ResultListener;
import com.evrivo.core.WordItem;
import com.evrivo.core.storage.EntryMapper;
import com.evrivo.core.storage.ListEntry;
import com.evrivo.core.storage.WordItemRecord;

public class CursorWordListAdapter extends DictionaryAdapter implements Dictionary.Listener {

	protected final Cursor cursor;

	private DataSetObserver dataSetObserver;
	private ContentObserver contentObserver;

	public Boolean canEdit;

	public CursorWordListAdapter(ActionBarActivity context, Dictionary dict, Cursor cursor) {
		super(context, dict);
		dict.addListener(this);
		this.cursor = cursor;
		dataSetObserver = new DataSetObserver() {
			@Override public void onChanged() {
				CursorWordListAdapter.this.notifyDataSetChanged();
			}

			@Override public void onInvalidated() {
				CursorWordListAdapter.this.notifyDataSetInvalidated();
			}
		};
		this.cursor.registerDataSetObserver(dataSetObserver);
		// deliverSelfNotifications returns true, so changes made through this same cursor also
		// trigger a requery.
		contentObserver = new ContentObserver(new Handler()) {

			@Override public boolean deliverSelfNotifications() {
				return true;
			}

			@Override public void onChange(boolean selfChange) {
				requery();
			}
		};
		this.cursor.registerContentObserver(contentObserver);
		// Editing is allowed only for dictionary products where the brand has history disabled and
		// the dictionary has a reverse direction; canEdit is a boxed Boolean but is always set
		// here to true or false.
		boolean canEditHistory = CoreController.ProductType.detect().isDictionary() && !BrandSpecs.getInstance().isHistoryEnabled() && dict.hasReverseDirection();
		if (canEditHistory) {
			canEdit = true;
		} else {
			canEdit = false;
		}
	}

	/**
	 * Returns true only when the cursor is open and its requery succeeded; subclasses use the
	 * result to decide whether to reload.
	 */
	protected boolean requery() {
		if (null != cursor && !cursor.isClosed() && cursor.requery())
			return true;
		return false;
	}

	public void closeCursor() {
		if (null != cursor && !cursor.isClosed()) {
			if (null != dataSetObserver)
				cursor.unregisterDataSetObserver(dataSetObserver);
			if (null != contentObserver)
				cursor.unregisterContentObserver(contentObserver);
			cursor.close();
			// Listener removal sits inside the open-cursor check, so a second call neither
			// unregisters nor closes anything.
			dictionary.removeListener(this);
		}
	}

	/**
	 * Folder rows become plain headword items. Word rows first select their list on the dictionary
	 * and leave it selected. If the brand allows it, the full item is restored; otherwise a
	 * minimal item is built from the record. When the record carries a language, its list id is
	 * replaced by the dictionary's list for that language and written back into the record.
	 */
	static WordItem wordItemFor(ListEntry entry, Dictionary dictionary) {
		WordItem result;
		if (entry.type() == ListEntry.EntryType.Folder)
			return WordItem.newHeadwordItem(entry.getWord());
		WordItemRecord record = (WordItemRecord) entry;
		dictionary.selectList(record.getList());
		BrandSpecs specs = BrandSpecs.getInstance();
		if (specs.isRecordRestorable(dictionary, record)) {
			result = dictionary.restoreWordItem(record, true);
		} else {
			int realListId;
			if (record.getLang() != null) {
				realListId = dictionary.getListIdForLanguage(record.getLang());
				record.setList(realListId);
			} else {
				realListId = record.getList();
			}
			result = new WordItem();
			result.setHeadword(record.getWord());
			result.setRealListId(realListId);
			result.setListInfo(dictionary.getWordListHeader(realListId));
			result.setTitle(record.getTimestamp2());
		}
		return result;
	}

	@Override public WordItem getWordItem(int position) {
		if (!cursor.isClosed()) {
			// Moves the shared cursor, so the entry mapped next is the row at this position.
			cursor.moveToPosition(position);
			ListEntry entry = EntryMapper.fromCursor(cursor);
			return wordItemFor(entry, dictionary);
		}
		return null;
	}

	@Override public int getCount() {
		if (!cursor.isClosed())
			return cursor.getCount();
		return 0;
	}

	@Override public Object getItem(int position) {
		return getWordItem(position);
	}

	@Override public ResultListener getSectionHeader() {
		return null;
	}

	@Override public void bindView(int position, ItemViewHolder holder, WordItem item) {
		BrandSpecs.getInstance().bindListItem(holder, item, this);
	}


	/**
	 * Closing the cursor first makes getCount return zero before the list view is told to refresh.
	 */
	@Override public void onChanged() {
		closeCursor();
		notifyDataSetChanged();
	}

	@Override protected View newItemView() {
		return inflater.inflate(R.layout.list_item_history, null);
	}

}
