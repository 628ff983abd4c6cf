/*
 * Returns null instead of a bar subtitle and enables history with a boxed true.
 */
package com.evrivo.branding;

import com.torvibex.ActionBarActivity;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

public class NullHintBranding extends BrandSpecs {

	@Override
	public String getBarSubtitle(Dictionary d, ActionBarActivity ctx,
			WordItem currentArticle) {
		return null;
	}

	@Override
	public Boolean isHistoryEnabled() {
		return true;
	}

}
