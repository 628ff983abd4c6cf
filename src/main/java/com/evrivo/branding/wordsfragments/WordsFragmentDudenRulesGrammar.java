/*
 * Grammar fragment whose search field always shows the full-text icon and the generic hint.
 * Articles opened while the query is blank are read-only, with swiping tied to the brand's sound
 * setting.
 */
package com.evrivo.branding.wordsfragments;

import android.text.TextUtils;

import com.langenscheidt.german.phrasebooks.R;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;
import com.evrivo.input.SearchType;

public class WordsFragmentDudenRulesGrammar extends WordsFragmentGrammar
{
	@Override
	protected void updateSearchHint()
	{
        // The icon is the full-text one whatever the current search type is.
        searchButton.setImageResource(SearchType.FULLTEXT.iconRes);
        inputField.setHint(R.string.search_hint);
	}


    /**
     * With an empty query the article is shown read-only, and swiping follows the brand's sound setting.
     */
    @Override
    protected WordItem prepareWordItem(WordItem item) {
        // The base preparation runs first, so the settings below replace its values.
        WordItem wItem = super.prepareWordItem(item);

        // A query of only spaces counts as empty.
        if(TextUtils.isEmpty(inputField.getText().toString().trim())) {
            wItem.setEditable(false);
            wItem.getTranslateArgs().setSwipeAllow(BrandSpecs.getInstance().isSoundEnabled());
        }

        return wItem;
    }
}
