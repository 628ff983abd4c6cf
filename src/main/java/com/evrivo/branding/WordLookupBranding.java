/*
 * Turns off translation, related search and the article toolbar. For product "11866" only, words
 * are resolved through a chain of engine lookups before the superclass lookup is tried.
 */
package com.evrivo.branding;

import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

public class WordLookupBranding extends BrandSpecs {
	
	@Override
    public boolean isTranslatable(WordItem w, CoreController core) {
		return false;
	}

	@Override
    public int findWordIndex(Dictionary d, String relWord) {
		// Starting at -1 makes the first lookup step always run.
		int id = -1;
		// The chain runs in this order: exact text match, then headword field, then non-exact text
		// match; the first non-negative id is returned, and if all three fail the base lookup
		// decides.
		if (usesLookupChain()) {
            if(id < 0){ 
                id = d.getEngine().findWordByText(relWord, true/*exactTextOnly*/);
            }
			if(id < 0){ //if there is no such article, then search it by field:headwords
                id = d.getEngine().findWordByHeadword(relWord);
			}
            if(id < 0){
                id = d.getEngine().findWordByText(relWord, false/*exactTextOnly*/);
            }
			if(id >= 0) {
				return id;
			}
		} 
		id = super.findWordIndex(d, relWord);
		return id;
	}
  
	private boolean usesLookupChain() {
		// Calling equals on the literal means a null product code gives false rather than an
		// exception.
		return "11866".equals(LaunchApplication.getCurrentProduct().code);
	}

	public boolean isRelatedSearchEnabled() {
		return false;
	}
	
    @Override
    public boolean showsArticleToolbar() {
        return false;
    }
}
