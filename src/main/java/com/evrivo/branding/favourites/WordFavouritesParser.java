/*
 * Parser variant whose word lookup supports phrases and replaces loaded words with their resolved
 * form. When a word entry carries a phrase, the phrase is looked up with the word text; otherwise
 * the word is found by text and speech part as in the base parser.
 */
package com.evrivo.branding.favourites;

import android.text.TextUtils;

import com.evrivo.branding.BrandSpecs.BrandCallbacks;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class WordFavouritesParser extends FavouritesXmlParser2{

	public WordFavouritesParser(BrandCallbacks baseCallback,
			Dictionary dictionary) {
		super(baseCallback, dictionary);
	}

	@Override
	protected List<WordItem> collectWords() throws SAXException {
		dictionary.selectList(dictionaryIndexes.get(languageName));

		final String[] speechPartsArray = speechParts.split(",");
		final List<WordItem> newWordsList = new ArrayList<WordItem>(speechPartsArray.length);

		for (String speechPart : speechPartsArray) {
			speechPart = speechPart.trim();

			int wordIndex = 0;
			// With a non-empty phrase the lookup uses wordText and phrase only, repeated for each
			// speech part; a missing result or one at position -1 is skipped.
			if (!TextUtils.isEmpty(phrase)) {
				wordIndex = dictionary.findPhraseIndex(wordText, phrase, true);

				if (wordIndex >= 0) {
					WordItem newWord = dictionary.getWordItem(null,
							wordIndex, false, false);

					if (newWord == null || newWord.getPosition() == -1) {
						continue;
					}

					newWordsList.add(newWord);
				}
			} else {
				wordIndex = dictionary.findWordIndex(wordText, speechPart,
						true);
				if (wordIndex >= 0) {
					WordItem newWord = dictionary.getWordItem(null,
							wordIndex, false, false);
					if (newWord == null || newWord.getPosition() == -1) {
						// Unlike the phrase branch, a null or position -1 item found for a word
						// fails the whole parse.
						throw parseError();
					}

					if (!newWord.isLoaded()) { // word not loaded: add it as is
						newWordsList.add(newWord);
					} else {	// loaded word: add its resolved variant
						// A loaded word is replaced by the result of resolveWordItem, which is
						// skipped if null or at position -1.
						newWord = dictionary.resolveWordItem(newWord);

						if (newWord == null || newWord.getPosition() == -1) {
							continue;
						}

						newWordsList.add(newWord);
					}
				}
			}
		}

		return newWordsList;
	}

}
