/*
 * Rejects Chinese on top of the base branding's support check. The language id goes through
 * DictionaryUtils.swapBytes and Language.fromId, and its code is compared before the base test
 * runs.
 */
package com.evrivo.branding;

import java.util.HashSet;

import com.torvibex.container.util.DictionaryUtils;
import com.evrivo.core.Language;

public class ChineseBranding extends BrandSpecs
{
	@Override
	public boolean isSupportedCode(final int languageId)
	{
		HashSet<String> blockedLanguages = new HashSet<String>();
		blockedLanguages.add(Language.Chinese.code);

		return !blockedLanguages.contains(Language.fromId(DictionaryUtils.swapBytes(languageId)).code) &&
				super.isSupportedCode(languageId);
	}
}
