// Stand-in for the handwriting recognizer library (com.input.PenNative, not served): which languages it can read.
package com.input.PenNative;

public class PenReaderSupportedLangsClass {

	public static Integer getPenReaderCode(String isoCode) {
		for (HardcodedConstants.crmLanguage language : HardcodedConstants.crmLanguage.values()) {
			if (language.isoCode.equalsIgnoreCase(isoCode)) {
				return (int) language.getCode();
			}
		}
		return null;
	}

	public static boolean isLanguageSupported(String isoCode) {
		return getPenReaderCode(isoCode) != null;
	}
}
