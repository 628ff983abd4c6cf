/*
 * Counts the entries a favourites plist yields without dictionary word lookups or writes. The
 * parser subclass returns one blank WordItem per comma-separated speech part, and
 * MeasuringCallback counts every addFolder and addWord call, so getCount gives folders plus those
 * items.
 */
package com.evrivo.branding.favourites;

import android.content.Context;

import com.evrivo.branding.BrandSpecs.BrandCallbacks;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class MeasuringXmlParser extends FavouritesXmlParser2 {
	public MeasuringXmlParser(BrandCallbacks baseCallback, Dictionary dictionary) { super(baseCallback, dictionary); }

	@Override
	protected List<WordItem> collectWords() throws SAXException {
		dictionary.selectList(dictionaryIndexes.get(languageName));

		final String[] speechPartsArray = speechParts.split(",");
		final List<WordItem> newWordsList = new ArrayList<WordItem>();
		

		for (String speechPart : speechPartsArray) {
			newWordsList.add(new WordItem());
		}
		
		return newWordsList;
	}
	
	/**
	 * This {@link BrandCallbacks} implementation just calculates total number 
	 * of elements in parsed plist 
	 */
	public static class MeasuringCallback implements BrandCallbacks {
		/**
		 * Incremented once per addFolder or addWord call; both return true, so the parser never
		 * fails on a callback refusal.
		 */
		private int count = 0;
		
		/**
		 * Only addWord, addFolder, onFinished and getCount are usable; the other callbacks throw
		 * UnsupportedOperationException.
		 */
		@Override
		public void setTotal(int total) {
			throw new UnsupportedOperationException("This class only for measure");
		}

		@Override
		public void beginImport() {
			throw new UnsupportedOperationException("This class only for measure");
		}

		@Override
		public void onFinished(boolean finished) {
		}

		@Override
		public boolean addWord(WordItem word, List<String> folder) {
			count++;
			return true;
		}

		@Override
		public boolean addFolder(String folder, List<String> parentFolder) {
			count++;
			return true;
		}

		@Override
		public Context getContext() {
			throw new UnsupportedOperationException("This class only for measure");
		}

		@Override
		public Dictionary getDictionary() {
			throw new UnsupportedOperationException("This class only for measure");
		}

		public int getCount() {
			return count;
		}		
	}
}
