/*
 * Reads a favourites list written as plist-shaped XML through SAX callbacks and hands each folder
 * and word to a BrandCallbacks instance. Tags are checked against a fixed parent-to-child table
 * while a stack tracks the open elements. The first dict level is a folder, a dict nested inside
 * it is a word entry, and key text selects which field the next string text fills. A folder is
 * reported once, when its first word entry or the folder itself closes. Each word entry is
 * resolved against the dictionary list for its language and reported under a one-element path
 * holding the folder name, and subclasses change only the lookup, by overriding collectWords.
 */
package com.evrivo.branding.favourites;

import android.text.TextUtils;
import android.util.Log;

import com.torvibex.container.util.DictionaryUtils;
import com.evrivo.branding.BrandSpecs.BrandCallbacks;
import com.evrivo.core.Dictionary;
import com.evrivo.core.Language;
import com.evrivo.core.WordItem;
import com.evrivo.wrappers.engine.JNIEngine;
import com.evrivo.wrappers.engine.WordListHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FavouritesXmlParser2 extends DefaultHandler {

	protected final Dictionary dictionary;
	protected final BrandCallbacks callback;
	
	final String plistTag;
	final String arrayTag;
	final String dictTag;
	final String keyTag;
	final String stringTag;
	final String nameKey;
	final String languageKey;
	final String elementsKey;
	final String textKey;
	final String speechPartKey;
	final String phraseKey;
	
	/**
	 * Names of the currently open elements, innermost last; startElement pushes and endElement
	 * pops.
	 */
	List<String> elementStack;
	/**
	 * Maps each tag to the tags allowed directly inside it; the empty string stands for the
	 * document root, and key and string map to empty sets, so nothing may nest in them.
	 */
	final Map<String, Set<String>> allowedChildren;
	
	/**
	 * Set while inside a folder dict; inWordEntry is set while inside a word dict nested in it,
	 * and a third dict level is rejected.
	 */
	boolean inEntry;
	boolean inWordEntry;
	/**
	 * Whether the current folder has already been passed to addFolder, so it is reported only once
	 * per folder dict.
	 */
	boolean folderValidated;
	String folderName;
	String wordText;
	String speechParts;
	String languageName;
	String phrase;
	
	/**
	 * Text of the most recent key element; it stays set after the key closes, so the following
	 * string knows which field it fills.
	 */
	String currentKey;
	  
	/**
	 * Caches, per language name, the index of the word list found for it, so the list scan runs
	 * once per language.
	 */
	Map<String, Integer> dictionaryIndexes;

	/**
	 * Creates new parser
	 * @param callback Callback that will be notified about parsing progress
	 * @param dictionary Dictionary that will be used to resolve variants
	 */
	public FavouritesXmlParser2(BrandCallbacks callback, Dictionary dictionary) {
		this.callback = callback;
		this.dictionary = dictionary;
		
		plistTag = "plist";
		arrayTag = "array";
		dictTag = "dict";
		keyTag = "key";
		stringTag = "string";
		
		nameKey = "Name";
		languageKey = "Language";
		elementsKey = "Elements";
		textKey = "Text";
		speechPartKey = "SpeechPart";
		phraseKey = "phrase";
		
		elementStack = new ArrayList<String>(6);
		
		allowedChildren = new TreeMap<String, Set<String>>();
		allowedChildren.put("", new TreeSet<String>());
		allowedChildren.put(plistTag, new TreeSet<String>());
		allowedChildren.put(arrayTag, new TreeSet<String>());
		allowedChildren.put(dictTag, new TreeSet<String>());
		allowedChildren.put(keyTag, new TreeSet<String>());
		allowedChildren.put(stringTag, new TreeSet<String>());
		allowedChildren.get("").add(plistTag);
		allowedChildren.get(plistTag).add(arrayTag);
		allowedChildren.get(arrayTag).add(dictTag);
		allowedChildren.get(dictTag).add(keyTag);
		allowedChildren.get(dictTag).add(stringTag);
		allowedChildren.get(dictTag).add(arrayTag);
		
		inEntry = false;
		inWordEntry = false;
		folderValidated = false;
		folderName = null;
		wordText = null;
		speechParts = null;
		languageName = null;
		phrase = null;
		
		currentKey = null;
		
		dictionaryIndexes = new TreeMap<String, Integer>();
	}
	
	/**
	 * Finds the first word list whose type is DICTIONARY and whose byte-swapped default header int
	 * equals the language id, caches its index and then collects words; a language with no such
	 * list is a parse error.
	 */
	private List<WordItem> resolveWords() throws SAXException {
		if (!dictionaryIndexes.containsKey(languageName)) {
			Language language = Language.fromName(languageName);

			int wordlistCount = dictionary.getListCount();
			int index = 0;
			for (index = 0; index < wordlistCount; index++) {
				WordListHeader header = dictionary.getWordListHeader(index);
				int languageId = DictionaryUtils.swapBytes(header.getDefaultHeaderInt());
				if (header.getListType() == JNIEngine.eWordListType.DICTIONARY
						&& languageId == language.getId())
					break;
			}
			if (index >= wordlistCount)
				throw parseError();
			
			dictionaryIndexes.put(languageName, index);			
		}

		return collectWords();
	}
	
	/**
	 * Returns an exception that should be thrown on parsing errors
	 */
	public SAXException parseError() {
		return new SAXException("favourites xml parse error");
	}

	/**
	 * Lookups for WordItems-variants with the current parameters
	 */
	protected List<WordItem> collectWords() throws SAXException {
		dictionary.selectList(dictionaryIndexes.get(languageName));
	
		// Speech parts are comma-separated: "noun, verb" splits into "noun" and " verb", each is
		// trimmed and looked up separately, and a part with no match (negative index) is skipped
		// without error.
		final String[] speechPartsArray = speechParts.split(",");
		final List<WordItem> newWordsList = new ArrayList<WordItem>(speechPartsArray.length);
	
		for (String speechPart : speechPartsArray) {
			speechPart = speechPart.trim();
			final int wordIndex = dictionary.findWordIndex(wordText, speechPart, true);
	
			if (wordIndex >= 0) {
				WordItem newWord = dictionary.getWordItem(null, wordIndex, false, false);
				if (newWord == null)
					throw parseError();
				newWordsList.add(newWord);
			}
		}
		return newWordsList;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		String tmp = new String(ch, start, length);
      
		// The trimmed text is only used for checks; the collected values keep
		// the text as it came.
		String trimmed = tmp.trim();

		// Outside any dict only whitespace is allowed; any other text fails the parse.
		if (!(inWordEntry || inEntry)) {
			if (trimmed.length() != 0) {
				throw parseError();
			}

			return; // whitespace outside entries is ignored
		}

		final int stackSize = elementStack.size();
		if (stackSize == 0)
			throw parseError();

		// SAX may deliver one element's text in several chunks, so each field below is built by
		// appending chunks rather than replacing them.
		String currentTag = elementStack.get(stackSize - 1);
		// Content of a <key> tag names the value of the following <string> tag.
		if (currentTag.equals(keyTag)) {
			// Set current key to be able to identify following string chunks
			// later.
			if (currentKey == null) {
				currentKey = tmp;
			} else {
				currentKey = currentKey + tmp;
			}
		} else if (currentTag.equals(stringTag)) {
			if (currentKey == null)
				throw parseError();

			// Name is the folder name, valid only in a folder dict and not in a word dict nested
			// in it.
			if (currentKey.equals(nameKey)) {
				if (!inEntry)
					throw parseError();
				
				if (inEntry && inWordEntry)
					throw parseError();

				if (folderName == null) {
					folderName = tmp;
				} else {
					folderName = folderName + tmp;
				}
			} else if (currentKey.equals(languageKey)) { // Name of the
															// language
				if (inWordEntry) {
					// Language text is collected only within a word dict; in a folder dict it is
					// ignored rather than rejected.
					if (languageName == null) {
						languageName = tmp;
					} else {
						languageName = languageName + tmp;
					}
				}
			} else if (currentKey.equals(textKey)) { // Matching word text
				if (!inWordEntry)
					throw parseError();

				if (wordText == null) {
					wordText = tmp;
				} else {
					wordText = wordText + tmp;
				}
			} else if (currentKey.equals(speechPartKey)) {
				if (!inWordEntry)
					throw parseError();

				if (speechParts == null) {
					speechParts = tmp;
				} else {
					speechParts = speechParts + tmp;
				}	   		        }
			else if (currentKey.equals(phraseKey)) {
				if (!inWordEntry) {
					throw parseError();
 				} 
				else {
					if (phrase == null) {
						phrase = tmp;
					}
					else {
						phrase = phrase + tmp;
					}	   		        }
				}
			else if (trimmed.length() > 0) {
				// A string under an unrecognised key may hold only whitespace.
				throw parseError();
			}
		}
	}
  
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException{
		super.endElement(uri, localName, name);
		
	    // Closing a dict finishes either the open word entry or, when none is open, the folder
	    // entry.
	    if (name.equals(dictTag)) {
			if (inWordEntry) {
				// Passed empty to addFolder, placing the folder at the top level, then reused as
				// the word's path once the folder name is added.
				List<String> folder = new ArrayList<String>(1);
				// The folder must be known before its first word is reported, so its Name key has
				// to come before its word entries; otherwise folderName is still empty here and
				// the parse fails.
				if (!folderValidated) {
					if (TextUtils.isEmpty(folderName))
						throw parseError();
					
					if (!callback.addFolder(folderName, folder))
						throw parseError();

					folderValidated = true;
				}

				folder.add(folderName);
				
				// A word entry missing text, speech parts or language is logged and skipped rather
				// than failing the parse.
				if (!(TextUtils.isEmpty(wordText) || TextUtils.isEmpty(speechParts) || TextUtils.isEmpty(languageName))) {
					final List<WordItem> newWordsList = resolveWords();
					if (newWordsList == null) {
						throw parseError();
					}
					
					for (WordItem newWord : newWordsList) {
						if (newWord == null)
							throw parseError();
		
						if (!callback.addWord(newWord, folder))
							throw parseError();
					}
				} else {
	                Log.d("shdd", hashCode() + "|\t" + "OldaeXmlFavouritesLoader.endElement. Incorrect element data");
	            }

				inWordEntry = false;
			} else {
				if (!inEntry)
					throw parseError();
				
				// Covers folders with no word entries, which are still reported when they close.
				if (! folderValidated) {
					List<String> folder = new ArrayList<String>(0);

					if (TextUtils.isEmpty(folderName))
						throw parseError();
					
					if (!callback.addFolder(folderName, folder))
						throw parseError();

					folderValidated = true;
				}

				inEntry = false;
			}
	    }

		// Popped for every closing tag; an end tag with nothing open fails the parse.
		final int stackSize = elementStack.size();
		if (stackSize == 0) {
	        throw parseError();
		}
		else {
			elementStack.remove(stackSize-1);
		}
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		
	    if (name.equals(dictTag)) {
			// A dict outside any entry opens a folder and clears the folder state; a dict inside a
			// folder opens a word entry and clears the word fields.
			if (!inEntry) { // this is a folder entry
				inEntry = true;
				folderValidated = false;
				folderName = null;
		    } else { // a word entry
				if (inWordEntry)
					throw parseError();
	
				inWordEntry = true;
				wordText = null;
				speechParts = null;
				languageName = null;
				phrase = null;
			}
	
			currentKey = null;
	    } else if (name.equals(keyTag)) {
		// a new key name starts
			currentKey = null;
	    }

		// The new tag is accepted only if its parent's set in allowedChildren contains it, with
		// the root treated as the empty-string parent; for example plist > array > dict > array >
		// dict passes, while a string directly under array fails.
		final int stackSize = elementStack.size();
		String parentName;
		if (stackSize > 0) {
			parentName = elementStack.get(stackSize - 1);
		} else {
			parentName = "";
		}
		if (allowedChildren.get(parentName).contains(name)) {
			elementStack.add(name);
		} else {
			throw parseError();
		}
	}
}
