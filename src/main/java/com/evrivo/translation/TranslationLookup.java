/*
 * Looks up a word item's headword in the dictionary for its language and produces the plain
 * translation for it. One process-wide instance runs translations one at a time on its own worker
 * thread. isTranslatable and hasDictionary run the same lookup synchronously on the caller's
 * thread. Dictionaries come from the application session, with list 0 selected.
 */
package com.evrivo.translation;

import android.text.TextUtils;

import com.torvibex.container.util.AppUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.Language;
import com.evrivo.core.TranslationListener;
import com.evrivo.core.WordItem;
import com.evrivo.jni.engine.TranslationCallback;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TranslationLookup {
	private static TranslationLookup instance;
	/**
	 * A single thread, so queued translateAsync calls run in submission order and never overlap
	 * one another.
	 */
	private Executor executor;

	private TranslationLookup() {
		this.executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Returns the entry index, or -1 when there is no dictionary or no match. An exact search is
	 * tried first. Failing that, the closest entry is accepted only if its field 3 is empty and
	 * sameWord counts it as the same word.
	 */
	private int findWordIndex(Dictionary dictionary, WordItem wordItem) {
		int index = -1;
		if (dictionary != null) {
			index = dictionary.findIndex(wordItem.getHeadword(), wordItem.getRealListId(), true);
			if (index == -1) {
				int alt = dictionary.findIndex(wordItem.getHeadword(), wordItem.getRealListId(), false);
				String altWord = dictionary.getWord(alt);
				if ((TextUtils.isEmpty(dictionary.getField(alt, 3))
						&& sameWord(dictionary, altWord, wordItem.getHeadword()))) {
					index = alt;
				}
			}
		}
		return index;
	}

	public static synchronized TranslationLookup getInstance() {
		if (instance == null) {
			instance = new TranslationLookup();
		}
		return instance;
	}

	/**
	 * Uses the dictionary's own comparison, except when it ranks both strings equal to the empty
	 * string. In that case it falls back to comparing their English-lowercased forms, so two such
	 * strings that differ only in case still match.
	 */
	private boolean sameWord(Dictionary dictionary, String headword,
			String translation) {
		boolean isPossibleCompatibleWords = (dictionary.compare(headword, "") == 0) && (dictionary.compare(translation, "") == 0);
		if (isPossibleCompatibleWords) {
			return TextUtils.equals(headword.toLowerCase(Locale.ENGLISH), translation.toLowerCase(Locale.ENGLISH));
		}
		return dictionary.compare(headword, translation) == 0;
	}

	private Dictionary findDictionary(Language language) {
		Dictionary dictionary = LaunchApplication.getInstance().getOrCreateSession()
				.getDictionaries().getDictionary(language.id);
		return dictionary == null ? null : dictionary.selectList(0);
	}

	public void translateAsync(final WordItem wordItem,
			final AppUtils.Converter<String, Void> converter) {
		// The converter is called on the worker thread: with null when no entry is found,
		// otherwise with the collected translation.
		this.executor.execute(new Runnable() {
			@Override
			public void run() {
				Dictionary dictionary = TranslationLookup.this.findDictionary(wordItem
						.getGroup().getLanguage());
				int index = TranslationLookup.this.findWordIndex(dictionary,
						wordItem);
				if (index < 0) {
					converter.apply(null);
					return;
				}
				assert dictionary != null;
                TranslationListener translationListener = new TranslationListener(LaunchApplication.getInstance(), dictionary);
				// The display flags strip the item down to its bare translation before it is
				// rendered.
				WordItem item = dictionary.getWordItem(null, index, false, false);
				item.setShowHeader(false);
				item.setTranslationOnly(true);
				item.setShowExamples(false);
				item.setHighlightIndex(-1);
				item.setShowMorphology(false);
				item.setShowLinks(false);
				item.getDisplayOptions().setEnabled(false);
				item.isNew = true;
                translationListener.translateItem(item);
				// The listener is set on the engine only around commitIndex and removed right
				// after, so it is attached for this entry alone.
				dictionary.getEngine().setSoundListener(translationListener);
				dictionary.commitIndex(index);
				dictionary.getEngine().setSoundListener((TranslationCallback) null);
				converter.apply(translationListener.fetchTranslation());
			}
		});
	}

	public boolean isTranslatable(WordItem wordItem) {
		// With lookup disabled, a null dictionary is passed, which makes findWordIndex return -1
		// and the answer false.
		return findWordIndex(BrandSpecs.getInstance().isLookupDisabled() ? null
				: findDictionary(wordItem.getGroup().getLanguage()), wordItem) >= 0;
	}

	public boolean hasDictionary(Language lang) {
		return findDictionary(lang) != null;
	}
}
