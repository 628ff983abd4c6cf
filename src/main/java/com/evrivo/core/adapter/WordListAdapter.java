/*
 * Adapter for one page of a dictionary word list that also provides section letters for fast
 * scrolling. Rows are read live from the dictionary at the word path captured on construction, or
 * from an in-memory list. That list is filled up front for small mutable lists and created by
 * addItem otherwise. Section letters and their start rows are read from the dictionary once,
 * during construction.
 */
package com.evrivo.core.adapter;

import android.view.View;
import android.widget.SectionIndexer;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.ResultListener;
import com.evrivo.core.WordItem;

import java.util.ArrayList;
import java.util.List;

public class WordListAdapter extends CountedAdapter implements SectionIndexer {
	
	private List<Integer> wordPath;
	private ArrayList<WordItem> items;
	private ResultListener listener;
	private Character[] sections;
	private int[] sectionIndices;
	private int itemCount;

	public WordListAdapter(ActionBarActivity activity, ResultListener controller, Dictionary dict, int page, int count, boolean mutable, boolean expandMorpho) {
		super(activity, dict, page);
		this.listener = controller;
		itemCount = count;

		// With no dictionary given, the session's current dictionary supplies the path and the
		// sections.
		Dictionary d = dict != null ? dict : LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary();
		wordPath = d.getWordPath();
		setActive(expandMorpho);
		// Mutable lists under 1000 rows are read into memory at once, so later rows come from the
		// list.
		if (count < 1000 && mutable) {
			items = new ArrayList<WordItem>(count);
			for (int i = 0; i < count; i++) {
				items.add(super.getWordItem(i));
			}
		}
		sections = buildSections(d, page);
		sectionIndices = buildSectionIndices(d, sections);
	}
	
	/**
	 * Each letter's start row comes from the dictionary. A null letter array gives null indices.
	 */
	private int[] buildSectionIndices(Dictionary d, Character[] sections) {
		if (sections == null) {
			return null;
		}
		final int[] indices = new int[sections.length];
		for (int i = 0; i < sections.length; i++) {
			indices[i] = d.getSectionIndex(sections[i].toString());
		}
		return indices;
	}

	private Character[] buildSections(Dictionary d, int page) {
		char[] chars = d.getSectionLetters(page);
		Character[] sections = chars != null ? new Character[chars.length] : null;
		if (chars != null) {
			for (int i = 0; i < chars.length; i++) {
				sections[i] = chars[i];
			}
		}
		return sections;
	}
	
	@Override
	public WordItem getWordItem(int position) {
		WordItem item = null;
		if (items != null) {
			item = items.get(position);
		} else {
			// Restore this adapter's word path if another view moved the dictionary elsewhere
			Dictionary d = dictionary;
			if (d.getWordPath() != null && !d.getWordPath().equals(wordPath)) {
				d.toRoot();
				d.setPath(wordPath);
			}
			item = super.getWordItem(position);
		}
		return item;
	}

	@Override
	public ResultListener getSectionHeader() {
		return listener;
	}
	
    @Override
    public void bindView(int position, ItemViewHolder vh, WordItem item) {
    	BrandSpecs.getInstance().bindItemView(vh, item, null, dictionary);
    }
	
	public void addItem(WordItem item) {
		if (items == null) {
			// Without a dictionary the caller adds every row itself, so nothing is read ahead.
			ArrayList<WordItem> cached = new ArrayList<WordItem>(itemCount + 1);
			// Before appending, the adapter switches to an in-memory list by copying the first
			// itemCount rows.
			for (int i = 0; dictionary != null && i < itemCount; i++) {
				cached.add(getWordItem(i));
			}
			items = cached;
		}
		items.add(item);
	}

	public boolean hasIndex() {
		return items != null;
	}

	/**
	 * A list counts as large with more than 250 rows.
	 */
	public boolean isLarge() {
		return getCount() > 250;
	}
	
	@Override
	public View newItemView() {
		return inflater.inflate(R.layout.list_dict_item, null);
	}
	
	@Override
	public int getCount() {
		return itemCount;
	}
	
	@Override
	public Object getItem(int position) {
		return getWordItem(position);
	}

	@Override
	public int getPositionForSection(int section) {
		// A null index array or an out-of-range section falls back to row 0.
		try {
			return sectionIndices[section];
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		if (sectionIndices != null) {
			for (int i = 0; i < sectionIndices.length; i++) {
				if (position < sectionIndices[i]) {
					return i - 1;
				}
			}
			return sectionIndices.length - 1;
		}
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

}
