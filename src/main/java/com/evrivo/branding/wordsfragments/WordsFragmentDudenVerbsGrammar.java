/*
 * Entering full-text mode always selects headword search, whatever the product, and then refreshes
 * the hint.
 */
package com.evrivo.branding.wordsfragments;

import com.torvibex.container.catalog.Product2;
import com.evrivo.input.SearchType;

public class WordsFragmentDudenVerbsGrammar extends WordsFragmentGrammar
{
	@Override
	protected void enterFulltextMode(Product2 product) {
		searchType = SearchType.HEADWORD;
		updateSearchHint();
	}
}
