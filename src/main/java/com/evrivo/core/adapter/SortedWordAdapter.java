/*
 * Shows a saved word list in a sort order chosen by the caller instead of cursor order. On
 * construction and after each successful requery, every cursor row is read into a list of entries
 * and sorted with ItemComparator. The comparator puts folders before words and then orders each
 * kind alphabetically or by timestamp. Positions index that sorted list, and entries become
 * WordItems only when asked for. Static helpers run the same read-and-sort over a folder query,
 * either to load all items or to find the neighbours of a word, and hold the dictionary's lock
 * while sorting.
 */
package com.evrivo.core.adapter;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.torvibex.ActionBarActivity;
import com.torvibex.dictionary.FavoritesActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.BaseWordItem;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.core.storage.EntryMapper;
import com.evrivo.core.storage.ListEntry;
import com.evrivo.core.storage.WordItemRecord;
import com.evrivo.core.storage.WordListStore;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortedWordAdapter extends CursorWordListAdapter {
	/**
	 * Rows copied from the cursor and sorted; null only before the first reload.
	 */
	private List<ListEntry> sortedItems = null; // Data
	/**
	 * Always an ItemComparator; setComparator casts it back to change the order.
	 */
	private Comparator<ListEntry> comparator; // Sorting comparator

	public SortedWordAdapter(ActionBarActivity context, Dictionary dict, Cursor cursor, FavoritesActivity.SortOrder sortOrder) {
		super(context, dict, cursor);
		comparator = new ItemComparator(dict, sortOrder);
		// Reads and sorts at once so positions are valid before the list first asks for items.
		reloadItems();
	}

	/**
	 * Loads the folder's entries in the saved sort order and converts each to a BaseWordItem:
	 * folders become headword items, and words are looked up by id and list. Accessor items are
	 * dropped, and the items just before and after the current word are found, then looked up
	 * again as full WordItems. Returns null if the current word is not in the filtered list; at
	 * either end that side of the pair is null. Throws IllegalArgumentException when the
	 * dictionary, store or folder is null.
	 */
	public static synchronized Pair<WordItem, WordItem> findNeighbors(final Dictionary d, final WordListStore persist, final List<String> folder, final WordItem currentWordItem) {
		Pair<WordItem, WordItem> result = null;
		if (d != null && persist != null && folder != null) {
			FavoritesActivity.SortOrder sortOrder = FavoritesActivity.loadSortOrder(LaunchApplication.getInstance());
			Cursor cursor = persist.queryFolder(folder);
			List<ListEntry> entries;
			// Sorting calls dictionary.compare, so it runs under the dictionary's lock.
			synchronized (d.getLock()) {
				entries = readSorted(cursor, new ItemComparator(d, sortOrder));
			}
			if (cursor != null)
				cursor.close();
			List<BaseWordItem> words = new ArrayList<BaseWordItem>(entries.size());
			for (ListEntry entry : entries) {
				BaseWordItem item;
				if (entry.type() == ListEntry.EntryType.Folder) {
					item = WordItem.newHeadwordItem(entry.getWord());
				} else {
					WordItemRecord rec = (WordItemRecord) entry;
					d.selectList(rec.getList());
					int k = d.findWordIndex(rec.getId(), rec.getList());
					item = d.getBaseWordItem(entry.getWord(), k);
				}
				words.add(item);
			}
			// The loop above switched the selected list for each word; restoreList is called once
			// it finishes, before the neighbours are resolved.
			d.restoreList();
			// Matching relies on list.indexOf, so it depends on BaseWordItem equality with the
			// copy built from the current word.
			Pair<BaseWordItem, BaseWordItem> wordPair = findAdjacentPair(filterAvailable(words), new BaseWordItem(currentWordItem));
			if (wordPair != null) {
				WordItem first = null;
				WordItem second = null;
				if (wordPair.first != null) {
					d.selectList(wordPair.first.getDictionaryId());
					int k = d.findWordIndex(wordPair.first.getGlobalId(), wordPair.first.getDictionaryId());
					first = d.getWordItem(wordPair.first.getHeadword(), k, false, false);
				}
				if (wordPair.second != null) {
					d.selectList(wordPair.second.getDictionaryId());
					int k = d.findWordIndex(wordPair.second.getGlobalId(), wordPair.second.getDictionaryId());
					second = d.getWordItem(wordPair.second.getHeadword(), k, false, false);
				}
				result = new Pair<WordItem, WordItem>(first, second);
			}
		} else {
			throw new IllegalArgumentException("One of arguments is null: dictionary:" + d + " persist:" + persist + " folder:" + folder + " currentWordItem" + currentWordItem);
		}
		return result;
	}

	/**
	 * For the list a, b, c and location b it returns (a, c); for location a it returns (null, b).
	 * A one-element list that matches gives (null, null), and an absent location gives null
	 * instead of a pair. Only the first equal element is considered.
	 */
	public static <T extends BaseWordItem> Pair<T, T> findAdjacentPair(List<T> list, T location) {
		Pair<T, T> result = null;
		int index = list.indexOf(location);
		if (index >= 0) {
			T prev = (index - 1 >= 0) ? list.get(index - 1) : null;
			T next = (index + 1 < list.size()) ? list.get(index + 1) : null;
			result = new Pair<T, T>(prev, next);
		}
		return result;
	}

	/**
	 * A null or closed cursor yields an immutable empty list. Otherwise every row from the first
	 * on is mapped, which leaves the cursor past its last row. Collections.sort is stable, so
	 * entries with equal keys keep cursor order.
	 */
	private static synchronized List<ListEntry> readSorted(Cursor cursor, Comparator<ListEntry> comparator) {
		List<ListEntry> result;
		if (cursor == null)
			result = Collections.emptyList();
		else if (cursor.isClosed())
			result = Collections.emptyList();
		else {
			result = new ArrayList<ListEntry>(cursor.getCount());
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				result.add(EntryMapper.fromCursor(cursor));
				cursor.moveToNext();
			}
			Collections.sort(result, comparator);
		}
		return result;
	}

	/**
	 * Works like findNeighbors but returns every entry, in the given order, as a WordItem built
	 * through wordItemFor, which selects each record's list on the dictionary. Throws
	 * IllegalArgumentException when the dictionary, store or folder is null.
	 */
	public static synchronized List<WordItem> loadWordItems(final Dictionary d, final WordListStore persist, final List<String> folder, final FavoritesActivity.SortOrder sortOrder) {
		if (d != null && persist != null && folder != null) {
			Cursor cursor = persist.queryFolder(folder);
			List<ListEntry> entries;
			synchronized (d.getLock()) {
				entries = readSorted(cursor, new ItemComparator(d, sortOrder));
			}
			if (cursor != null)
				cursor.close();
			List<WordItem> result = new ArrayList<WordItem>(entries.size());
			for (ListEntry entry : entries) {
				WordItem item = CursorWordListAdapter.wordItemFor(entry, d);
				result.add(item);
			}
			return result;
		} else throw new IllegalArgumentException("One of arguments is null: dictionary:" + d + " persist:" + persist + " folder:" + folder);
	}

	/**
	 * Returns a new list of the items for which WordItem.isAccessor is false, in their original
	 * order; the input list is not changed.
	 */
	public static <T extends BaseWordItem> List<T> filterAvailable(List<T> list) {
		ArrayList<T> filtered = new ArrayList<T>();
		for (T item : list)
			if (!WordItem.isAccessor(item))
				filtered.add(item);
		return filtered;
	}

	
	/**
	 * Rereads the whole cursor and sorts again; the cursor ends past its last row, and positions
	 * are served from sortedItems.
	 */
	private void reloadItems() {
		sortedItems = readSorted(cursor, comparator);
		notifyDataSetChanged();
	}

	/**
	 * Offsets outside the sorted list, or any offset before the first load, give null instead of
	 * throwing.
	 */
	@Override public WordItem getWordItem(int offset) {
		return (null != sortedItems && offset >= 0 && sortedItems.size() > offset)
				? wordItemFor(sortedItems.get(offset), dictionary) : null;
	}

	/**
	 * Linear scan that converts every entry until both dictionary id and global id match, and each
	 * conversion selects lists on the dictionary. Returns -1 when the cursor is closed or nothing
	 * matches.
	 */
	public int indexOfWord(final WordItem wordItem) {
		if (!cursor.isClosed()) {
			for (int offset = 0; offset < sortedItems.size(); offset++) {
				WordItem item = wordItemFor(sortedItems.get(offset), dictionary);
				if (item.getDictionaryId() == wordItem.getDictionaryId() && item.getGlobalId() == wordItem.getGlobalId())
					return offset;
			}
			return -1;   //Cant find position for wordItem reliably
		}
		return -1;
	}

	/**
	 * Returns the first folder whose name sorts at or after folderName under the default collator,
	 * which is either an exact match or where the name would go. With folders Apple and Cherry and
	 * the name Banana, it returns Cherry's index. Returns -1 for an empty name, a closed cursor,
	 * or when every folder sorts before the name.
	 */
	public int indexOfFolder(final String folderName) {
		if (!cursor.isClosed() && !TextUtils.isEmpty(folderName)) {
			Collator collator = Collator.getInstance();
			collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
			for (int i = 0; i < sortedItems.size(); i++) {
				ListEntry entry = sortedItems.get(i);
				if (entry.type() == ListEntry.EntryType.Folder)
					if (collator.compare(folderName, entry.getWord()) <= 0)
						return i;
			}
			return -1;  //Cant find position for folder reliably
		}
		return -1;
	}
	
	/**
	 * Changes the order of the shared comparator and sorts again at once.
	 */
	public void setComparator(FavoritesActivity.SortOrder order) {
		ItemComparator c = (ItemComparator) comparator;
		c.order = order;
		reloadItems();
	}
	
	private static class ItemComparator implements Comparator {
		private FavoritesActivity.SortOrder order;
		private final Dictionary dictionary;

		ItemComparator(Dictionary d, FavoritesActivity.SortOrder sortOrder) {
			dictionary = d;
			this.order = sortOrder;
		}
		
		/**
		 * Compares two items of the same type alphabetically. Words are compared by their
		 * second word, or by their display word when they have no second word.
		 */
		private int compareAlphabetically(final ListEntry item1, final ListEntry item2) {
			// compareItems already separates entries of different kinds, so this throws only when
			// called directly with mixed types.
			if (item1.type() != item2.type())
				throw new IllegalStateException("Both items should be the same type");
			
			//Both should have the same type is already checked upwards
			switch (item1.type()) {
			case Folder:
				return item1.getWord().compareToIgnoreCase(item2.getWord());

			case Word:
				WordItemRecord rec1 = (WordItemRecord) item1;
				WordItemRecord rec2 = (WordItemRecord) item2;
				// Each entry is keyed by its second word, or by its display word when it has none,
				// so comparison stays consistent across all entries.
				return dictionary.compare(
						TextUtils.isEmpty(rec1.getWord2()) ? rec1.getDisplayWord() : rec1.getWord2(),
						TextUtils.isEmpty(rec2.getWord2()) ? rec2.getDisplayWord() : rec2.getWord2());
			default:
				throw new IllegalStateException("Unsupported item type");
			}
		}
		
		private int compareByDate(final ListEntry item1, final ListEntry item2) {
			if (item1.type() != item2.type())
				throw new IllegalStateException("Both items should be the same type");
			 // Called as (a, b), this puts the newer entry first: item2's timestamp is compared
			 // with item1's. With timestamps 100 and 200, DATE_SORT_DESC places 200 first, and
			 // DATE_SORT_ASC swaps the arguments so 100 comes first.
			 return Long.valueOf(item2.getTimestamp()).compareTo(item1.getTimestamp());
		}
		
		public int compareItems(ListEntry o1, ListEntry o2) {
			//Folders always on top of everything
			//Word always on the bottom of everything
			if (o1.type() != o2.type()) {
				return o1.type() == ListEntry.EntryType.Folder ? -1 : +1;
			}
			
			switch (order) {
			case ALPHABET_SORT_ASC:
				return compareAlphabetically(o1, o2);
				
			// Descending reuses the ascending comparison with the arguments swapped.
			case ALPHABET_SORT_DESC:
				return compareAlphabetically(o2, o1);
			
			case DATE_SORT_ASC:
				return compareByDate(o2, o1);

			case DATE_SORT_DESC:
				return compareByDate(o1, o2);
			default:
				throw new IllegalStateException("Unsupported order type");
			}
		}

		@Override public int compare(Object object, Object object2) {
			return compareItems((ListEntry) object, (ListEntry) object2);
		}
		
	}

	/**
	 * Only a successful requery sorts again, so a closed cursor keeps the last sorted list.
	 */
	@Override protected boolean requery() {
		boolean result = super.requery();
		if (result)
			reloadItems();
		return result;
	}

	@Override public Object getItem(int position) {
		return getWordItem(position);
	}
}
